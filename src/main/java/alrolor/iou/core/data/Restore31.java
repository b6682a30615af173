/*
 * Reads a compact item layout with no skipped columns; payments and notifications use the parsers
 * inherited from Restore28 and Restore20.
 */
package alrolor.iou.core.data;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import alrolor.iou.core.helpers.NumHelper;

public class Restore31 extends Restore30 {

	/**
	 * Columns run without gaps from 0 to 20. Currency moves from 16 to 13 and is followed by
	 * modified, the three payment fields and the three recurrence fields, so a line needs at least
	 * 21 pieces.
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
			// Setting the contact name before the numeric fields changes nothing, since the item
			// is added to the list only after every field parses.
			if (TextUtils.isEmpty(name))
				name = "";
			item.contactname = name;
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
			item.currency = spl[13].replaceAll("!semicolon!", ";");
			item.modified = Long.parseLong(spl[14]);
			item.payment = NumHelper.strToDouble(spl[15]);
			item.paymentPeriod = Integer.parseInt(spl[16]);
			item.paymentDue = Long.parseLong(spl[17]);
			item.reoccurPeriod = Integer.parseInt(spl[18]);
			item.reoccurDate = Long.parseLong(spl[19]);
			item.reoccured = Integer.parseInt(spl[20]);
			list.add(item);
		}

		return list.toArray(new Item[list.size()]);
	}

}
