/*
 * Builds a per-contact summary of debts in a background loader. Rows from DBAdapter are folded
 * into one PersonItem per contact name, and each group is matched to a phone contact. The list is
 * then sorted, and outside history mode overall money totals are added. The result is cached in
 * mData and handed out through deliverResult. onStartLoading re-delivers the cache, registers a
 * DataChangeBroadcastReceiver once, and reloads when content changed or nothing is cached. onReset
 * cancels, clears the cache and unregisters the receiver.
 */
package alrolor.iou.core.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

import alrolor.iou.core.IouApp;
import alrolor.iou.core.business.TotalsCounter;
import alrolor.iou.core.data.ContactGetter;
import alrolor.iou.core.data.DBAdapter;
import alrolor.iou.core.data.Item;
import alrolor.iou.core.data.PersonItem;
import alrolor.iou.core.helpers.ComparatorPersonItem;
import alrolor.iou.core.receivers.DataChangeBroadcastReceiver;

public class ContactsLoader extends AsyncTaskLoader<ContactsLoader.DataContainer>
{
	public static final String  ARG_HISTORY = "History";

	protected boolean mHistory;
	protected DataContainer mData;
	protected DataChangeBroadcastReceiver mReceiver = null;

	public ContactsLoader(Context context, Bundle args)
	{
		super(context);
		
		if (args == null) args = new Bundle();
		extractArgs(args);
	}
	
    protected void extractArgs(Bundle args)
    {
        mHistory = args.getBoolean(ARG_HISTORY, false);
    }

	@Override
	public DataContainer loadInBackground()
	{
		if (isLoadInBackgroundCanceled())
			return null;
		
		DataContainer result = new DataContainer();
		
		ArrayList<PersonItem> al = new ArrayList<PersonItem>();
		DBAdapter da = IouApp.getDBAdapter();
		ArrayList<Item> items = da.readItemsForPersons(mHistory ? 2 : 1);
		
		// Rows are grouped only while consecutive rows share the same lower-cased, trimmed name,
		// so this relies on the query returning each contact's rows together. Example: Ann, "ann
		// ", Bob give the keys ann, ann, bob. Ann's group takes two rows and is added when Bob
		// starts, and Bob's group is added at the last index. An empty list adds nothing.
		String lastCnt = "";
		PersonItem lastPi = new PersonItem();
		for (int i = 0; i < items.size(); i++)
		{
			if (isLoadInBackgroundCanceled())
				return null;
			
			Item item = items.get(i);
			String curCnt = item.contactname.toLowerCase().trim();
			if (!curCnt.equals(lastCnt))
			{
				lastCnt = curCnt;
				// A group is added only when a later name begins or at the last row, so the switch
				// at i = 0 has no finished group to add.
				if (i > 0)
					al.add(lastPi);

				lastPi = new PersonItem();
				lastPi.name = item.contactname;
				updateItem(lastPi, item);
			}
			else
				updateItem(lastPi, item);
			
			if (i == items.size() - 1)
				al.add(lastPi);

		}
		
		ContactGetter cg = ContactGetter.instance();
		ContentResolver cr = getContext().getContentResolver();
		for (PersonItem pi : al)
		{
			if (isLoadInBackgroundCanceled())
				return null;

			// Groups whose name is empty keep a null contact.
			if (pi.contact == null && !TextUtils.isEmpty(pi.name))
		        pi.contact = cg.lookup(cr, pi.name, true);
		}
		
		if (isLoadInBackgroundCanceled())
			return null;

		Collections.sort(al, new ComparatorPersonItem());
		result.items = al.toArray(new PersonItem[al.size()]);
		
		if (isLoadInBackgroundCanceled())
			return null;

		// History mode leaves totals null and renderedTotals empty. Totals are summed over the raw
		// rows, not over the groups.
		if (!mHistory)
		{
			result.totals = TotalsCounter.moneyTotals(items, true);
			result.renderedTotals = TotalsCounter.render(result.totals, true);
		}
		
		return result;
	}

	protected void updateItem(PersonItem pi, Item item)
	{
		TotalsCounter.putValue(pi.totals, item);
		// Every row counts toward the person's totals, but only rows with status 1 and type 0 add
		// their name to the comma-separated items text.
		if (item.status == 1 && item.type == 0)
		{
			if (TextUtils.isEmpty(pi.items))
				pi.items = item.name;
			else
				pi.items += ", " + item.name;
		}
	}
	
	@Override
	public void deliverResult(DataContainer data)
	{
        if (isReset())
        {
            // An async query came in while the loader is stopped.  We
            // don't need the result.
            if (data != null)
            	releaseResources(data);
            
            return;
        }
        
        DataContainer oldData = mData;
        mData = data;

        if (isStarted())
            super.deliverResult(data == null ? new DataContainer() : data);

        if (oldData != null && oldData != data)
        	releaseResources(oldData);
	}
	
	@Override
	protected void onStartLoading()
	{
		Log.d("Loader", "onStartLoading()");
		
		if (mData != null)
	        deliverResult(mData);
		
		if (mReceiver == null)
		{
			mReceiver = new DataChangeBroadcastReceiver(this);
			mReceiver.register(getContext());
		}

        // takeContentChanged also clears the pending-change flag, so one change triggers one
        // reload.
        if (takeContentChanged() || mData == null)
            forceLoad();
	}
	
	@Override
	protected void onStopLoading()
	{
        // Attempt to cancel the current load task if possible.
        cancelLoad();
	}
	
	@Override
	protected void onReset()
	{
        onStopLoading();

        if (mData != null)
        {
            releaseResources(mData);
            mData = null;
        }

        if (mReceiver != null)
        {
            mReceiver.unregister(getContext());
            mReceiver = null;
        }
	}
	
	@Override
	public void onCanceled(DataContainer data)
	{
		super.onCanceled(data);
		releaseResources(data);
	}
	
	protected void releaseResources(DataContainer data)
	{
        if (data != null)
        {
        	data.items = null;
        	data.totals = null;
        	data.renderedTotals = "";
        }
	}
	
	public static class DataContainer
	{
	    public PersonItem[] items;
	    public Hashtable<String, Double> totals;
	    public String renderedTotals = "";
	}
}
