/*
 * Loads one debt item and its payments in the background, keyed by the id in the arguments.
 * loadInBackground reads both from DBAdapter, drops both when the item is missing or has status 0,
 * and then loads the item's contact. The lifecycle methods cache the last result in mData and
 * re-deliver it on start. They also register a DataChangeBroadcastReceiver once, reload on a
 * content change or when nothing is cached, and clear everything on reset.
 */
package alrolor.iou.core.loaders;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import java.util.ArrayList;

import alrolor.iou.core.IouApp;
import alrolor.iou.core.data.DBAdapter;
import alrolor.iou.core.data.Item;
import alrolor.iou.core.data.Payment;
import alrolor.iou.core.receivers.DataChangeBroadcastReceiver;

public class DebtLoader extends AsyncTaskLoader<DebtLoader.DataContainer>
{
	public static final String ARG_DEBT_ID = "DebtId";
	public static final String ARG_ORDER_PAYMENTS_ASC = "OrderPaymentsAsc";

	protected long mDebtId;
	protected boolean mOrderPaymentsAsc;
	protected DataChangeBroadcastReceiver mReceiver = null;
	protected DataContainer mData;
	
	public DebtLoader(Context context, Bundle args)
	{
		super(context);
		
		if (args == null) args = new Bundle();
		extractArgs(args);
	}
	
    protected void extractArgs(Bundle args)
    {
        // Without arguments the id is -1 and mOrderPaymentsAsc is false, so readPayments receives
        // true.
        mDebtId = args.getLong(ARG_DEBT_ID, -1);
        mOrderPaymentsAsc = args.getBoolean(ARG_ORDER_PAYMENTS_ASC, false);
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
			
			DBAdapter da = IouApp.getDBAdapter();
			result.debt = da.getItem(mDebtId);
			result.payments = da.readPayments(mDebtId, !mOrderPaymentsAsc);
			
			// A missing item or one with status 0 gives a container whose debt and payments are
			// both null, not a null result. Both shapes reach the caller as an empty container,
			// because deliverResult also replaces null.
			if (result.debt == null || result.debt.status == 0)
			{
			    result.debt = null;
			    result.payments = null;
			}
			
			// A cancellation after the reads discards the result and skips the contact lookup.
			if (isLoadInBackgroundCanceled())
				result = null;
			else if (result.debt != null)
				result.debt.loadContact(getContext().getContentResolver());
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

        if (isStarted())
            super.deliverResult(data == null ? new DataContainer() : data);

        // The old result is cleared only after the new one is delivered. This is skipped when
        // onStartLoading re-delivers the same cached object.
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
        	data.debt = null;
        	data.payments = null;
        }
	}
	
	public static class DataContainer
	{
	    public Item debt;
	    public ArrayList<Payment> payments;
	}
}
