/*
 * Reads a backup layout that adds payment-schedule columns to items; payment and notification
 * parsing come unchanged from Restore20.
 */
package alrolor.iou.core.data;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import alrolor.iou.core.helpers.NumHelper;

public class Restore27 extends Restore20 {

	/**
	 * Uses the same columns as Restore20 up to index 16, plus payment at 20, payment period at 21
	 * and payment due time at 22. Index 19 is never read, and each item line must split into at
	 * least 23 pieces.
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
			item.payment = NumHelper.strToDouble(spl[20]);
			item.paymentPeriod = Integer.parseInt(spl[21]);
			item.paymentDue = Long.parseLong(spl[22]);
			list.add(item);
		}

		return list.toArray(new Item[list.size()]);
	}

}
