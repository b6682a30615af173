/*
 * Shows the debts recorded for one contact name that arrives in the launching intent. onCreate
 * wires the views and starts loader 1 with the arguments from loaderArgs. The result reaches
 * onLoadFinished, which passes it to bindView to fill the header, email, totals and list. bindView
 * then asks for the contacts permission so that onRequestPermissionsResult can load the contact
 * photo, at most once. The history menu item flips the shared SyncRoot.viewHistory flag and
 * restarts the same loader, while the other menu actions send invites, email, SMS or dial intents,
 * edit the stored email, close all debts, or run a SyncThread that turns off overdue emails;
 * mContactName is the key for the loader, the stored email and the database reads.
 */
package alrolor.iou.core.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import alrolor.iou.core.IouApp;
import alrolor.iou.core.R;
import alrolor.iou.core.SyncRoot;
import alrolor.iou.core.business.DebtController;
import alrolor.iou.core.business.PermissionRequest;
import alrolor.iou.core.business.SyncThread;
import alrolor.iou.core.business.TotalsCounter;
import alrolor.iou.core.data.CachedContact;
import alrolor.iou.core.data.ContactGetter;
import alrolor.iou.core.data.DBAdapter;
import alrolor.iou.core.data.Item;
import alrolor.iou.core.data.Settings;
import alrolor.iou.core.data.SimpleContact;
import alrolor.iou.core.listadapters.ContactRecAdapter;
import alrolor.iou.core.loaders.ContactDebtsLoader;
import alrolor.iou.core.loaders.DebtsLoader;
import alrolor.iou.core.views.AlertDialogBuilder;

/**
 * Receives DebtsLoader.DataContainer results through LoaderCallbacks; LockAwareActivity provides
 * the lockIfNeeded check used in onResume.
 */
public class PersonItems extends LockAwareActivity implements LoaderManager.LoaderCallbacks<DebtsLoader.DataContainer> {
	private TextView txtName = null;  
	private TextView txtTotals = null;
	private TextView txtEmail = null;
	private ImageView fabAdd = null;
	
	private View scrimBottom = null;
	private View scrimTop = null;
	
	/**
	 * Set before the photo request starts and never reset, so later permission results in this
	 * activity instance do not start a second Picasso load.
	 */
	private boolean picAlreadyLoaded = false;

	/**
	 * Contact record from the latest load result; null when the loader found none, and the menu,
	 * email and SMS code then fall back to mContactName.
	 */
	SimpleContact mContact = null;
	/**
	 * Stays empty when the intent has no CntName extra; an empty name hides the add button and the
	 * invite entry, and skips the stored-email lookup.
	 */
	String mContactName = "";
	String mContactNameHeader = "";
	/**
	 * Resolved in bindView from the contact email and then the SyncRoot custom email; the email
	 * dialog can replace it until the next load overwrites it.
	 */
	String mEmail = "";

	Resources res;

	/**
	 * Managed-dialog id shared by showDialog, dismissDialog and onCreateDialog.
	 */
	private static final int SYNC_DIALOG = 16;

	private RecyclerView recyclerView;
	private ContactRecAdapter adapter;
	private ImageView imgContact;

	private Animation fadeInAnimation;
	private ImageView imgEmailNotifs;

	private CollapsingToolbarLayout toolbarLayout;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Assumes setSupportActionBar has installed an action bar; the up arrow enabled here is
        // handled by the final else branch of onOptionsItemSelected, which finishes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        
        res = getResources();
        
        txtName = (TextView) findViewById(R.id.contact_txt_name);
        txtTotals = (TextView) findViewById(R.id.contact_txt_total);
        txtEmail = (TextView) findViewById(R.id.contact_txt_email);
        fabAdd = (ImageView) findViewById(R.id.contact_fab_add);

        scrimBottom = findViewById(R.id.contact_scrim_bottom);
        scrimTop = findViewById(R.id.contact_scrim_top);
        
        imgContact = (ImageView) findViewById(R.id.contact_avatar);
        imgEmailNotifs = (ImageView) findViewById(R.id.contact_img_email_notifs);

        toolbarLayout = (CollapsingToolbarLayout)findViewById(R.id.toolbar_layout);
        
        // The add button opens EditItem for this contact, passing ItemId "0" and Direction true as
        // string and boolean extras.
        fabAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.putExtra(IouApp.ns() + ".CntName", mContactName);
				i.putExtra(IouApp.ns() + ".ItemId", "0");       
				i.putExtra(IouApp.ns() + ".Direction", true);    
				
				// The target activity is chosen through IouApp.setIntentClass by simple class name
				// rather than by an explicit component constructor.
				IouApp.setIntentClass(i, EditItem.class.getSimpleName());
				startActivity(i); 			
			}
		}); 
        
        // If the animation fails to load, the error is ignored and fadeInAnimation stays null.
        // loadPicIfNeeded checks for that.
        try{
        	fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
        }catch (Exception ex){
        	
        }
        
        
    	// The adapter must exist before the loader starts, because onLoadFinished and
    	// onLoaderReset both push data into it.
    	adapter = new ContactRecAdapter(this);
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
		recyclerView = (RecyclerView) findViewById(R.id.contact_recycler_view);
		
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
		
		// mContactName has to be read before initLoader, since loaderArgs copies it into the
		// loader arguments.
		Bundle extras = getIntent().getExtras();
		
		if(extras != null && extras.containsKey(IouApp.ns() + ".CntName")){
			mContactName = extras.getString(IouApp.ns() + ".CntName");
		}                      

		// Loader id 1 is the same id that restartLoader uses when history is toggled; initLoader
		// keeps an existing loader with this id instead of creating a new one.
		getSupportLoaderManager().initLoader(1, loaderArgs(), this);
    }    
	
	@Override
	public void onResume(){
		super.onResume();
		
		// The SyncRoot closedDebt flag is cleared every time the screen resumes, before the lock
		// check runs.
		SyncRoot.instance().closedDebt = false;

        if (lockIfNeeded()) {
            return;
        }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {    
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.person_menu, menu);
	    return true;
	}
	
	/**
	 * Runs again after bindView calls invalidateOptionsMenu, so the add button and menu entries
	 * follow the latest load; the email entry is removed on every pass.
	 */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu){
		
		fabAdd.setVisibility(View.VISIBLE);
		
		menu.removeItem(R.id.person_menu_email);
		
		// With no loaded contact and an empty name, for example when the activity is opened
		// without a CntName extra, the invite entry is removed and the add button is hidden.
		if(mContact == null && TextUtils.isEmpty(mContactName)){
			menu.removeItem(R.id.person_menu_invite);
			fabAdd.setVisibility(View.GONE);
		}
		
		// The icon follows the current history flag: the outline folder means history is off and
		// the filled folder means it is on.
		MenuItem item = menu.findItem(R.id.person_menu_history);
		item.setIcon(!SyncRoot.instance().viewHistory ? R.drawable.ic_folder_outline_white_24dp : R.drawable.ic_folder_white_24dp);
		   
		return super.onPrepareOptionsMenu(menu);
	}
	
	
	
    /**
     * Dispatches on the menu item id; every branch except the fallback reports the event as
     * handled.
     */
    public boolean onOptionsItemSelected(MenuItem mItem) {
        boolean handled;
        // Handle item selection
        int itemId = mItem.getItemId();
        if (itemId == R.id.person_menu_history) {
            boolean wasViewingHistory = SyncRoot.instance().viewHistory;
            SyncRoot.instance().viewHistory = !wasViewingHistory;
    		// This uses the old value, so the icon ends up matching onPrepareOptionsMenu for the new state:
    		// the outline icon when history is now off.
    		mItem.setIcon(wasViewingHistory ? R.drawable.ic_folder_outline_white_24dp : R.drawable.ic_folder_white_24dp);
            // A restart is needed because the history flag only reaches the loader through the
            // arguments bundle; bindView then shows the history title instead of totals.
            getSupportLoaderManager().restartLoader(1, loaderArgs(), this);
            handled = true;
        } else if (itemId == R.id.person_menu_invite) {
            if (!TextUtils.isEmpty(mContactName)) {

                // The five entries are at indexes 0 to 4, which are the case values of the switch
                // in the click listener below.
                String[] dataDialogItems = new String[5];
                dataDialogItems[0] = res.getString(R.string.mainmenu_share);
                dataDialogItems[1] = res.getString(R.string.other_sendemail);
                dataDialogItems[2] = res.getString(R.string.other_sendsms);
                dataDialogItems[3] = res.getString(R.string.other_call);

                // The last entry reads either enable or disable, depending on whether this name is
                // already in the cached overdue-email contact list.
                boolean isEnable = CachedContact.isContactInList(CachedContact.getOverdueEmailsContacts(), mContactName);
                int overdueEmailsRes = isEnable ? R.string.mainmenu_disable_emails : R.string.mainmenu_emails;
                dataDialogItems[4] = res.getString(overdueEmailsRes);

                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.IOUWhite_Dialog);
                builder.setItems(dataDialogItems,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0: {
                                    //share
                                    Intent intent = new Intent();
                                    intent.putExtra(IouApp.ns() + ".CntName", mContactName);
                                    intent.putExtra(IouApp.ns() + ".CntEmail", mEmail);
                                    IouApp.setIntentClass(intent, SendInvite.class.getSimpleName());
                                    startActivity(intent);
                                    break;
                                }
                                // A pro build sends the email directly; otherwise an installed
                                // version above 193 opens IouFull, and any lower version still
                                // sends the email.
                                case 1: {
                                    //email
                                    if (IouApp.pro()) {
                                        sendEmail();
                                    } else if (IouApp.getSettings().getInstalledVersion() > 193) {
                                        Intent i = new Intent();
                                        IouApp.setIntentClass(i, IouFull.class.getSimpleName());
                                        startActivity(i);
                                        break;
                                    } else {
                                        sendEmail();
                                    }
                                    break;
                                }
                                // SMS and calling need a pro build; otherwise IouFull is opened
                                // instead.
                                case 2: {
                                    //sms
                                    if (IouApp.pro()) {
                                        sendSms();
                                    } else {
                                        Intent i = new Intent();
                                        IouApp.setIntentClass(i, IouFull.class.getSimpleName());
                                        startActivity(i);
                                    }
                                    break;
                                }
                                case 3: {
                                    //call
                                    if (IouApp.pro()) {
                                        call();
                                    } else {
                                        Intent i = new Intent();
                                        IouApp.setIntentClass(i, IouFull.class.getSimpleName());
                                        startActivity(i);

                                    }
                                    break;
                                }
                                // The overdue list is read again at click time rather than reusing
                                // the earlier value: if the name is already listed a sync turns
                                // emails off, otherwise SendInvite opens with CntOverdue set.
                                case 4: {

                                    boolean isEnable = CachedContact.isContactInList(CachedContact.getOverdueEmailsContacts(), mContactName);

                                    if (isEnable) {
                                        startDisableOverdueEmails(mContactName);
                                    } else {
                                        Intent intent = new Intent();
                                        intent.putExtra(IouApp.ns() + ".CntName", mContactName);
                                        intent.putExtra(IouApp.ns() + ".CntEmail", mEmail);
                                        intent.putExtra(IouApp.ns() + ".CntOverdue", true);

                                        IouApp.setIntentClass(intent, SendInvite.class.getSimpleName());
                                        startActivity(intent);
                                    }

                                    break;
                                }
                            }
                        }
                    });
                builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
            handled = true;
        } else if (itemId == R.id.person_menu_email) {
            //set email address
            if (!TextUtils.isEmpty(mContactName)) {
                // The dialog layout is inflated with the activity root lookup as parent; the text
                // field starts with the current email.
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.dlg_email,
                        (ViewGroup) findViewById(R.id.dlg_email_root));

                final EditText txt = (EditText) layout.findViewById(R.id.dlg_email_txt);
                txt.setText(mEmail);

                AlertDialog.Builder builder = new AlertDialog.Builder(PersonItems.this, R.style.IOUWhite_Dialog);
                builder.setTitle(R.string.context_editemail)
                        .setView(layout)
                        .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String eml = txt.getText().toString().trim();
                                if (!mEmail.equalsIgnoreCase(eml)) {
                                    mEmail = eml;
                                    // Stored under the contact name through SyncRoot.setEmailFor;
                                    // on the next load bindView prefers this value over the
                                    // contact's own email.
                                    SyncRoot.setEmailFor(mContactName, mEmail);
                                    txtEmail.setText(mEmail);
                                }
                                dialog.cancel();
                            }
                        });
                builder.create().show();
            }
            handled = true;
        } else if (itemId == R.id.person_menu_closeall) {
            //close all button clicked
            AlertDialogBuilder.create(PersonItems.this, 0, R.string.dlg_closeall)
                .setPositiveButton(R.string.btn_close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Reads this contact's items from the database, closes each by id, then
                        // marks the data as needing sync, broadcasts a data change, and leaves the
                        // screen.
                        ArrayList<Item> toClose = getDebts();

                        for (int i = 0; i < toClose.size(); i++) {
                            DebtController.close(toClose.get(i).id, false, "", null);
                        }

                        IouApp.getSettings().setNeedSync(true);
                        IouApp.getInstance().sendBroadcastDataChanged();

                        dialog.cancel();

                        finish();
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .show();
            handled = true;
        } else {
            // Any other id, including the up arrow, finishes the activity and returns false.
            finish();
            handled = false;
        }

        return handled;

    }
	
	/**
	 * Builds the managed dialog for showDialog; only SYNC_DIALOG yields a ProgressDialog with the
	 * sending message, and any other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch(id) {
	    case SYNC_DIALOG:
	        dialog = new ProgressDialog(this, R.style.IOUWhite_Dialog_NoTitleBar);
	        ((ProgressDialog) dialog).setMessage(res.getString(R.string.other_sending));					           
	        break;
	    default:
	        dialog = null;
	        break;
		}
		
		return dialog;    
	}

	/**
	 * Fills the screen from one load result. The email comes from the contact and is replaced by a
	 * non-empty stored email, and a null result becomes empty: a contact email "x" with no stored
	 * value gives "x", and a stored "y" gives "y" in both cases.
	 */
	public void bindView (DebtsLoader.DataContainer data) {
		mContact = data.contact;
		mEmail = "";
		if(mContact != null){
			mContactNameHeader = mContact.displayName;
			mEmail = mContact.email;
		}
		else{
			// Without a contact the header shows the name, or the Someone string when the name is
			// empty.
			mContactNameHeader = TextUtils.isEmpty(mContactName) ? getResources().getString(R.string.Someone) : mContactName;
		}
		
		// An empty name skips the SyncRoot lookup, so a loaded contact's own email is kept.
		String customEmail = TextUtils.isEmpty(mContactName) ? "" : SyncRoot.getEmailFor(mContactName);
		
		if(!TextUtils.isEmpty(customEmail)){
			mEmail = customEmail;
		}
		else if(mEmail == null){
			mEmail = "";
		}

		adapter.updateDataset(data.debts);

		txtName.setText(mContactNameHeader);

		if(toolbarLayout != null){
            toolbarLayout.setTitle(mContactNameHeader);
        }
		
		displayTotals(data);
		
		txtEmail.setText(mEmail);
		
		// The email-notification icon is shown only when this name is in the cached overdue-email
		// list.
		boolean overdueEmailsEnabled = CachedContact.isContactInList(CachedContact.getOverdueEmailsContacts(), mContactName);
		imgEmailNotifs.setVisibility(overdueEmailsEnabled ? View.VISIBLE : View.GONE);

		// Re-running onPrepareOptionsMenu here makes the menu reflect the new mContact; the
		// permission request that follows leads to the photo load.
		invalidateOptionsMenu();

		/*
		 * Load a pic after UI is shown, avoid long loading of a UI.
		 */
		PermissionRequest.start(this, PR_CONTACTS_FOR_LOAD_PHOTO, Manifest.permission.READ_CONTACTS); //contact
	}

	/**
	 * Request code that onRequestPermissionsResult matches to start the photo load.
	 */
	private static final int PR_CONTACTS_FOR_LOAD_PHOTO = 52;

	/**
	 * Wraps the raw arrays in PermissionRequest.Result and reacts only to the photo request code;
	 * any other code is ignored.
	 */
	@Override
	public void onRequestPermissionsResult (int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {

		Log.d("PermissionRequest", String.format("onRequestPermissionsResult() requestCode=%s permissions=%s grantResults=%s", requestCode, Arrays.toString(permissions), Arrays.toString(grantResults)));

		PermissionRequest.Result r = new PermissionRequest.Result(permissions, grantResults);

		switch (requestCode) {
			case PR_CONTACTS_FOR_LOAD_PHOTO:
                // flush cache then update data
                String p = Manifest.permission.READ_CONTACTS;
                // When r.grantedNow reports contacts access, the ContactGetter cache is dropped
                // and a data change is broadcast so that contact details are read again;
                // r.wasGranted separately gates the photo load.
                if (r.grantedNow(p)) {
                    ContactGetter.instance().dropCache();
                    IouApp.getInstance().sendBroadcastDataChanged();
                }
                if (r.wasGranted(p)) {
                    loadPicIfNeeded();
                }
				return;
		}
	}

	/**
	 * Loads the contact photo from the contacts provider into the avatar with Picasso, fitted,
	 * centre-cropped and kept out of the memory cache. The scrims get their backgrounds only after
	 * a photo arrives, and onError leaves the avatar and scrims unchanged.
	 */
	private void loadPicIfNeeded () {

		if (!picAlreadyLoaded) {

			picAlreadyLoaded = true;

			// Uses contact id -1 when no contact was loaded.
			Uri uri = ContentUris.withAppendedId (
					ContactsContract.Contacts.CONTENT_URI, mContact == null ? -1 : mContact.contactId);

			Picasso.with(this)
					.load(uri)
					.noFade()
					.fit()
					.centerCrop()
					.skipMemoryCache()
					.into(imgContact, new com.squareup.picasso.Callback() {

						@Override
						public void onSuccess() {

							try {
								if (fadeInAnimation != null) {
									imgContact.startAnimation(fadeInAnimation);
								}
							} catch (Exception ex) {

							}

							// The scrims are null-checked because they come from findViewById and
							// may be absent in a layout.
							if(scrimBottom != null && scrimTop != null){
								scrimBottom.setBackgroundResource(R.drawable.scrim_bottom);
								scrimTop.setBackgroundResource(R.drawable.scrim_top);
							}
						}

						@Override
						public void onError() {
						}
					});

		}
	}

	/**
	 * Sets the totals line. In history mode it shows the history title; otherwise it starts from
	 * "total 0", and a single currency key picks the owed or owe wording by sign. For example, a
	 * total of -12.5 under one key shows "you owe:" followed by 12.5 formatted for that key, a
	 * total of exactly 0 keeps "total 0", and two or more keys show the pre-rendered totals.
	 */
	public void displayTotals(DebtsLoader.DataContainer data){
        if(SyncRoot.instance().viewHistory){
            txtTotals.setText(R.string.title_history);
        }
        else{
        	String sTotal = res.getString(R.string.title_total) + " 0";

        	ArrayList<String> keys = new ArrayList<String>();

			// A null totals table leaves the key list empty, so the default "total 0" text is
			// shown.
			if(data.totals != null){
				keys = Collections.list(data.totals.keys());
			}
			
        	if(keys.size() == 1){
        		double amount = data.totals.get(keys.get(0));
        		if (amount > 0) {
                    sTotal = res.getString(R.string.list_you_are_owed) + ": " + Settings.formatCurrency(amount, keys.get(0));
                } else if (amount < 0) {
                    // The amount is negated so that the owe text always shows a positive figure.
                    sTotal = res.getString(R.string.list_you_owe) + ": " + Settings.formatCurrency(-1d * amount, keys.get(0));
                }
        	}
        	else if(keys.size() > 1){
        		sTotal = res.getString(R.string.title_total) + " ";
        		
        		 sTotal += data.renderedTotals;
        	}
        	
        	txtTotals.setText(sTotal);
        }
	}
	
    /**
     * Shows the progress dialog and starts a SyncThread for this contact name. The Handler is
     * created with no looper argument, so it binds to the calling thread's looper and
     * handleMessage runs on the UI thread. Messages are acted on only when total reaches 100:
     * result 0 removes the name from the cached overdue list and hides the icon, any other result
     * shows an error toast.
     */
    protected void startDisableOverdueEmails(final String contactName) {
        showDialog(SYNC_DIALOG);
        
        final SyncThread syncThread = new SyncThread(
	    	new Handler(){public void handleMessage(Message m){
	    		int total = m.getData().getInt("total");
	    		int result = m.getData().getInt("result");
	
	    		// Messages with total below 100 are ignored, and the dialog stays up until a
	    		// message reaches 100.
	    		if(total >=100){
	    			dismissDialog(SYNC_DIALOG);
	    			if (result == 0) {
                        CachedContact.removeOverdueEmailsContact(contactName);
                        imgEmailNotifs.setVisibility(View.GONE);
                    }
                    else{
                        Toast.makeText(IouApp.getContext(), R.string.toast_error, Toast.LENGTH_SHORT).show();
                    }
	    		}
	
	    	}},
	    	contactName, "", "", false);
	    syncThread.start();
    }

	/**
	 * Reads this contact's items from the database; close-all, email and SMS each read it again at
	 * the moment of use.
	 */
	private ArrayList<Item> getDebts() {
		DBAdapter da = IouApp.getDBAdapter();
		return da.readItemsByContact(mContactName, 1, false, false, false);			
	}
	
	/**
	 * Builds an ACTION_SEND text email. A recipient is added only when a contact is loaded and an
	 * email is known. The body is the settings template, or the default string when the template
	 * is empty, with its placeholders filled in.
	 */
	private void sendEmail(){
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		
		String name = mContactName;
		if(mContact != null){
			name = mContact.displayName;
			if(!TextUtils.isEmpty(mEmail)){
				i.putExtra(Intent.EXTRA_EMAIL, new String[]{mEmail});
			}
		}
		
		String body = IouApp.getSettings().EmailTemplate; 
		  
	      if(body.equals(""))
	    	  body = res.getString(R.string.other_emailbody);
	      
	      String debtsString = TotalsCounter.renderForEmail(getDebts());
	      
	      // "!n!" becomes the name and "!d!" the debts text, while "!dn!" puts each entry on its
	      // own line: "10 USD; 5 EUR" becomes "10 USD;" and "5 EUR" on two lines.
	      body = body.replace("!n!", name)
	      .replace("!d!", debtsString)
	      .replace("!dn!", debtsString.replaceAll("; ", ";\n"));
		
		i.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.other_emailsubject));
		i.putExtra(Intent.EXTRA_TEXT, body);

		// The chooser lets the user pick the email app; its title is a fixed string.
		startActivity(Intent.createChooser(i, "Send email"));
	}

	/**
	 * ACTION_DIAL only opens the dialer with the number filled in. One number dials directly,
	 * several numbers open a picker, and no contact or no numbers does nothing.
	 */
	private void call(){
		if(mContact != null && mContact.phoneNumbers != null && mContact.phoneNumbers.length != 0){
      		if(mContact.phoneNumbers.length == 1){
      			String uri = "tel:" + mContact.phoneNumbers[0] ;
      			Intent intent = new Intent(Intent.ACTION_DIAL);
      			intent.setData(Uri.parse(uri));
      			startActivity(intent);
      		}
      		else{
      			AlertDialog.Builder builder = new AlertDialog.Builder(PersonItems.this, R.style.IOUWhite_Dialog);
      			builder.setTitle(R.string.other_call)
      			.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
      				public void onClick(DialogInterface dialog, int id) {
      					dialog.cancel();
      				}	     					   							
      			})
      			
      			.setItems(mContact.phoneNumbers, new DialogInterface.OnClickListener() {
      			    public void onClick(DialogInterface dialog, int item) {
      			    	String uri = "tel:" + mContact.phoneNumbers[item] ;
      			    	Intent intent = new Intent(Intent.ACTION_DIAL);
      			    	intent.setData(Uri.parse(uri));
      			    	startActivity(intent); 
      			    }
      			});

      			AlertDialog alert = builder.create();
      			alert.show();
      		}
      	}
	}
	
	/**
	 * Builds the SMS body from the settings template or the default text, with the same
	 * placeholders as the email, then sends it to the single number, to the number picked from a
	 * list, or with an empty number when no contact numbers are known.
	 */
	private void sendSms(){
		String name = mContactName;
		if(mContact != null){
			name = mContact.displayName;
		}
		
		String template = IouApp.getSettings().SmsTemplate; 
		  
	      if(template.equals(""))
	    	  template = res.getString(R.string.other_smstext);
	      
	      String debtsString = TotalsCounter.renderForEmail(getDebts());
	      
	      final String body = template.replace("!n!", name)
	    		  	      .replace("!d!", debtsString)
	    		  	      .replace("!dn!", debtsString.replaceAll("; ", ";\n"));
	      
		if(mContact != null && mContact.phoneNumbers != null && mContact.phoneNumbers.length != 0){
      		if(mContact.phoneNumbers.length == 1){
      			
				smsIntent(body, mContact.phoneNumbers[0]);      			
      		}
      		else{      			
      			AlertDialog.Builder builder = new AlertDialog.Builder(PersonItems.this, R.style.IOUWhite_Dialog);
      			builder.setTitle(R.string.other_sendsms)
      			.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
      				public void onClick(DialogInterface dialog, int id) {
      					dialog.cancel();
      				}	     					   							
      			})
      			.setItems(mContact.phoneNumbers, new DialogInterface.OnClickListener() {
      			    public void onClick(DialogInterface dialog, int item) {      			    	
      			    	smsIntent(body, mContact.phoneNumbers[item]);
      			    }
      			});
      			
      			
      			
      			AlertDialog alert = builder.create();
      			
      			alert.show();	
      			
      		}
      	}
		else{
			smsIntent(body, "");
       
		}
	}

	/**
	 * The lint check is suppressed because getDefaultSmsPackage is reached only in the
	 * KitKat-and-later branch.
	 */
	@SuppressLint("NewApi")
	private void smsIntent(String body, String number){
		try{
	      	Intent intent = null;
	      	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
	            intent = new Intent(Intent.ACTION_VIEW);
        	    intent.setType("vnd.android-dir/mms-sms");
        	    
        	    if(!number.equalsIgnoreCase("")){
        	    	intent.putExtra("address", number);
        	    }
        	    intent.putExtra("sms_body", body);
        	} else {
        	    String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(this);
        	    intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number)));
        	    intent.putExtra("sms_body", body);
        	    	if(defaultSmsPackageName != null) //required exists statement
        	            intent.setPackage(defaultSmsPackageName);
        	}
	        
	        startActivity(intent);
			
		}
		catch(Exception ex){
			Toast.makeText(PersonItems.this, R.string.toast_error, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The id is not checked because this activity creates only loader 1; the arguments come from
	 * loaderArgs.
	 */
	@Override
	public Loader<DebtsLoader.DataContainer> onCreateLoader (int id, Bundle args) {
        Log.d("LoaderCallbacks", "+++ PersonItems.onCreateLoader() called! +++");
		return new ContactDebtsLoader(this, args);
	}

	@Override
	public void onLoadFinished (Loader<DebtsLoader.DataContainer> loader, DebtsLoader.DataContainer data) {
        Log.d("LoaderCallbacks", "+++ PersonItems.onLoadFinished() called! +++ ");

		// A null result is replaced by an empty container with an empty list so that bindView can
		// still run; the contact is then null and the totals show "total 0".
		if (data == null) {
            data = new DebtsLoader.DataContainer();
            data.debts = new ArrayList<Item>();
        }

		bindView(data);
	}

	/**
	 * Clears the list so the adapter holds no items from the discarded result.
	 */
	@Override
	public void onLoaderReset (Loader<DebtsLoader.DataContainer> loader) {
        Log.d("LoaderCallbacks", "+++ PersonItems.onLoaderReset() called! +++");
		adapter.updateDataset(new ArrayList<Item>());
	}

	/**
	 * Takes a snapshot of the history flag, the contact name and the three ordering settings; it
	 * is read only when the loader is started or restarted here, so later changes need a restart
	 * to take effect.
	 */
	protected Bundle loaderArgs () {
		Bundle args = new Bundle();
		args.putBoolean(ContactDebtsLoader.ARG_HISTORY, SyncRoot.instance().viewHistory);
		args.putString(ContactDebtsLoader.ARG_CONTACT, mContactName);
		args.putBoolean(ContactDebtsLoader.ARG_ORDER_BY_DUE, IouApp.getSettings().orderDebtsDue());
		args.putBoolean(ContactDebtsLoader.ARG_ORDER_BY_AMOUNT, IouApp.getSettings().orderDebtsAmount());
		args.putBoolean(ContactDebtsLoader.ARG_ORDER_DESC, IouApp.getSettings().orderDebtsDesc());

		return args;
	}
}
