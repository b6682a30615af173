/*
 * Applies state changes to debt items and their payments through the shared DBAdapter, then keeps
 * notifications and the alarm in step with most of those changes. Closing moves an item from
 * status 1 to 2; for type 1 items with a balance left it also records a final payment. Reopening
 * reverses the close. Payments reduce curamount, close the debt when the balance reaches zero, or
 * flip its direction on overpayment, and deleting a payment adds its amount back. Reoccurrence
 * copies items whose reoccur date has passed into new open items and marks each source as done.
 */
package alrolor.iou.core.business;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

import alrolor.iou.core.IouApp;
import alrolor.iou.core.data.DBAdapter;
import alrolor.iou.core.data.Item;
import alrolor.iou.core.data.Payment;

public class DebtController {
	
	//closes debt with id=id. With modifytimestamp. With creation payment for remaining sum.
	public static boolean close(long id, boolean periodic, String comment, Calendar enddateCal) {
		DBAdapter da = IouApp.getDBAdapter();
		Item item = da.getItem(id);
		boolean todayEnddate = false;
		// A null end date means close now, stamped with currentTimeMillis rather than the
		// Calendar's time.
		if (enddateCal == null) {
			todayEnddate = true;
			enddateCal = Calendar.getInstance();
		}
		
		// Only open items (status 1) can be closed; a missing or already closed item returns false
		// and the database is left untouched.
		if (item != null && item.status == 1) {
			item.status = 2;
			item.enddate = todayEnddate ? System.currentTimeMillis() : enddateCal.getTimeInMillis();
			item.payment = 0;
			item.paymentDue = 0;
			item.paymentPeriod = 0;
			item.modified = System.currentTimeMillis();
			// Only type 1 items with a remaining balance get a closing payment. The sign follows
			// the same rule as createPayment: with direction 0 the amount is stored negated, so
			// curamount 40 gives a payment of -40.
			if (item.type == 1 && item.curamount != 0) {
				//create payment on remaining sum
				Payment p = new Payment();
				p.itemid = item.id;
				p.date = todayEnddate ? System.currentTimeMillis() : enddateCal.getTimeInMillis();
				p.amount = item.direction == 0 ? -1d*item.curamount : item.curamount;
				p.amountint = 0;
				p.comment = comment;
				// Uses the same payment type codes as createPayment: 2 when periodic, otherwise 0.
				p.type = periodic ? 2 : 0;
				item.enddate = p.date;
				item.curamount = 0;
				
				da.insertPayment(p);
			}
			// Notifications are deleted before the update, and the alarm is re-armed afterwards so
			// it no longer targets this item's reminders.
			NotificationController.deleteNotifsForItem(item.id);
			da.updateItem(item);
			NotificationController.reinitAlarm();
			return true;
		}
		return false;
	}
	
	//reopens debt with this id
	public static boolean reopen(long id) {
		DBAdapter da = IouApp.getDBAdapter();
		Item item = da.getItem(id);
		
		return reopen(item);
	}
	
	//reopens debt
	public static boolean reopen(Item item) {
		// Only status 2 items reopen. The end date is cleared and reminders are rebuilt from the
		// current settings, starting at the present time.
		if (item != null && item.status == 2) {
			item.status = 1;
			item.enddate = 0;
			item.modified = System.currentTimeMillis();
			DBAdapter da = IouApp.getDBAdapter();
			da.updateItem(item);
			//create notifications
			NotificationController.deleteNotifsForItem(item.id);
			// Existing rows were deleted just before, so rebuilding does not duplicate them.
			NotificationController.notifsForItem(item, IouApp.getSettings().Notifs, 
				IouApp.getSettings().NotifsAdvance, 
				IouApp.getSettings().NotifsTime, Calendar.getInstance());
			NotificationController.reinitAlarm();
			return true;
		}
		return false;
	}
	
	//deletes debt with id=id 
	public static boolean delete(long id) {
		DBAdapter da = IouApp.getDBAdapter();
		Item item = da.getItem(id);
		
		// Any nonzero status can be deleted, whether the item is open or closed.
		if (item != null && item.status != 0) {
			if (item.type == 1) {
				//delete payments
				Payment[] payments = da.readPaymentsArray(item.id);
				// For type 1 items, payments are removed one by one before the item itself.
				for (Payment p : payments) {
					da.deletePayment(p.id);
				}
				//stop further reoccurrence of this debt
				if (item.reoccurPeriod != 0) {
					// A pending reoccurrence is marked as done and its schedule cleared before the
					// item is removed.
					item.reoccured = 1;
				}
				item.reoccurDate = 0;
				item.reoccurPeriod = 0;
			}
			//delete notifications
			NotificationController.deleteNotifsForItem(item.id);
			//delete debt
			da.deleteItem(item.id, true);
			NotificationController.reinitAlarm();
			return true;
		}
		return false;
	}
	
	//creates payment for debt item. Processes remaining sum.
	public static void createPayment(Item item, double sum, String comment, boolean dontChangeAmount, Calendar creationTime, int nextPaymentPeriodAdvance) {
		// Items with status 0 or type 0 are ignored silently.
		if (item != null && item.status != 0 && item.type != 0) {
			double newRemaining = item.curamount - sum;
			// Differences under one cent count as zero: curamount 100 minus 99.995 leaves 0.005,
			// which becomes 0.
			if (Math.abs(newRemaining) < 0.01) newRemaining = 0;
			// A payment that clears the balance is recorded through close, so the stored payment
			// carries the item's full curamount rather than sum. With dontChangeAmount set, the
			// balance is never touched.
			if (!dontChangeAmount && newRemaining == 0) {
				DebtController.close(item.id, false, comment, creationTime);
			} else {
				//change item, insert payment
				//payment
				double paymentAmount = item.direction == 0 ? -1d*sum : sum;
				Payment p = new Payment();
				p.itemid = item.id;
				p.date = creationTime == null ? System.currentTimeMillis() : creationTime.getTimeInMillis();
				p.amount = paymentAmount;
				p.amountint = 0;
				p.comment = comment;
				// Any positive nextPaymentPeriodAdvance marks the payment as type 2 and serves as
				// the period code that moves paymentDue forward; code 2, for example, adds seven
				// days.
				p.type = nextPaymentPeriodAdvance > 0 ? 2 : 0;
				p.dontchangeamount = dontChangeAmount ? 1 : 0;
				//item
				item.modified = System.currentTimeMillis();
				//periodic payment: move next payment date by one period
				if (nextPaymentPeriodAdvance>0) item.paymentDue = NotificationController.newNextTime(item.paymentDue, nextPaymentPeriodAdvance, null);
				// Overpayment reverses the debt: curamount 50 and sum 80 give newRemaining -30, so
				// curamount becomes 30 and direction 0 becomes 1.
				if (!dontChangeAmount) {
					if (newRemaining > 0) {
						item.curamount = newRemaining;
					} else if (newRemaining < 0) { //overpaid: debt direction is reversed
						item.curamount = -1d*newRemaining;
						item.direction = item.direction == 0 ? 1 : 0;
					}
				}
				
				DBAdapter da = IouApp.getDBAdapter();
				da.updateItem(item);
				da.insertPayment(p);
				
				//drop and recreate notifications
				NotificationController.deleteNotifsForItem(item.id);
				// Reminders are recomputed from the updated item, so a moved paymentDue gets fresh
				// rows. A null creationTime is accepted because todayStartMillis falls back to a
				// new Calendar.
				NotificationController.notifsForItem(item, IouApp.getSettings().Notifs, 
						IouApp.getSettings().NotifsAdvance, 
						IouApp.getSettings().NotifsTime, creationTime);
				NotificationController.reinitAlarm();
			}
		}
	}
	
	//deletes payment with id=id from debt item
	public static void deletePayment(long id, Item item) {
		DBAdapter da = IouApp.getDBAdapter();
		Payment pToDel = da.getPayment(id);
		// The payment must belong to the given item; otherwise nothing changes.
		if (pToDel != null && pToDel.itemid == item.id) {
			// Payments stored with dontchangeamount set are deleted without restoring any amount.
			if (pToDel.dontchangeamount==0) {
				//restore debt amount
				item.curamount = item.direction==0?item.curamount-pToDel.amount:item.curamount+pToDel.amount;
				if (item.curamount < 0) {
					item.curamount*=-1;
					item.direction = item.direction==0?1:0;
				}
			}
			//update item
			item.modified = System.currentTimeMillis();
			//delete payment
			da.deletePayment(pToDel.id);
			da.updateItem(item);
		}
	}	

	//reoccurs all debts found in db with reoccurdate < current time
	public static int reoccurAllDebts() {
		Log.d("asynctask", "DebtController.reoccurAllDebts()");
		long now = System.currentTimeMillis();
		DBAdapter da = IouApp.getDBAdapter();
		Calendar c = Calendar.getInstance();
		
		int sum = 0;
		int iterations = 0;
		
		// Passes repeat until one finds nothing, because each new copy's reoccurDate, one period
		// later, can itself be earlier than now.
		int result = reoccurDebts(da, now, c);
		
		while (result > 0) {
			sum+=result;
			iterations++;
			result = reoccurDebts(da, now, c);
		}
		
		// The alarm is re-armed only when at least one source was processed.
		if (sum > 0) {
			NotificationController.reinitAlarm();
		}
		
		// The run time is stored even when nothing reoccurred.
		IouApp.getSettings().setLastReoccur(now);
		Log.d("DebtController", "Reoccured debts: "+sum+", passes: "+iterations);
		return sum;
	}
	
	//creates all debts found in db with reoccurdate < current time
	private static int reoccurDebts(DBAdapter da, long now, Calendar c) {
		ArrayList<Item> toReoccur = da.readItemsForReoccur(now);
		for (int i = 0; i<toReoccur.size(); i++) {
			Item recurItem = toReoccur.get(i);
			Item newItem = reoccur(recurItem);
			//save changes in recurItem, inserted item and notifications
			recurItem.reoccured = 1;
			recurItem.reoccurPeriod = 0;
			recurItem.reoccurDate = 0;
			da.updateItemRetainModified(recurItem);
			//check if such item already exists
			if (TextUtils.isEmpty(newItem.parentUid) || da.readItemsByParentUid(newItem.parentUid).isEmpty()) {
				da.insertItemRetainModified(newItem);
				
				//create notifications for it
				NotificationController.notifsForItem(newItem, IouApp.getSettings().Notifs, 
						IouApp.getSettings().NotifsAdvance, 
						IouApp.getSettings().NotifsTime, c);
			}
		}
		
		// Counts processed sources, not inserted copies.
		return toReoccur.size();
	}
	
	//creates item to reoccur, but does not change it's reoccur properties 
	private static Item reoccur(Item item) {
		// The copy starts open with the original amount and initial direction, dated at the
		// source's reoccurDate. Its due date and next reoccurDate are each pushed one period on,
		// and a duedate of 0 stays 0.
		Item i = new Item();
		
		Calendar c = Calendar.getInstance();
		
		i.contactname = item.contactname;
		i.startdate = item.reoccurDate;
		
		i.duedate = item.duedate==0?0:NotificationController.newNextTime(item.duedate, item.reoccurPeriod, c);
		i.status = 1;
		i.comment = item.comment;
		i.direction = item.directioninit;
		i.directioninit = item.directioninit;
		i.type = item.type;
		// modified equals the start date rather than now, and the insert retains it.
		i.modified = i.startdate;
		i.name = item.name;
		i.amount = item.amount;
		i.curamount = item.amount;
		i.currency = item.currency;
		i.payment = item.payment;
		i.paymentPeriod = item.paymentPeriod;
		i.paymentDue = item.paymentDue;
		i.reoccurPeriod = item.reoccurPeriod;
		i.reoccurDate = NotificationController.newNextTime(item.reoccurDate, item.reoccurPeriod, c);
		i.reoccured = 0;
		
		// Links the copy to its source uid, which the duplicate check in reoccurDebts compares
		// against.
		i.parentUid = item.uid;
		
		return i;
	}
	
}
