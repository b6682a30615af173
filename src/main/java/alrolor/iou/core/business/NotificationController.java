/*
 * Keeps a table of scheduled reminders in step with debt items and drives one system alarm from
 * that table. notifsForItem turns an open item's payment due date and due date into stored
 * Notification rows at a chosen time of day, with optional one-time early reminders.
 * notifsForAllItems applies this across the database, while dropAllNotifs and deleteNotifsForItem
 * remove rows. reinitAlarm should follow any change to the rows: it asks the database for the next
 * notification and arms a broadcast for it. Separate helpers arm the auto-sync broadcast and map
 * period codes 1 to 7 onto calendar steps and labels.
 */
package alrolor.iou.core.business;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;

import alrolor.iou.core.IouApp;
import alrolor.iou.core.R;
import alrolor.iou.core.data.DBAdapter;
import alrolor.iou.core.data.Item;
import alrolor.iou.core.data.Notification;

public class NotificationController {

	// Creates a channel. required for notifications on API level 26+
	public static final String CHANNEL_ID = "iou_default";
	
	//creates notifications for all items with duedate > 0, paymentdue > 0 or reoccurdate > 0, according to current settings
	public static void notifsForAllItems(boolean notifications, int notifsAdvance, int[] notifsTime) {
		// One Calendar is shared across all items, since notifsForItem uses it only as scratch
		// space for the start of today.
		Calendar c = Calendar.getInstance();
		DBAdapter da = IouApp.getDBAdapter();
		Item[] allItems = da.readAllItems();
		for (int i = 0; i<allItems.length; i++) {
			// && binds tighter than ||: open debts with a due date or a payment due date, or items
			// with a pending reoccurrence.
			if ((allItems[i].duedate > 0 || allItems[i].paymentDue > 0) && allItems[i].status == 1
					|| allItems[i].reoccurDate > 0 && allItems[i].reoccured == 0) {
				// Rows are only added here; nothing is deleted first.
				notifsForItem(allItems[i], notifications, notifsAdvance, notifsTime, c);
			}
		}
	}
	
	//deletes all notifications with type<10. Should not delete those with type>=10
	public static void dropAllNotifs() {
		DBAdapter da = IouApp.getDBAdapter();
		Notification[] toDel = da.readNotifications();
		for (int i = 0; i<toDel.length; i++) {
			// Types below 10 cover every type notifsForItem creates (0, 1, 5 and 6); higher types
			// are kept.
			if (toDel[i].type < 10) da.deleteNotification(toDel[i].id);
		}
	}
	
	public static void reinitAlarm() {
		DBAdapter da = IouApp.getDBAdapter();
		Notification firstNotif = da.getNextNotification();
		// With no pending notification the time is 0, and the alarm is only cancelled.
		long nextAlarmTime = firstNotif==null?0:firstNotif.nexttime;
		//now create pending intent & make mgr.remove/add alarm
		AlarmManager mgr = (AlarmManager) IouApp.getContext().getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(IouApp.nsMain()+".ALARM");
		i.putExtra("TimeStamp", String.valueOf(nextAlarmTime));
		// PendingIntent matching ignores extras, so cancel with the same action and request code 0
		// removes the previous alarm whatever TimeStamp it carried.
		PendingIntent pi = PendingIntent.getBroadcast(IouApp.getContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		mgr.cancel(pi);
		if (nextAlarmTime > 0) {
			Log.d("Notifications","reinit alarm: now = "+System.currentTimeMillis()+", timestamp = "+nextAlarmTime);
			mgr.set(AlarmManager.RTC_WAKEUP, nextAlarmTime, pi);
		}
	}
	
	public static void reinitAutoSync() { reinitAutoSync(false); }
	
	public static void reinitAutoSync(boolean afterFailure) {
		
		long nextAlarmTime = (IouApp.getSettings().LastSync == 0l)?System.currentTimeMillis():IouApp.getSettings().LastSync;

		// The next sync is due 24 hours after the last one, or 3 hours after a failure, counting
		// from now if none has run. If the last sync was 30 hours ago the result is already past,
		// so it is reset to now plus 24 hours.
		nextAlarmTime = nextAlarmTime + toMillis(afterFailure ? 3 : 24, 0);

		if (nextAlarmTime < System.currentTimeMillis()) {
			nextAlarmTime = System.currentTimeMillis() + toMillis(afterFailure ? 3 : 24, 0);
		}

		AlarmManager mgr = (AlarmManager) IouApp.getContext().getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(IouApp.nsMain()+".AUTOSYNC");
		i.putExtra("TimeStamp", String.valueOf(nextAlarmTime));
		i.putExtra("CheckPrev", true);
		PendingIntent pi = PendingIntent.getBroadcast(IouApp.getContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		// The old alarm is always cancelled first and re-armed only when auto sync is on and an
		// account email is set.
		mgr.cancel(pi);
		if (!IouApp.getSettings().AutoSync) {
			Log.d("Notifications","reinit as: canceled");
		} else if (!IouApp.getSettings().WebAuthEmail.equals("") && nextAlarmTime>0) {
			//if email is empty, do not resync
			Log.d("Notifications","reinit as: now = "+System.currentTimeMillis()+", timestamp = "+nextAlarmTime);
			mgr.set(AlarmManager.RTC_WAKEUP, nextAlarmTime, pi);
		}
	}
	
	//creates notifications for this item, according to current settings
	public static void notifsForItem(Item item, boolean notifications, int notifsAdvance, int[] notifsTime, Calendar c) {
		DBAdapter da = IouApp.getDBAdapter();
		//if notifications are off, just don't do anything, like deleting prev. notifs
		if (IouApp.pro() && notifications && item.status == 1) {
			
			//payment notification
			if (item.paymentDue > 0) {
				// Type 5 is the payment reminder, stored with repeat 1 and timed at paymentDue
				// plus the hour notifsTime[0] and minute notifsTime[1].
				Notification n = new Notification();
				n.itemid = item.id;
				n.nexttime = item.paymentDue + NotificationController.toMillis(notifsTime[0], notifsTime[1]); 
				n.repeat = 1;
				n.type = 5;
				n.message = "";
				// A past time moves to today at the chosen hour and minute, then forward a day at
				// a time until it lies in the future; a 09:00 reminder built at 14:00 becomes
				// tomorrow at 09:00.
				if (n.nexttime < System.currentTimeMillis()) {
					n.nexttime = todayStartMillis(c, System.currentTimeMillis()) + toMillis(notifsTime[0], notifsTime[1]);
					while (n.nexttime < System.currentTimeMillis()) n.nexttime = n.nexttime + (long)toMillis(24,0);
				}
				da.insertNotification(n);
				//advance?
				if (notifsAdvance > 0) {
					// The type 6 advance reminder fires notifsAdvance days before paymentDue at
					// the same time of day, and is stored only if that moment is still ahead.
					Notification n1 = new Notification();
					n1.itemid = item.id;
					n1.nexttime = item.paymentDue - (long)toMillis(notifsAdvance*24, 0) + toMillis(notifsTime[0], notifsTime[1]);
					n1.repeat = 0; //one-time
					n1.type = 6;
					n1.message = "";
					if (n1.nexttime > System.currentTimeMillis()) da.insertNotification(n1);
				}
			}
			
			//duedate notification
			if (item.duedate > 0) {
				// Due date reminders follow the same rules, using type 1 for the main row and type
				// 0 for the advance row.
				Notification n = new Notification();
				n.itemid = item.id;
				n.nexttime = item.duedate + NotificationController.toMillis(notifsTime[0], notifsTime[1]); 
				n.repeat = 1;
				n.type = 1;
				n.message = "";
				if (n.nexttime < System.currentTimeMillis()) {
					n.nexttime = todayStartMillis(c, System.currentTimeMillis()) + toMillis(notifsTime[0], notifsTime[1]);
					while (n.nexttime < System.currentTimeMillis()) n.nexttime = n.nexttime + (long)toMillis(24,0);
				}
				da.insertNotification(n);
				//advance?
				if (notifsAdvance > 0) {
					Notification n1 = new Notification();
					n1.itemid = item.id;
					n1.nexttime = item.duedate - (long)toMillis(notifsAdvance*24, 0) + toMillis(notifsTime[0], notifsTime[1]);
					n1.repeat = 0; //one-time
					n1.type = 0;
					n1.message = "";
					if (n1.nexttime > System.currentTimeMillis()) da.insertNotification(n1);
				}
			}
		}
		
	}

	public static void deleteNotifsForItem(long id) {
		DBAdapter da = IouApp.getDBAdapter();
		// Removes every row for the item regardless of type, unlike dropAllNotifs.
		Notification[] toDel = da.getNotificationsForItem(id);
		for (int i = 0; i < toDel.length; i++) {
			da.deleteNotification(toDel[i].id);
		}
	}

	
	//adds period to nexttime and returns the resulting timestamp
	public static long newNextTime(long nexttime, int recreatePeriod, Calendar c) {
		// The passed Calendar is overwritten. Month steps clamp the day of month, so January 31
		// plus code 3 gives the last day of February.
		if (c==null) c = Calendar.getInstance();
		c.setTimeInMillis(nexttime);
		addPeriodToCalendar(recreatePeriod, c);
		return c.getTimeInMillis();
	}

	public static void initNotificationChannel(Context cnt) {
		// Notification channels exist only from API level 26.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager)cnt.getSystemService(Context.NOTIFICATION_SERVICE);
			CharSequence channelName = cnt.getResources().getString(R.string.notif_overdue); // display in system settings
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, channelName, importance);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(true);
			notificationManager.createNotificationChannel(notificationChannel);
		}
	}

	public static void addPeriodToCalendar(int recreatePeriod, Calendar c) {
		// Unknown codes, including 0, fall back to one month, the same as code 3.
		switch (recreatePeriod) {
		case 1: c.add(Calendar.DAY_OF_MONTH, 1); break;
		case 2: c.add(Calendar.DAY_OF_MONTH, 7); break;
		case 3: c.add(Calendar.MONTH, 1); break;
		case 4: c.add(Calendar.DAY_OF_MONTH, 14); break;
		case 5: c.add(Calendar.MONTH, 2); break;
		case 6: c.add(Calendar.MONTH, 3); break;
		case 7: c.add(Calendar.MONTH, 6); break;
		default: c.add(Calendar.MONTH, 1); //just to avoid problems
		}
	}
	
	public static String reoccurPeriodToString(int period, Resources r) {
		String periodName = "";
		// Unknown codes get the monthly label, matching the fallback in addPeriodToCalendar.
		switch (period) {
		case 1: periodName = r.getString(R.string.other_daily); break;
		case 2: periodName = r.getString(R.string.other_weekly); break;
		case 3: periodName = r.getString(R.string.other_monthly); break;
		case 4: periodName = r.getString(R.string.other_2weeks); break;
		case 5: periodName = r.getString(R.string.other_2months); break;
		case 6: periodName = r.getString(R.string.other_3months); break;
		case 7: periodName = r.getString(R.string.other_6months); break;
		default: periodName = r.getString(R.string.other_monthly);
		}
		return periodName;
	}	

    /***
     * Converts hours and minutes to milliseconds
     * @param hours <br/>
     * @param minutes
     */
    public static int toMillis(int hours,int minutes){
	    // Returns an int, so the total must stay below about 596 hours; (9, 30) gives 34,200,000.
	    return hours*60*60*1000 + minutes*60*1000;
    }

	// create time stamp of start of today. it will be needed for debts with new time notification type in every day (i.e. 09:00, not 9:04 in one day and 9:08 in another) 
	private static long todayStartMillis(Calendar c, long timeInMillisBase) {
		if (c == null) c = Calendar.getInstance();
		c.setTimeInMillis(timeInMillisBase);
		int y = c.get(Calendar.YEAR);
		int m = c.get(Calendar.MONTH);
		int d = c.get(Calendar.DAY_OF_MONTH);
		// set() leaves MILLISECOND untouched, so the result keeps the base time's milliseconds.
		c.set(y, m, d, 0, 0, 0);
		return c.getTimeInMillis(); 
	}
	
}
