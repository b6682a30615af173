/*
 * Narrows the debt list to the items of the one contact name given in the arguments. DebtsLoader
 * runs the load and calls the overridden loadDebts, loadTotals and loadAdditional in that order.
 * This class swaps the query, passes true to the totals counter, and resolves a single contact for
 * the whole list.
 */
package alrolor.iou.core.loaders;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import alrolor.iou.core.IouApp;
import alrolor.iou.core.business.TotalsCounter;
import alrolor.iou.core.data.ContactGetter;
import alrolor.iou.core.data.DBAdapter;
import alrolor.iou.core.data.Item;

public class ContactDebtsLoader extends DebtsLoader
{
	public static final String ARG_CONTACT  = "Contact";

	/**
	 * Has no initializer because extractArgs fills it during the base constructor, and an
	 * initializer would then reset it to null.
	 */
	private String mContactName;
	
	public ContactDebtsLoader(Context context, Bundle args)
	{
		super(context, args);
	}

	@Override
	protected void extractArgs(Bundle args)
	{
		super.extractArgs(args);
		mContactName = args.getString(ARG_CONTACT, "");
	}

	@Override
	protected ArrayList<Item> loadDebts()
	{
		DBAdapter da = IouApp.getDBAdapter();
		return da.readItemsByContact(mContactName, mHistory ? 2 : 1, mOrderByDue, mOrderByAmount, mOrderDesc);
	}

	@Override
	protected Hashtable<String, Double> loadTotals(ArrayList<Item> debts)
	{
		return TotalsCounter.moneyTotals(debts, true);
	}
	
	@Override
	protected boolean loadAdditional(DebtsLoader.DataContainer data)
	{
		boolean result = true;
		
		// With an empty name data.contact stays null.
		if (!TextUtils.isEmpty(mContactName))
		    data.contact = ContactGetter.instance().lookup(getContext().getContentResolver(), mContactName, true);
		
		// Pics
		for (Item item : data.debts)
		{
		    if (isLoadInBackgroundCanceled())
		    {
		        // Returning false makes the base loadInBackground discard the whole result as
		        // null.
		        result = false;
		        break;
		    }
		    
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
}
