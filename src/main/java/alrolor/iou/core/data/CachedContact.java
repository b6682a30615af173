/*
 * Keeps the type-0 cached contact names from DBAdapter in a lazily filled static list. Each change
 * writes to the database and then clears the list, so the next getOverdueEmailsContacts call
 * reloads it. Names are trimmed and compared case-insensitively.
 */
package alrolor.iou.core.data;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;

import alrolor.iou.core.IouApp;

public class CachedContact
{
	public String name;
	public int type;

	private static ArrayList<CachedContact> mOverdueEmails;
	
	/**
	 * Expects the name in column 0 and the type in column 1.
	 */
	public static CachedContact fromCursor(Cursor cursor)
    {
    	CachedContact result = new CachedContact();
    	result.name = cursor.getString(0);
    	result.type = cursor.getInt(1);
    	return result;
    }
	
	public static ArrayList<CachedContact> getOverdueEmailsContacts()
	{
		if(mOverdueEmails == null)
			mOverdueEmails = IouApp.getDBAdapter().readCachedContacts(0);
		
		return mOverdueEmails;
	}
	
	public static void addOverdueEmailsContact(String name)
	{
		name = name.trim();
		// Blank names and names already listed, ignoring case, are dropped, so no duplicate row is
		// inserted.
		if(TextUtils.isEmpty(name) || isContactInList(getOverdueEmailsContacts(), name))
			return;
		
		CachedContact c = new CachedContact();
		c.name = name;
		c.type = 0;
		DBAdapter da = IouApp.getDBAdapter();
		da.insertCachedContact(c);
		mOverdueEmails = null;
	}
	
	/**
	 * Rebuilds the list without every case-insensitive match, then saves the whole list.
	 */
	public static void removeOverdueEmailsContact(String name)
	{
		name = name.trim();
		if(TextUtils.isEmpty(name))
			return;
		
		ArrayList<CachedContact> oldContacts = getOverdueEmailsContacts();
		ArrayList<CachedContact> newContacts = new ArrayList<CachedContact>();
		
		for(int i = 0; i < oldContacts.size(); i++)
		{
			if(!oldContacts.get(i).name.equalsIgnoreCase(name))
				newContacts.add(oldContacts.get(i));
		}
		
		saveOverdueEmailContacts(newContacts);
	}
	
	/**
	 * Deletes all type-0 rows, reinserts the non-empty names, then clears the cache.
	 */
	public static void saveOverdueEmailContacts(ArrayList<CachedContact> contacts)
	{
		DBAdapter da = IouApp.getDBAdapter();
		
		da.deleteCachedContacts(0);
		for(int i = 0; i < contacts.size(); i++)
		{
			if(!TextUtils.isEmpty(contacts.get(i).name))
				da.insertCachedContact(contacts.get(i));
		}
		mOverdueEmails = null;
	}
	
	public static boolean isContactInList(ArrayList<CachedContact> contacts, String name)
	{
		name = name.trim();
		if(TextUtils.isEmpty(name))
			return false;
		
		for(int i = 0; i < contacts.size(); i++)
		{
			if(contacts.get(i).name.equalsIgnoreCase(name))
				return true;
		}
		return false;
	}
}
