/*
 * Rebuilds Item, Payment and Notification arrays from a backup reader. Each line holds one record,
 * with fields separated by semicolons, and the markers !semicolon! and !br! stand for a literal
 * semicolon and a newline inside text fields. Each parser reads to end of stream, maps fields by
 * fixed position and returns records in file order. The subclasses for later layouts replace only
 * the parsers whose columns changed and inherit the rest.
 */
package alrolor.iou.core.data;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import alrolor.iou.core.business.NotificationController;
import alrolor.iou.core.helpers.NumHelper;

public class Restore20 extends Restore {

	/**
	 * Item fields sit at fixed indexes, and columns 13 to 15 are skipped. String.split drops
	 * trailing empty fields, so a line that splits into fewer than 17 pieces throws
	 * ArrayIndexOutOfBoundsException. An unparsable number throws NumberFormatException. Either
	 * one ends the whole parse.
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
			list.add(item);
		}

		return list.toArray(new Item[list.size()]);
	}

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

			list.add(payment);
		}

		return list.toArray(new Payment[list.size()]);
	}

	@Override
	public Notification[] parseNotifications(BufferedReader br) throws IOException {
		String s;
		ArrayList<Notification> list = new ArrayList<Notification>();
		// One Calendar serves every line; each month-based branch resets it with setTimeInMillis
		// before adding, so no line inherits another's date.
		Calendar c = Calendar.getInstance();

		while ((s = br.readLine()) != null) {
			String[] spl = s.split(";");

			Notification n = new Notification();
			n.id = Long.parseLong(spl[0]);
			n.itemid = Long.parseLong(spl[1]);
			n.nexttime = Long.parseLong(spl[2]);
			n.repeat = Integer.parseInt(spl[3]);
			n.type = Integer.parseInt(spl[4]);
			
			// Message and recreate period are optional trailing columns; lines with only five
			// fields leave both unset.
			if (spl.length > 5){
				n.message = spl[5].replaceAll("!semicolon!", ";").replaceAll("!br!", "\n");
				n.recreatePeriod = spl[6];
			}

			// Only type 2 is rolled forward. Day-based repeats add a fixed step until the time
			// passes now: a daily entry 3 days and 1 hour old takes four steps and lands 23 hours
			// ahead.
			if (n.type == 2 && n.nexttime < System.currentTimeMillis()) {
				// recalculate old periods;
				// DAILY
				if (n.repeat == 1) {
					while (n.nexttime < System.currentTimeMillis()) {
						n.nexttime += NotificationController.toMillis(24, 0);
					}
				}
				// WEEKLY
				else if (n.repeat == 2) {
					while (n.nexttime < System.currentTimeMillis()) {
						n.nexttime += NotificationController.toMillis(168, 0);
					}
				}
				// MONTHLY
				else if (n.repeat == 3) {
					// Calendar.add clamps to the month's last day, and later adds start from that
					// clamped day: January 31 plus one month gives February 28 in a common year,
					// then March 28.
					c.setTimeInMillis(n.nexttime);
					while (n.nexttime < System.currentTimeMillis()) {
						c.add(Calendar.MONTH, 1);
						n.nexttime = c.getTimeInMillis();
					}
				}
				// EVERY 2 WEEKS
				else if (n.repeat == 4) {
					while (n.nexttime < System.currentTimeMillis()) {
						n.nexttime += NotificationController.toMillis(336, 0);
					}
				}
				// EVERY 2 MONTHS
				else if (n.repeat == 5) {
					c.setTimeInMillis(n.nexttime);
					while (n.nexttime < System.currentTimeMillis()) {
						c.add(Calendar.MONTH, 2);
						n.nexttime = c.getTimeInMillis();
					}
				}
				// EVERY 3 MONTHS
				else if (n.repeat == 6) {
					c.setTimeInMillis(n.nexttime);
					while (n.nexttime < System.currentTimeMillis()) {
						c.add(Calendar.MONTH, 3);
						n.nexttime = c.getTimeInMillis();
					}
				}
				// EVERY 6 MONTHS
				else if (n.repeat == 7) {
					c.setTimeInMillis(n.nexttime);
					while (n.nexttime < System.currentTimeMillis()) {
						c.add(Calendar.MONTH, 6);
						n.nexttime = c.getTimeInMillis();
					}
				}
			}

			// The clock is reread at each check, so an entry equal to now is dropped. Past entries
			// are dropped too, which covers every type other than 2 and type 2 with a repeat code
			// outside 1 to 7.
			if (n.nexttime > System.currentTimeMillis() && n.type != 4)
				list.add(n);
		}

		return list.toArray(new Notification[list.size()]);
	}

}
