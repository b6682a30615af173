/*
 * Loads the debt list for one direction in the background, together with money totals and each
 * item's contact and attached picture. loadInBackground runs loadDebts, then loadTotals and
 * TotalsCounter.render outside history mode, then loadAdditional. Each stage is guarded by a
 * cancellation check that turns the result into null. Subclasses override these three hooks. The
 * lifecycle methods keep the latest result in mData and reload when content changed or nothing is
 * cached. On reset they drop the cache and unregister the single receiver.
 */
package alrolor.iou.core.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import alrolor.iou.core.IouApp;
import alrolor.iou.core.business.TotalsCounter;
import alrolor.iou.core.data.ContactGetter;
import alrolor.iou.core.data.DBAdapter;
import alrolor.iou.core.data.Item;
import alrolor.iou.core.data.SimpleContact;
import alrolor.iou.core.receivers.DataChangeBroadcastReceiver;

public class DebtsLoader extends AsyncTaskLoader<DebtsLoader.DataContainer>
{
	public static final String ARG_HISTORY  = "History";
	public static final String ARG_THEIR  = "Their";
	public static final String ARG_ORDER_BY_DUE = "OrderByDue";
	public static final String ARG_ORDER_BY_AMOUNT = "OrderByAmount";
	public static final String ARG_ORDER_DESC = "OrderDesc";

	protected boolean mHistory;
	protected boolean mTheir;
	protected boolean mOrderByDue;
	protected boolean mOrderByAmount;
	protected boolean mOrderDesc;
	protected DataContainer mData;
	protected DataChangeBroadcastReceiver mReceiver = null;

	public DebtsLoader(Context context, Bundle args)
	{
		super(context);
		
		if (args == null) args = new Bundle();
		extractArgs(args);
	}
	
    /**
     * Runs from the constructor, so overrides execute before subclass field initializers.
     * Defaults: not history, mTheir true, mOrderDesc true, the other two ordering flags false.
     */
    protected void extractArgs(Bundle args)
    {
        mHistory = args.getBoolean(ARG_HISTORY, false);
        mTheir = args.getBoolean(ARG_THEIR, true);
        mOrderByDue = args.getBoolean(ARG_ORDER_BY_DUE, false);
        mOrderByAmount = args.getBoolean(ARG_ORDER_BY_AMOUNT, false);
        mOrderDesc = args.getBoolean(ARG_ORDER_DESC, true);
    }

	@Override
	public DataContainer loadInBackground()
	{
		DataContainer result;
		if (isLoadInBackgroundCanceled())
			result = null;
		else
		{
			result = new DataContainer();
			result.debts = loadDebts();
			
			if (isLoadInBackgroundCanceled())
				result = null;
			else
			{
   				// In history mode totals stay null and renderedTotals stays empty.
   				if (!mHistory)
   				{
					result.totals = loadTotals(result.debts);
					result.renderedTotals = TotalsCounter.render(result.totals, true);
   				}
				
   				if (isLoadInBackgroundCanceled())
   					result = null;
   				else if (!loadAdditional(result))
   					result = null;
			}
		}
		
		return result;
	}

	protected ArrayList<Item> loadDebts()
	{
		DBAdapter da = IouApp.getDBAdapter();
		// The two flags become 1 or 0 and 2 or 1 for the query, and the three ordering flags pass
		// unchanged.
		return da.readItemsByDirection(mTheir ? 1 : 0, mHistory ? 2 : 1, mOrderByDue, mOrderByAmount, mOrderDesc);
	}

	protected Hashtable<String, Double> loadTotals(ArrayList<Item> debts)
	{
		return TotalsCounter.moneyTotals(debts, false);
	}
	
	protected boolean loadAdditional(DebtsLoader.DataContainer data)
	{
		boolean result = true;
		
		ContentResolver cr = getContext().getContentResolver();
		ContactGetter cg = ContactGetter.instance();
		for (Item item : data.debts)
		{
		    if (isLoadInBackgroundCanceled())
		    {
		        result = false;
		        break;
		    }

		    // The picture path is the external storage directory plus /IOU/<id>.jpg, for example
		    // IOU/42.jpg for item 42. It is reset to null when that file does not exist or the
		    // path could not be built.
		    item.contact = cg.lookup(cr, item.contactname, true);
		    try
            {
                item.attachedPic = new File(Environment.getExternalStorageDirectory() + "/IOU/" + String.valueOf(item.id) + ".jpg");
            }
            catch (Throwable ex) {}
            
            if (item.attachedPic != null && !item.attachedPic.exists())
                item.attachedPic = null;
		}
		
		return result;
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

        // A null result is delivered as an empty container, so callers never see null.
        if (isStarted())
            super.deliverResult(data == null ? new DataContainer() : data);

        // The old result is skipped when onStartLoading re-delivers the same cached object.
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

        // takeContentChanged clears the pending flag as it reads it.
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
        // This only drops references. onCanceled applies it to results of canceled loads as well.
        if (data != null)
        {
        	data.debts = null;
        	data.totals = null;
        	data.renderedTotals = "";
        	data.contact = null;
        }
	}
	
	public static class DataContainer
	{
	    public ArrayList<Item> debts;
	    public Hashtable<String, Double> totals;
	    public String renderedTotals = "";
	    public SimpleContact contact = null;
	}
}
