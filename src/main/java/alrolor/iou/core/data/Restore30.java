/*
 * Reads a layout that inserts a modification timestamp into item lines; payments use Restore28's
 * parser and notifications use Restore20's.
 */
package alrolor.iou.core.data;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import alrolor.iou.core.helpers.NumHelper;

public class Restore30 extends Restore28 {

	/**
	 * Index 20 now holds modified, so every later column shifts by one against Restore28: payment
	 * fields at 21 to 23, recurrence at 25 to 27, with 24 unread. A line needs at least 28 pieces.
	 * For example, the value Restore28 reads as payment at 20 is read here as modified.
	 */
	@Override
	public Item[] parseItems(BufferedReader br) throws IOException {
		String s;
		ArrayList<Item> list = new ArrayList<Item>();

		while ((s = br.readLine()) != null) {
			String[] spl = s.split(";");

			String name = spl[1].replaceAll("!semicolon!", ";");

			Item item = new Item();
			item.id = Long.parseLong(spl[0]);
			item.startdate = Long.parseLong(spl[2]);
			item.duedate = Long.parseLong(spl[3]);
			item.enddate = Long.parseLong(spl[4]);
			item.status = Integer.parseInt(spl[5]);
			item.comment = spl[6].replaceAll("!semicolon!", ";").replaceAll("!br!", "\n");
			item.direction = Integer.parseInt(spl[7]);
			item.directioninit = Integer.parseInt(spl[8]);
			item.type = Integer.parseInt(spl[9]);
			item.name = spl[10].replaceAll("!semicolon!", ";");
			item.amount = NumHelper.strToDouble(spl[11]);
			item.curamount = NumHelper.strToDouble(spl[12]);
			item.currency = spl[16].replaceAll("!semicolon!", ";");
			if (TextUtils.isEmpty(name))
				name = "";
			item.contactname = name;
			item.modified = Long.parseLong(spl[20]);
			item.payment = NumHelper.strToDouble(spl[21]);
			item.paymentPeriod = Integer.parseInt(spl[22]);
			item.paymentDue = Long.parseLong(spl[23]);
			item.reoccurPeriod = Integer.parseInt(spl[25]);
			item.reoccurDate = Long.parseLong(spl[26]);
			item.reoccured = Integer.parseInt(spl[27]);
			list.add(item);
		}

		return list.toArray(new Item[list.size()]);
	}

}
