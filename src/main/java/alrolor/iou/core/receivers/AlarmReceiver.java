/*
 * Runs when a notification alarm fires. It loads every stored notification record whose time
 * matches the "TimeStamp" extra and posts a system notification for each item-related record (only
 * when pro() is true) or each web-message record. It then deletes one-shot records or moves
 * repeating ones to their next time, and asks NotificationController to set the alarm again.
 * notifTitle, notifContent, tickerText and itemDisplay build the texts from the item and the
 * record type. testNotif posts a sample overdue notification for the first stored item.
 */
package alrolor.iou.core.receivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import java.util.Calendar;

import alrolor.iou.core.IouApp;
import alrolor.iou.core.R;
import alrolor.iou.core.activities.ViewItem;
import alrolor.iou.core.business.NotificationController;
import alrolor.iou.core.data.DBAdapter;
import alrolor.iou.core.data.Item;
import alrolor.iou.core.data.Notification;
import alrolor.iou.core.data.Settings;

public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d("Notifications", "Alarm receiver started");
		Resources res = IouApp.getContext().getResources();
		Calendar c = Calendar.getInstance();
						
		Bundle extras = intent.getExtras();
		String sTimeStamp = extras.getString("TimeStamp");
		// The timestamp arrives as a string extra, so a missing extra or a non-numeric value
		// throws here before any record is handled.
		long timeStamp = Long.parseLong(sTimeStamp);
		
		int icon = R.drawable.icon_notif;        				
		NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		DBAdapter da = IouApp.getDBAdapter();
		Notification[] notifs = da.getNotificationsByTimeStamp(timeStamp);
		for (int i = 0; i < notifs.length; i++) 
		{
			Log.d("Notifications", "notif.type = " + notifs[i].type);
			
			// success picks the cleanup at the end of the loop. Types that neither branch handles,
			// and item types when pro() is false, keep it true, so they are deleted or rescheduled
			// without any notification being shown.
			boolean success = true;
			// item related notifications: due soon, overdue, debt, payment received, payment sent
			if (IouApp.pro() && 
				(notifs[i].type == 0 
					|| notifs[i].type == 1
					|| notifs[i].type == 2	
					|| notifs[i].type == 5
					|| notifs[i].type == 6))
			{
				try
				{
					// Any exception from loading the item, its contact or the notification lands
					// in the catch, which sets success to false so the record is neither deleted
					// nor updated.
					Item item = da.getItem(notifs[i].itemid);
		        	item.loadContact(IouApp.getContext().getContentResolver());
			        Intent notificationIntent = new Intent(IouApp.getContext(), ViewItem.class);
			        notificationIntent.putExtra(IouApp.ns() + ".ItemId", String.valueOf(item.id));
			        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY); 
			        // The item id serves as both the request code and the notify id. A later alert
			        // for the same item replaces the earlier one, and FLAG_UPDATE_CURRENT
			        // refreshes its extras. Ids beyond the int range are truncated by the int cast.
			        PendingIntent resultPendingIntent =
			            PendingIntent.getActivity(IouApp.getContext(),
		                						  (int) item.id,
		                						  notificationIntent,
		                						  PendingIntent.FLAG_UPDATE_CURRENT);			
		
		    		//create a notification builder
		    		NotificationCompat.Builder mBuilder =
		    		        new NotificationCompat.Builder(context, NotificationController.CHANNEL_ID);
		    		mBuilder.setSmallIcon(icon);  
		    		mBuilder.setTicker(tickerText(item, notifs[i].type, res));
		    		mBuilder.setContentTitle(notifTitle(notifs[i].type, res));
		    		mBuilder.setContentText(notifContent(item, notifs[i].type, res));
		    		// The notification's time is the item's due date, not the moment the alarm
		    		// fired.
		    		mBuilder.setWhen(item.duedate);    	
		    		mBuilder.setDefaults(android.app.Notification.DEFAULT_SOUND);
		    		mBuilder.setContentIntent(resultPendingIntent);
		    		mBuilder.setAutoCancel(true);
		    		mNotifyMgr.notify((int) item.id, mBuilder.build());
				}
				catch(Exception e)
				{
					success = false;
					Log.d("Notifications", "notif.type = " + notifs[i].type + " error");
				}
			}
			
			// web messages
			if (notifs[i].type >= 20)
			{
				// Web-message data is split on backticks. The first field must be "0" or "1", and
				// the second is the text shown. For example, "1`Hello" gives Data1 "1", Data2
				// "Hello", and empty Data3 and Data4.
				String[] data = notifs[i].data.split("`");
				if (!data[0].equals("0") && !data[0].equals("1"))
				{
					success = false;
				}
				else
				{
					try
					{
						// With only one field this index throws, and the catch marks the record as
						// failed.
						CharSequence contentText = data[1];
						Intent notificationIntent = new Intent();
						// The target activity is set by class name, built from nsMain(), instead
						// of by a class reference.
						IouApp.setIntentClass(notificationIntent, IouApp.nsMain() + ".activities.Main");
						// The record's type and message, plus the split fields, are passed as
						// string extras for the Main activity to read.
						notificationIntent.putExtra(IouApp.ns() + ".WebMessageId", String.valueOf(notifs[i].type));
						notificationIntent.putExtra(IouApp.ns() + ".WebMessage", String.valueOf(notifs[i].message));
						notificationIntent.putExtra(IouApp.ns() + ".Data1", data[0]);
						notificationIntent.putExtra(IouApp.ns() + ".Data2", data.length > 1 ? data[1] : "");
						notificationIntent.putExtra(IouApp.ns() + ".Data3", data.length > 2 ? data[2] : "");
						notificationIntent.putExtra(IouApp.ns() + ".Data4", data.length > 3 ? data[3] : "");
						//set some flags
						notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY); 
						// Here the record id, not an item id, is the request code and the notify
						// id, so each web-message record gets its own notification slot.
						PendingIntent resultPendingIntent =
						    PendingIntent.getActivity(IouApp.getContext(),
					                						     (int)notifs[i].id,
					                						     notificationIntent,
					                						     PendingIntent.FLAG_UPDATE_CURRENT);
						
						NotificationCompat.Builder mBuilder =
								new NotificationCompat.Builder(context, NotificationController.CHANNEL_ID);
						mBuilder.setSmallIcon(icon);  
						mBuilder.setTicker(notifs[i].message);
						mBuilder.setContentTitle(notifs[i].message);
						mBuilder.setContentText(contentText);
						mBuilder.setWhen(System.currentTimeMillis());    	
						mBuilder.setDefaults(android.app.Notification.DEFAULT_SOUND);
						mBuilder.setContentIntent(resultPendingIntent);
						mBuilder.setAutoCancel(true);
						mNotifyMgr.notify((int)notifs[i].id, mBuilder.build());
					}
					catch(Exception e)
					{
						success = false;
						Log.d("Notifications", "notif.type = " + notifs[i].type + " error");
					}
				}
			}
			    		 			    		
			if (success)
			{
				// A repeat of 0, or type 4 whatever its repeat, counts as one-shot and is removed.
				// Every other record gets a new nexttime from newNextTime, based on its previous
				// nexttime, its repeat value and the calendar taken when the alarm fired, and is
				// then saved.
				if (notifs[i].repeat == 0 || notifs[i].type == 4)
					da.deleteNotification(notifs[i].id);
				else
				{
					notifs[i].nexttime = NotificationController.newNextTime(notifs[i].nexttime, notifs[i].repeat, c);
					da.updateNotification(notifs[i]);
				}
			}
		}
		
		// Runs once after the loop, when every successful record has already been deleted or
		// updated in the database.
		NotificationController.reinitAlarm();		
	}
			
	/**
	 * Posts a type-1 notification for the first item returned by readAllItems, built the same way
	 * as in onReceive. An empty item list makes the [0] index throw.
	 */
	public static void testNotif(Context cnt)
	{				
		NotificationManager mNotifyMgr = (NotificationManager) cnt.getSystemService(Context.NOTIFICATION_SERVICE);
		DBAdapter da = IouApp.getDBAdapter();
        Item item = da.readAllItems()[0];
       	item.loadContact(IouApp.getContext().getContentResolver());
        Intent notificationIntent = new Intent(IouApp.getContext(), ViewItem.class);
        notificationIntent.putExtra(IouApp.ns() + ".ItemId", String.valueOf(item.id));
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY); 
        PendingIntent resultPendingIntent =
            PendingIntent.getActivity(IouApp.getContext(),
                						  (int) item.id,
                						  notificationIntent,
                						  PendingIntent.FLAG_UPDATE_CURRENT);			

		//create a notification builder
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(cnt, NotificationController.CHANNEL_ID);
		mBuilder.setSmallIcon(R.drawable.icon_notif);  
		mBuilder.setTicker(tickerText(item, 1, cnt.getResources()));
		mBuilder.setContentTitle(notifTitle(1, cnt.getResources()));
		mBuilder.setContentText(notifContent(item, 1, cnt.getResources()));
		mBuilder.setWhen(item.duedate);    	
		mBuilder.setDefaults(android.app.Notification.DEFAULT_SOUND);
		mBuilder.setContentIntent(resultPendingIntent);
		mBuilder.setAutoCancel(true);
		mNotifyMgr.notify((int) item.id, mBuilder.build());		
	}
			
	/**
	 * Types 5 and 6 share the payment title, and any type not listed falls through to the general
	 * title.
	 */
	private static String notifTitle(int notifType, Resources res)
	{
		String result = "";
		
		switch(notifType)
		{
			case 0: result = res.getString(R.string.notif_duesoon); break;				
			case 1: result = res.getString(R.string.notif_overdue); break;
			case 2: result = res.getString(R.string.notif_debt); break;
			case 5: result = res.getString(R.string.notif_payment); break;
			case 6: result = res.getString(R.string.notif_payment); break;
			default: result = res.getString(R.string.notif_general); 
		}
		
		return result;
	}
	
	/**
	 * For non-payment types, direction 0 uses the "you owe" format and any other direction uses
	 * "owes you". Either way the contact name fills the format, or a fallback string if the name
	 * is empty. Payment types 5 and 6 start instead with the name and the payment label.
	 * itemDisplay is appended in all cases.
	 */
	private static String notifContent(Item item, int notifType, Resources res)
	{
		String result = "";													
		String personName = item.contactname;
		
		if (notifType != 5
				&& notifType != 6)
		{				
			if (item.direction == 0)
				result = String.format(res.getString(R.string.you_owe_someone), TextUtils.isEmpty(personName)? res.getString(R.string.someone) : personName);
			else
				result = String.format(res.getString(R.string.someone_owes_you), TextUtils.isEmpty(personName)? res.getString(R.string.Someone) : personName);
			result += ": ";
		}
		else
		{
			result += TextUtils.isEmpty(personName) ? res.getString(R.string.someone) : personName;
			result += ": " + res.getString(R.string.notif_payment) + " ";
		}
			
		result += itemDisplay(item);
		return result;
	}
	
	/**
	 * Built as name or capitalized fallback, then ": ", then the other-payment label for types 5
	 * and 6 only, then the item's display text.
	 */
	private static String tickerText(Item item, int notifType, Resources res) 
	{
		String result = "";
		result += TextUtils.isEmpty(item.contactname)
					? res.getString(R.string.Someone) 
					: item.contactname;
		result += ": ";
		
		if (notifType == 5 
				|| notifType == 6)
			result += res.getString(R.string.other_payment) + " ";
		
		result += itemDisplay(item);
		return result;
	}
	
	/**
	 * Item type 0 shows its name, type 1 shows its current amount formatted in its currency, and
	 * any other type adds nothing.
	 */
	private static String itemDisplay(Item item)
	{
		return item.type == 0 ? 
				item.name : item.type == 1 ? 
					Settings.formatCurrency(item.curamount, item.currency) :
					"";
	}
}
