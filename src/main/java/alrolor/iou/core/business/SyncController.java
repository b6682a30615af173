/*
 * Exchanges the app's debts, contact emails, sharing requests, web messages and sign-in data with
 * the web API and applies the replies to the local database and settings. Each network entry point
 * checks and sets SyncRoot's isSyncing flag, builds a request body by string concatenation with
 * single-quoted, backslash-escaped values, posts it through HttpPoster and parses the reply as a
 * JSONObject. Failures become int codes: 0 for success, 1 for busy, 3 for an empty reply, 4 for an
 * unreadable reply, 12 for an HTTP 404, and usually 20 plus a nonzero server Status.
 * showResultMessage turns these codes into toasts.
 */
package alrolor.iou.core.business;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import alrolor.iou.core.IouApp;
import alrolor.iou.core.R;
import alrolor.iou.core.SyncRoot;
import alrolor.iou.core.data.CachedContact;
import alrolor.iou.core.data.ContactGetter;
import alrolor.iou.core.data.DBAdapter;
import alrolor.iou.core.data.HttpPoster;
import alrolor.iou.core.data.HttpPosterResult;
import alrolor.iou.core.data.Item;
import alrolor.iou.core.data.Notification;
import alrolor.iou.core.data.Payment;
import alrolor.iou.core.data.SimpleContact;

public class SyncController
{
	/**
	 * Starts a background sync unless a silent request arrives within
	 * NotificationController.toMillis(0, 5) of the last successful sync. In that case only the
	 * SyncRoot wakelock is released, so a skipped run still lets the device sleep.
	 */
	public static void syncSilent(boolean silent)
	{
		if (silent && System.currentTimeMillis() - IouApp.getSettings().LastSync < NotificationController.toMillis(0, 5))
		{
			if (SyncRoot.instance().getWakelock() != null && SyncRoot.instance().getWakelock().isHeld())
				SyncRoot.instance().getWakelock().release();
		}
		else
		{
			// The Handler is created with no Looper argument, so it binds to the Looper of the
			// thread calling syncSilent and receives SyncThread's progress messages there.
			SyncThread thrd = new SyncThread(new Handler() {
				@Override
				public void handleMessage(Message msg)
				{
					int total = msg.getData().getInt("total");
					int result = msg.getData().getInt("result");
					// Only a message with total of 100 or more ends the run. Earlier progress
					// messages are ignored, and the wakelock is held until this final one arrives.
					if (total >= 100)
					{
						// A zero result re-arms auto sync normally. Any failure code re-arms it
						// through the overload with true.
						if (result == 0)
							NotificationController.reinitAutoSync();
						else
							NotificationController.reinitAutoSync(true);
						if (SyncRoot.instance().getWakelock() != null && SyncRoot.instance().getWakelock().isHeld())
							SyncRoot.instance().getWakelock().release();
					}
				}
			});
			thrd.start();
		}
	}

	/**
	 * Builds the body for /Api/Sync/. timeSync is echoed as Timestamp, and lastSync picks which
	 * local debts count as pending.
	 */
	public static String syncJson(long timeSync, long lastSync, String token)
	{
		StringBuilder sb = new StringBuilder("{ ");
		sb.append("Version : " + IouApp.apiVersion() + ", ");
		sb.append("App : '" + IouApp.appToken() + "', ");
		sb.append("AppVersion : '" + IouApp.appVersion() + "', ");
		sb.append("Timestamp : " + String.valueOf(timeSync) + ", ");
		sb.append("Token : '" + token + "', ");
		sb.append("CanResync : 1,");
		sb.append("Debts : ");
		pendingDebtsToJson(sb, lastSync);
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Appends a bracketed, comma-separated list of the debts DBAdapter reports as changed since
	 * lastSync, each filled with its own payments. With no pending debts the result is "[ ]".
	 */
	public static void pendingDebtsToJson(StringBuilder sb, long lastSync)
	{
		DBAdapter da = IouApp.getDBAdapter();
		Item[] itemsToSync = da.readItemsForSync(lastSync);
		sb.append("[ ");
		for (int i = 0; i < itemsToSync.length; i++)
		{
			Payment pmts[] = da.readPaymentsArray(itemsToSync[i].id);
			itemsToSync[i].fillJson(sb, pmts, false, lastSync);
			// The separator goes between elements only, so no trailing comma follows the last
			// debt.
			if (i != itemsToSync.length - 1)
				sb.append(", ");
		}
		sb.append("]");
	}
	
	/**
	 * Serialises contacts as name, email and force entries. Quotes and backslashes are escaped, so
	 * a name like O'Neil is written as O\'Neil.
	 */
	public static void contactsToJson(StringBuilder sb, ArrayList<SimpleContact> contacts, boolean on, boolean force)
	{
		sb.append("[");
		for (int i = 0; i < contacts.size(); i++)
		{
			sb.append("{");
			sb.append("name:'" + contacts.get(i).displayName.replace("\\", "\\\\").replace("'", "\\'") + "',");
			// The email is sent only when on is true and the contact has one. Otherwise an empty
			// string is sent, which is how addresses are withdrawn.
			sb.append("email:'" + (on && contacts.get(i).email != null ? contacts.get(i).email.replace("\\", "\\\\").replace("'", "\\'") : "") + "',");
			sb.append("force:" + (force ? "1" : "0"));
			sb.append("}");
			if (i != contacts.size() - 1)
				sb.append(", ");
		}
		sb.append("]");
	}

	/**
	 * Runs one full sync while holding the busy flag and returns syncInternal's code, or 1 if
	 * another operation already holds the flag.
	 */
	public static int sync()
	{
		int result;
		if (!SyncRoot.instance().isSyncing)
		{
			SyncRoot.instance().isSyncing = true;
			DBAdapter da = IouApp.getDBAdapter();
			result = syncInternal();
			// syncInternal returns 404 only when the server's Status is 404. That case is separate
			// from an HTTP 404, which syncInternal maps to 12.
			if (result == 404)
			{
				// server requested a full resync: wipe local data and sync again
				da.deleteAllNotifications();
				da.deleteAllPayments();
				da.deleteAllItemsForever();
				// Alarms are rebuilt after the wipe so that nothing stays scheduled for the
				// deleted notifications before the second pass recreates them.
				NotificationController.reinitAlarm();
				// The second pass's code is returned as it is, including a second 404.
				result = syncInternal();
			}
			SyncRoot.instance().isSyncing = false;
		}
		else
			result = 1;
		return result;
	}

	/**
	 * Wraps contactsInternal in the same busy-flag guard as sync. Passing null contacts makes
	 * contactsInternal collect them from the stored debts.
	 */
	public static int contactEmails(boolean on, boolean force, ArrayList<SimpleContact> contacts, String username)
	{
		int result;
		if (!SyncRoot.instance().isSyncing)
		{
			SyncRoot.instance().isSyncing = true;
			result = contactsInternal(on, force, contacts, username);
			SyncRoot.instance().isSyncing = false;
		}
		else
			result = 1;
		return result;
	}

	protected static int contactsInternal(boolean on, boolean force, ArrayList<SimpleContact> contacts, String username)
	{
		DBAdapter da = IouApp.getDBAdapter();
		// With no list given, one contact is looked up per distinct debt contact name. Names are
		// compared case-insensitively, so "Ann" and "ann" trigger a single lookup.
		if (contacts == null)
		{
			Item[] items = da.readAllItems();
			ContactGetter cg = ContactGetter.instance();
			ContentResolver cr = IouApp.getContext().getContentResolver();
			contacts = new ArrayList<SimpleContact>();
			for (Item item : items)
			{
				boolean contains = false;
				for (int j = 0; j < contacts.size(); j++)
					if (contacts.get(j).displayName.equalsIgnoreCase(item.contactname))
						contains = true;
				if (!contains)
				{
					SimpleContact sc = cg.lookup(cr, item.contactname, true);
					if (sc != null)
						contacts.add(sc.makeClone());
				}
			}
		}
				
		for (int i = 0; i < contacts.size(); i++)
		{
			// An email set through SyncRoot for a display name replaces the address from the
			// contact lookup.
			String customEmail = SyncRoot.getEmailFor(contacts.get(i).displayName);
			if (customEmail != null)
				contacts.get(i).email = customEmail;
		}

		if (username == null)
			username = "";

		username = username.replace("\\", "\\\\").replace("'", "\\'");

		long timeSync = System.currentTimeMillis();

		StringBuilder sb = new StringBuilder("{ ");
		sb.append("Version : " + IouApp.apiVersion() + ", ");
		sb.append("App : '" + IouApp.appToken() + "', ");
		sb.append("AppVersion : '" + IouApp.appVersion() + "', ");
		sb.append("Timestamp : " + String.valueOf(timeSync) + ", ");
		sb.append("Token : '" + IouApp.getSettings().WebAuthToken + "', ");
		sb.append("CanResync : 1,");
		sb.append("Username : '" + username + "', ");
		sb.append("Contacts : ");
		contactsToJson(sb, contacts, on, force);
		sb.append("}");
		String json = sb.toString();

		HttpPosterResult res = HttpPoster.post(IouApp.urlBase(true)+"/Api/ContactEmails/", json);
		if (res.ResultCode != 0)
		{
			// HTTP 404 becomes 12, which showResultMessage reports as no connection. Other
			// transport codes pass through unchanged.
			if (res.ResultCode == 404)
				return 12;
			return res.ResultCode;
		}
		String sContent = res.Content;
		if (TextUtils.isEmpty(sContent))
		{
			return 3;
		}
		JSONObject jObj = null;
		try
		{
			jObj = new JSONObject(sContent);
		}
		catch (JSONException e)
		{
			// A parse failure only leaves jObj null, so the null check below turns it into code 4.
			e.printStackTrace();
		}
		if (jObj == null)
			return 4;
		try
		{
			int statusCode = jObj.getInt("Status");
			if (statusCode != 0)
			{
				// Server Status 404 is returned raw here. contactEmails passes it on without the
				// wipe-and-retry that sync performs.
				if (statusCode == 404) {
					return 404;
				} else if (statusCode == 1)
					IouApp.getSettings().setWebAuth(IouApp.getSettings().WebAuthEmail, "");

				// Other statuses are shifted by 20, so Status 3 comes back as 23 and stays
				// distinct from the local codes 3 to 5.
				return 20 + statusCode;
			}
		}
		catch (JSONException e)
		{
			return 4;
		}

		SyncRoot.updateSynced();
		return 0;
	}

	/**
	 * Being synchronized on the class keeps this method from overlapping itself. share calls it
	 * directly because sync() would refuse while share holds the busy flag.
	 */
	synchronized protected static int syncInternal()
	{
		long timestamp = System.currentTimeMillis();

		// Recurring debts are generated before the body is built, so new occurrences are included
		// in the pending list.
		DebtController.reoccurAllDebts();
		String json = syncJson(timestamp, IouApp.getSettings().LastSync, IouApp.getSettings().WebAuthToken);
		HttpPosterResult res = HttpPoster.post(IouApp.urlBase(true)+"/Api/Sync/", json);
		if (res.ResultCode != 0)
		{
			if (res.ResultCode == 404)
				return 12;
			return res.ResultCode;
		}
		String sContent = res.Content;
		if (TextUtils.isEmpty(sContent))
		{
			return 3;
		}
		JSONObject jObj = null;
		try
		{
			jObj = new JSONObject(sContent);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		if (jObj == null)
			return 4;
		JSONArray debtsArray = null;
		try
		{
			int statusCode = jObj.getInt("Status");
			if (statusCode == 404) {
				return 404;
			} else if (statusCode != 0)
			{
				if (statusCode == 1)
				{
					IouApp.getSettings().setWebAuth(IouApp.getSettings().WebAuthEmail, "");
					// Besides dropping the token, LastSync is reset to 0, so the next request is
					// built with lastSync 0.
					IouApp.getSettings().setLastSync(0);
				}
				return 20 + statusCode;
			}
			debtsArray = jObj.getJSONArray("Debts");
		}
		catch (JSONException e)
		{
			return 4;
		}

		// The optional UA field can only switch forced pro on, and only in the non-pro build. A
		// missing field is ignored.
		if (!IouApp.pro()){
			try
			{
				int up = jObj.getInt("UA");
				if (up == 1)
					IouApp.getSettings().setForcePro(true);
			}
			catch (JSONException e){}
		}

		// The server's full name is adopted only when no local user name is set and the trimmed
		// value is non-empty.
		if (TextUtils.isEmpty(IouApp.getSettings().UserName))
			try
			{
				String name = jObj.getString("FullnameSetting").trim();
				if (!TextUtils.isEmpty(name))
					IouApp.getSettings().setUserName(name);
			}
			catch (JSONException e){}

		try
		{
			// Overdue contacts are saved as name-only cached contacts of type 0. Any failure in
			// this block is swallowed and does not affect the sync result.
			JSONArray overdueContacts = jObj.getJSONArray("OverdueContacts");
			ArrayList<CachedContact> contacts = new ArrayList<CachedContact>();
			for (int i = 0; i < overdueContacts.length(); i++)
			{
				CachedContact c = new CachedContact();
				c.name = overdueContacts.getString(i);
				c.type = 0;
				contacts.add(c);
			}
			CachedContact.saveOverdueEmailContacts(contacts);
		}
		catch (Exception ex){}

		ArrayList<Item> itemsList = new ArrayList<Item>();
		ArrayList<ArrayList<Payment>> paymentsLists = new ArrayList<ArrayList<Payment>>();

		try
		{
			// Every debt and its payments are parsed before anything is written. One malformed
			// entry returns 5 and leaves the database untouched.
			for (int i = 0; i < debtsArray.length(); i++)
			{
				JSONObject jDebt = debtsArray.getJSONObject(i);
				itemsList.add(Item.fromJson(jDebt));
				ArrayList<Payment> pmts = new ArrayList<Payment>();
				JSONArray paymentsArray = jDebt.getJSONArray("payments");
				for (int j = 0; j < paymentsArray.length(); j++)
					pmts.add(Payment.fromJson(paymentsArray.getJSONObject(j)));
				paymentsLists.add(pmts);
			}
		}
		catch (JSONException e)
		{
			return 5;
		}

		long timeStart = System.currentTimeMillis();
		DBAdapter da = IouApp.getDBAdapter();
		// Items and payment lists are passed as parallel lists, so index i of paymentsLists
		// belongs to itemsList element i.
		boolean dataChanged = da.saveSyncResult(itemsList, paymentsLists);
		
		// Integer division drops the fraction, so a 2500 ms save is logged as 2s.
		int secs = Math.round(System.currentTimeMillis() - timeStart);
		secs = secs / 1000;
		Log.d("DBAdapter", "Sync save time: " + String.valueOf(secs) + "s");

		// Notifications are rebuilt from scratch with the current settings, because the saved
		// debts may have changed due dates.
		NotificationController.dropAllNotifs();
		NotificationController.notifsForAllItems(IouApp.getSettings().Notifs, IouApp.getSettings().NotifsAdvance, IouApp.getSettings().NotifsTime);
		NotificationController.reinitAlarm();
		// LastSync becomes the timestamp taken at the start of this call, the same value sent as
		// Timestamp in the request.
		IouApp.getSettings().setLastSync(timestamp);

		if (dataChanged)
			IouApp.getInstance().sendBroadcastDataChanged();

		return 0;
	}

	/**
	 * Turns overdue email reminders for one contact on or off. The server Status is returned raw,
	 * without the 20 offset, and a reply without Status gives 4.
	 */
	public static int contactOverdueNotifs(String contactName, String email, String username, boolean enable)
	{
		if (SyncRoot.instance().isSyncing)
			return 1;

		SyncRoot.instance().isSyncing = true;
		long timestamp = System.currentTimeMillis();

		StringBuilder sb = new StringBuilder("{ ");
		sb.append("Version : " + IouApp.apiVersion() + ", ");
		sb.append("App : '" + IouApp.appToken() + "', ");
		sb.append("AppVersion : '" + IouApp.appVersion() + "', ");
		sb.append("Timestamp : " + String.valueOf(timestamp) + ", ");
		sb.append("Token : '" + IouApp.getSettings().WebAuthToken + "', ");
		sb.append("ContactName : '" + contactName.replace("\\", "\\\\").replace("'", "\\'") + "', ");
		sb.append("Email : '" + email.replace("\\", "\\\\").replace("'", "\\'") + "', ");
		sb.append("Username : '" + username.replace("\\", "\\\\").replace("'", "\\'") + "', ");
		sb.append("Enable : " + (enable ? "1" : "0"));
		sb.append("}");
		String json = sb.toString();

		HttpPosterResult res = HttpPoster.post(IouApp.urlBase(true)+"/Api/ContactOverdueNotifs/", json);
		if (res.ResultCode != 0)
		{
			// Every exit path clears the busy flag before returning, so a failed request does not
			// block later operations.
			SyncRoot.instance().isSyncing = false;
			return res.ResultCode;
		}

		String sContent = res.Content;
		if (TextUtils.isEmpty(sContent))
		{
			SyncRoot.instance().isSyncing = false;
			return 3;
		}
		JSONObject jObj = null;
		try
		{
			jObj = new JSONObject(sContent);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		if (jObj == null)
		{
			SyncRoot.instance().isSyncing = false;
			return 4;
		}
		int statusCode = 4;
		try
		{
			statusCode = jObj.getInt("Status");
		}
		catch (JSONException e){}

		SyncRoot.instance().isSyncing = false;
		return statusCode;
	}
	
	/**
	 * Shares or unshares a debt with a contact. An itemId of -1 means no debt, and DebtId is then
	 * sent as an empty string.
	 */
	public static int share(String contactName, String email, String username, long itemId, boolean shared)
	{
		int resultCode = 0;

		if (SyncRoot.instance().isSyncing)
			return 1;

		SyncRoot.instance().isSyncing = true;
		Item it = null;
		if (itemId != -1)
		{
			DBAdapter da = IouApp.getDBAdapter();
			it = da.getItem(itemId);
		}

		// A debt without a uid cannot be referenced by the server, so a sync runs first. If that
		// sync fails, its code is returned and no share request is sent.
		if (it != null && TextUtils.isEmpty(it.uid))
		{
			resultCode = syncInternal();
			// The sync gave the debt its uid, so it is read again.
			it = IouApp.getDBAdapter().getItem(itemId);
		}

		if (resultCode == 0)
		{
			long timestamp = System.currentTimeMillis();

			StringBuilder sb = new StringBuilder("{ ");
			sb.append("Version : " + IouApp.apiVersion() + ", ");
			sb.append("App : '" + IouApp.appToken() + "', ");
			sb.append("AppVersion : '" + IouApp.appVersion() + "', ");
			sb.append("Timestamp : " + String.valueOf(timestamp) + ", ");
			sb.append("Token : '" + IouApp.getSettings().WebAuthToken + "', ");
			sb.append("ContactName : '" + contactName.replace("\\", "\\\\").replace("'", "\\'") + "', ");
			sb.append("Email : '" + email.replace("\\", "\\\\").replace("'", "\\'") + "', ");
			sb.append("Username : '" + username.replace("\\", "\\\\").replace("'", "\\'") + "', ");
			sb.append("DebtId : '" + (it == null ? "" : it.uid) + "', ");
			sb.append("Share : " + (shared ? 1 : 0) + " ");
			sb.append("}");
			String json = sb.toString();

			HttpPosterResult res = HttpPoster.post(IouApp.urlBase(true)+"/Api/ShareNew/", json);
			if (res.ResultCode != 0)
			{
				SyncRoot.instance().isSyncing = false;
				return res.ResultCode;
			}

			String sContent = res.Content;
			if (TextUtils.isEmpty(sContent))
			{
				SyncRoot.instance().isSyncing = false;
				return 3;
			}
			JSONObject jObj = null;
			try
			{
				jObj = new JSONObject(sContent);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			if (jObj == null)
			{
				SyncRoot.instance().isSyncing = false;
				return 4;
			}
			int statusCode = 4;
			try
			{
				statusCode = jObj.getInt("Status");
				// After a successful share, a sync pulls the server's updated state. Its code is
				// ignored, and 0 is still returned.
				if (statusCode == 0)
					syncInternal();
				else
				{
					if (statusCode == 1)
						IouApp.getSettings().setWebAuth(IouApp.getSettings().WebAuthEmail, "");
					else if (statusCode == 100 || statusCode == 101)
					{
						SyncRoot.instance().isSyncing = false;
						return statusCode;
					}
					SyncRoot.instance().isSyncing = false;
					return 20 + statusCode;
				}
			}
			catch (JSONException e)
			{
				SyncRoot.instance().isSyncing = false;
				return 4;
			}

			SyncRoot.instance().isSyncing = false;
			return 0;
		}
		else
			SyncRoot.instance().isSyncing = false;

		return resultCode;
	}

	/**
	 * Polls for a broadcast message. The request carries the last message id and last request time
	 * instead of an auth token.
	 */
	public static int getMessage()
	{
		Log.d("SyncController", "Getting message");
		if (SyncRoot.instance().isSyncing)
			return 1;

		SyncRoot.instance().isSyncing = true;
		long timestamp = System.currentTimeMillis();

		StringBuilder sb = new StringBuilder("{ ");
		sb.append("Version : " + IouApp.apiVersion() + ", ");
		sb.append("App : '" + IouApp.appToken() + "', ");
		sb.append("AppVersion : '" + IouApp.appVersion() + "', ");
		sb.append("Timestamp : " + String.valueOf(timestamp) + ", ");
		sb.append("LastWebMessage : " + String.valueOf(IouApp.getSettings().LastWebMessage) + ", ");
		sb.append("LastWebMessageRequest : " + String.valueOf(IouApp.getSettings().LastWebMessageRequest) + " ");
		sb.append("}");
		String json = sb.toString();

		HttpPosterResult res = HttpPoster.post(IouApp.urlBase(true)+"/Api/Message/", json);
		if (res.ResultCode != 0)
		{
			SyncRoot.instance().isSyncing = false;
			Log.d("SyncController", String.valueOf(res.ResultCode));
			return res.ResultCode;
		}

		String sContent = res.Content;
		if (TextUtils.isEmpty(sContent))
		{
			SyncRoot.instance().isSyncing = false;
			Log.d("SyncController", String.valueOf(33));
			return 3;
		}
		JSONObject jObj = null;
		try
		{
			jObj = new JSONObject(sContent);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		if (jObj == null)
		{
			SyncRoot.instance().isSyncing = false;
			Log.d("SyncController", String.valueOf(4));
			return 4;
		}

		// The request time is recorded as soon as the reply parses, even if the Status that
		// follows is nonzero.
		IouApp.getSettings().setWebMessage(timestamp);

		int statusCode = 4;
		try
		{
			statusCode = jObj.getInt("Status");
			if (statusCode != 0)
			{
				SyncRoot.instance().isSyncing = false;
				return statusCode;
			}
		}
		catch (JSONException e)
		{
			SyncRoot.instance().isSyncing = false;
			Log.d("SyncController", String.valueOf(44));
			return 4;
		}

		try
		{
			Log.d("SyncController", "Parsing");
			int messageId = jObj.getInt("MessageId");
			long minDate = jObj.getLong("MinDate");
			long maxDate = jObj.getLong("MaxDate");
			String message = jObj.getString("Title");
			String data = jObj.getString("Data");

			// A message is stored only while the current time lies strictly between MinDate and
			// MaxDate and its id is greater than the last one seen. This stops a repeated poll
			// from inserting the same message twice.
			if (timestamp > minDate && timestamp < maxDate)
				if (messageId > IouApp.getSettings().LastWebMessage)
				{
					Notification n = new Notification();
					// The message is scheduled as a notification
					// NotificationController.toMillis(0, 10) after now, with the message id used
					// as its type.
					n.nexttime = timestamp + NotificationController.toMillis(0, 10);
					n.type = messageId;
					n.message = message;
					n.data = data;
					IouApp.getDBAdapter().insertNotification(n);
					NotificationController.reinitAlarm();
					IouApp.getSettings().setWebMessage(messageId, timestamp);
					Log.d("SyncController", "Message received: " + String.valueOf(messageId));
					Log.d("SyncController", message);
					Log.d("SyncController", data);
				}

		}
		catch (JSONException e){
			SyncRoot.instance().isSyncing = false;
			return 4;
		}

		SyncRoot.instance().isSyncing = false;
		return 0;
	}

	/**
	 * Exchanges email and password for a token. Status 0 with a non-empty token stores both the
	 * email and the token, and the method returns 0.
	 */
	public static int signIn(String email, String pwd)
	{
		if (SyncRoot.instance().isSyncing)
			return 1;

		SyncRoot.instance().isSyncing = true;
		long timestamp = System.currentTimeMillis();

		StringBuilder sb = new StringBuilder("{ ");
		sb.append("Version : " + IouApp.apiVersion() + ", ");
		sb.append("App : '" + IouApp.appToken() + "', ");
		sb.append("AppVersion : '" + IouApp.appVersion() + "', ");
		sb.append("Timestamp : " + String.valueOf(timestamp) + ", ");
		sb.append("Email : '" + email.replace("\\", "\\\\").replace("'", "\\'") + "', ");
		sb.append("Pwd : '" + pwd.replace("\\", "\\\\").replace("'", "\\'") + "' ");
		sb.append("}");
		String json = sb.toString();

		HttpPosterResult res = HttpPoster.post(IouApp.urlBase(true)+"/Api/SignIn/", json);
		if (res.ResultCode != 0)
		{
			SyncRoot.instance().isSyncing = false;
			return res.ResultCode;
		}

		String sContent = res.Content;
		if (TextUtils.isEmpty(sContent))
		{
			SyncRoot.instance().isSyncing = false;
			return 3;
		}
		JSONObject jObj = null;
		try
		{
			jObj = new JSONObject(sContent);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		if (jObj == null)
		{
			SyncRoot.instance().isSyncing = false;
			return 4;
		}
		int statusCode = 4;
		try
		{
			statusCode = jObj.getInt("Status");
			if (statusCode == 0)
			{
				String token = jObj.getString("Token");
				if (!TextUtils.isEmpty(token))
					IouApp.getSettings().setWebAuth(email, token);
				else
				{
					// A success status without a token is reported as 1, which is the same value
					// the busy guard returns.
					statusCode = 1;
				}
			}
		}
		catch (JSONException e)
		{
			statusCode = 4;
		}

		SyncRoot.instance().isSyncing = false;
		return statusCode;
	}

	/**
	 * Registers a new account with the given time zone id and offset. The display and standard
	 * zone names are always sent empty, and the offset is sent as a quoted string.
	 */
	public static int signUp(String email, String pwd, String tzId, long offset)
	{
		if (SyncRoot.instance().isSyncing)
			return 1;

		SyncRoot.instance().isSyncing = true;
		long timestamp = System.currentTimeMillis();
		StringBuilder sb = new StringBuilder("{ ");
		sb.append("Version : " + IouApp.apiVersion() + ", ");
		sb.append("App : '" + IouApp.appToken() + "', ");
		sb.append("AppVersion : '" + IouApp.appVersion() + "', ");
		sb.append("Timestamp : " + String.valueOf(timestamp) + ", ");
		sb.append("Email : '" + email.replace("\\", "\\\\").replace("'", "\\'") + "', ");
		sb.append("Pwd1 : '" + pwd.replace("\\", "\\\\").replace("'", "\\'") + "', ");
		sb.append("TZId : '" + tzId.replace("\\", "\\\\").replace("'", "\\'") + "', ");
		sb.append("TZDisplayName : '', ");
		sb.append("TZStandardName : '', ");
		sb.append("TZOffset : '" + String.valueOf(offset) + "' ");
		sb.append("}");
		String json = sb.toString();

		HttpPosterResult res = HttpPoster.post(IouApp.urlBase(true)+"/Api/SignUp/", json);
		if (res.ResultCode != 0)
		{
			SyncRoot.instance().isSyncing = false;
			return res.ResultCode;
		}

		String sContent = res.Content;
		if (TextUtils.isEmpty(sContent))
		{
			SyncRoot.instance().isSyncing = false;
			return 3;
		}
		JSONObject jObj = null;
		try
		{
			jObj = new JSONObject(sContent);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		if (jObj == null)
		{
			SyncRoot.instance().isSyncing = false;
			return 4;
		}
		int statusCode = 4;
		try
		{
			statusCode = jObj.getInt("Status");
			if (statusCode == 0)
			{
				String token = jObj.getString("Token");
				if (!TextUtils.isEmpty(token))
					IouApp.getSettings().setWebAuth(email, token);
				else
				{
					statusCode = 1;
				}
			}
		}
		catch (JSONException e)
		{
			statusCode = 4;
		}

		SyncRoot.instance().isSyncing = false;
		return statusCode;
	}

	/**
	 * Shows a short toast for a result code. Code 0 shows nothing, and unlisted codes show their
	 * number, so 21 reads "Sync failed with error code 21".
	 */
	public static void showResultMessage(Context cnt, int res)
	{
		switch (res)
		{
		case 0:
			break;
		case 1:
			Toast.makeText(cnt, "Sync is in progress", Toast.LENGTH_SHORT).show();
			break;
		case 28:
			Toast.makeText(cnt, "Sync in progress", Toast.LENGTH_SHORT).show();
			break;
		// Code 12 is the mapped HTTP 404, and it shares the no-connection message with 10 and 11.
		case 12:
		case 11:
		case 10:
			Toast.makeText(cnt, "No connection", Toast.LENGTH_SHORT).show();
			break;
		case 105:
			Toast.makeText(cnt, R.string.toast_shared, Toast.LENGTH_SHORT).show();
			break;
		case 106:
			Toast.makeText(cnt, R.string.toast_unshared, Toast.LENGTH_SHORT).show();
			break;
		case 2:
			Toast.makeText(cnt, "Authorization error", Toast.LENGTH_SHORT).show();
			break;
		// Codes 3, 4 and 5 are the empty, unparseable and bad-debt-data replies produced above.
		case 3:
		case 4:
		case 5:
			Toast.makeText(cnt, "Error reading server response", Toast.LENGTH_SHORT).show();
			break;
		default:
			Toast.makeText(cnt, "Sync failed with error code " + String.valueOf(res), Toast.LENGTH_SHORT).show();
		}
	}

}
