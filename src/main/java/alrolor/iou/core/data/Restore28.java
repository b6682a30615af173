/*
 * Reads a layout that adds recurrence columns to items and a dontchangeamount column to payments.
 * Notifications still use Restore20's parser, and Restore30 and Restore31 inherit this payment
 * parser.
 */
package alrolor.iou.core.data;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import alrolor.iou.core.helpers.NumHelper;

public class Restore28 extends Restore27 {

	/**
	 * Extends the Restore27 item layout with recurrence period, date and count at indexes 24 to
	 * 26, leaving 23 unread. An item line therefore needs at least 27 pieces after split.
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
			item.reoccurPeriod = Integer.parseInt(spl[24]);
			item.reoccurDate = Long.parseLong(spl[25]);
			item.reoccured = Integer.parseInt(spl[26]);
			list.add(item);
		}

		return list.toArray(new Item[list.size()]);
	}

	/**
	 * Matches Restore20's payment layout with one extra integer at index 8. A payment line with
	 * only eight fields throws ArrayIndexOutOfBoundsException here instead of leaving
	 * dontchangeamount unset.
	 */
	@Override
	public Payment[] parsePayments(BufferedReader br) throws IOException {

		String s;
		ArrayList<Payment> list = new ArrayList<Payment>();

		while ((s = br.readLine()) != null) {
			String[] spl = s.split(";");

			Payment payment = new Payment();
			payment.id = Long.parseLong(spl[0]);
			payment.itemid = Long.parseLong(spl[1]);
			payment.date = Long.parseLong(spl[2]);
			payment.amount = NumHelper.strToDouble(spl[3]);
			payment.amountint = NumHelper.strToDouble(spl[4]);
			payment.comment = spl[5].replaceAll("!semicolon!", ";").replaceAll("!br!", "\n");
			payment.type = Integer.parseInt(spl[6]);
			payment.status = Integer.parseInt(spl[7]);
			payment.dontchangeamount = Integer.parseInt(spl[8]);

			list.add(payment);
		}

		return list.toArray(new Payment[list.size()]);
	}
}
