/*
 * Lets the user share with a contact, or turn on overdue emails for them, after confirming an
 * email address and their own user name. onCreate reads the intent extras, tries to match the
 * passed name to a phone contact through ContactGetter, and pre-fills the email from the address
 * SyncRoot has stored for that name, then the contact's own address, then an explicit email extra.
 * The send button saves the user name and starts a SyncThread in one of two modes behind the
 * SYNC_DIALOG progress dialog. Each thread's handler ignores progress messages until "total"
 * reaches 100, then acts on the "result" code.
 */
package alrolor.iou.core.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import alrolor.iou.core.IouApp;
import alrolor.iou.core.R;
import alrolor.iou.core.SyncRoot;
import alrolor.iou.core.business.SyncController;
import alrolor.iou.core.business.SyncThread;
import alrolor.iou.core.data.CachedContact;
import alrolor.iou.core.data.ContactGetter;
import alrolor.iou.core.data.SimpleContact;

public class SendInvite extends LockAwareActivity {

	protected Button btnSend;
	protected ImageView imgContact;
	protected TextView txtContactName;
	protected EditText txtEmail;	
	protected EditText txtUserName;

	/**
	 * Starts as the name from the extras and is replaced by the contact's display name when the
	 * lookup matches; if it is still empty after the extras are read, the activity finishes.
	 */
	protected String cntName = "";
	protected SimpleContact mContact;
	/**
	 * Stays -1 when no ItemId extra is given, and is passed to the share sync either way.
	 */
	protected long mItemId = -1;
	Resources res;
	/**
	 * Set by the CntOverdue extra; switches the screen text and makes the send button run
	 * startOverdueEmails instead of startSync.
	 */
	protected boolean overdueEmails = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		res = getResources();
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sendinvite);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		txtContactName = (TextView) findViewById(R.id.invite_contactname);
		imgContact = (ImageView) findViewById(R.id.invite_img0);
		txtEmail = (EditText) findViewById(R.id.invite_email);
		txtUserName = (EditText) findViewById(R.id.invite_name);
		btnSend = (Button) findViewById(R.id.invite_btn_send);
		
		txtUserName.setText(IouApp.getSettings().UserName);
		
		// -----------------------------------------------------------------------------------------
		// Get parameters
		// -----------------------------------------------------------------------------------------
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey(IouApp.ns()+".CntName")) {
				cntName = extras.getString(IouApp.ns()+".CntName");
				if (!TextUtils.isEmpty(cntName)) {

					// A null result means the name is not a phone contact, so the else branch
					// shows the bare name with no photo.
					SimpleContact contact = ContactGetter.instance().lookup(IouApp.getContext().getContentResolver(), cntName, true);

					if (contact != null)
					{
						mContact = contact;
						//use the contact's display name
						cntName = contact.displayName;
						txtContactName.setText(mContact.displayName);
						// Looked up after cntName is switched to the display name, so stored
						// addresses are keyed by display name; a stored address wins over the
						// contact's own email.
						String email = SyncRoot.getEmailFor(cntName);
						txtEmail.setText(email == null ? mContact.email : email);

						// The contact's row URI is passed to Picasso, which loads the photo and
						// shows the person tile as a placeholder while loading or if there is
						// none.
						Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mContact.contactId);
						Picasso.with(this).load(uri).placeholder(R.drawable.tile_person_400).fit().centerCrop().into(imgContact);
					}
					//just a username
					else
					{
						String email = SyncRoot.getEmailFor(cntName);
						txtEmail.setText(email == null ? "" : email);
						txtContactName.setText(cntName);
					}
				}
			}
			// Read after the name branch, so a non-empty CntEmail extra overrides whatever address
			// that branch filled in.
			if (extras.containsKey(IouApp.ns()+".CntEmail")) {
				String email = extras.getString(IouApp.ns()+".CntEmail");
				if (!TextUtils.isEmpty(email)) {
					txtEmail.setText(email);
				}
			}
			
			if (extras.containsKey(IouApp.ns() + ".CntOverdue")  
					&& extras.getBoolean(IouApp.ns() + ".CntOverdue"))
					{
					overdueEmails = true;
					}
			
			if (extras.containsKey(IouApp.ns() + ".ItemId")){
				// The id arrives as a string extra; a value that is not a plain number makes
				// Long.parseLong throw NumberFormatException here.
				mItemId = Long.parseLong(extras.getString(IouApp.ns() + ".ItemId"));
			}

		}
		// -----------------------------------------------------------------------------------------

		if (TextUtils.isEmpty(cntName))
			finish();

		//change the text if overdue
		if (overdueEmails) {
			((TextView) findViewById(R.id.invite_message)).setText(res.getString(R.string.other_overdue_emails_message));
			setTitle(res.getString(R.string.mainmenu_emails));
			btnSend.setText(R.string.btn_enable);
		}
		
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String email = txtEmail.getText().toString().trim();
				String name = txtUserName.getText().toString().trim();

				// Both fields must be non-empty after trimming; otherwise the click does nothing
				// and shows no message.
				if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(name)) {
					// The user name is saved before the sync starts, so it is kept even if the
					// request later fails.
					IouApp.getSettings().setUserName(name);
					if (overdueEmails)
						startOverdueEmails(cntName, email, name,  true);
					else
						startSync(cntName, email, name, mItemId);
				}
			}
		});	
		
		
	}

	@Override
	public void onResume()
	{
		super.onResume();
		lockIfNeeded();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem mItem) {
        // Every menu item, including the toolbar up arrow, just closes the screen.
        finish();
		return false;
	}

	protected static final int SYNC_DIALOG = 16;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Only SYNC_DIALOG builds a dialog; any other id returns null.
		case SYNC_DIALOG:
			ProgressDialog syncDialog = new ProgressDialog(this, R.style.IOUWhite_Dialog_NoTitleBar);
			syncDialog.setMessage(res.getString(R.string.other_sending));
			dialog = syncDialog;
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}
	
	protected void startWebActivity()
	{
		Intent webIntent =  new Intent();
		// The target activity is named by its simple class name and resolved by
		// IouApp.setIntentClass.
		IouApp.setIntentClass(webIntent, SignIn.class.getSimpleName());
		startActivity(webIntent);
	}
	
	protected void startOverdueEmails(final String contactName, final String email, final String username, final boolean sendOverdueEmails){
		showDialog(SYNC_DIALOG);
		// The Handler is created on the UI thread inside the click, so handleMessage runs there
		// and may touch views and dialogs.
		SyncThread mThread = new SyncThread(new Handler() {
			public void handleMessage(Message msg) {
				int total = msg.getData().getInt("total");
				int result = msg.getData().getInt("result");

				if (total >= 100) {
					dismissDialog(SYNC_DIALOG);
					// Only result 0 records the contact for overdue emails, stores the email under
					// the name and broadcasts the change; any other code shows an error toast and
					// leaves the screen open for another try.
					if (result == 0) {

						CachedContact.addOverdueEmailsContact(contactName);
						
						SyncRoot.setEmailFor(contactName,email);
						
						IouApp.getInstance().sendBroadcastDataChanged();
						finish();
					}
					else {
						Toast.makeText(IouApp.getContext(), R.string.toast_error, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}, contactName, email, username, sendOverdueEmails);

		mThread.start();
	}

	protected void startSync(final String contactName, final String email, final String username, final long itemId) {
		showDialog(SYNC_DIALOG);

		SyncThread mThread = new SyncThread(new Handler() {
			public void handleMessage(Message msg) {
				int total = msg.getData().getInt("total");
				int result = msg.getData().getInt("result");

				if (total >= 100) {
					dismissDialog(SYNC_DIALOG);
					// Result codes 0 and 100 both count as success; 101 shows a generic error, 21
					// opens the sign-in screen, and every other code goes to
					// SyncController.showResultMessage. The screen only closes on success.
					if (result == 0 || result == 100) {
						Toast.makeText(IouApp.getContext(), R.string.toast_shared, Toast.LENGTH_SHORT).show();
						finish();
					}
					else if(result == 101)
					{
						Toast.makeText(IouApp.getContext(), R.string.toast_error, Toast.LENGTH_SHORT).show();
					}
					else
					{
						if(result == 21)
								startWebActivity();
							else
								SyncController.showResultMessage(IouApp.getContext(),result);
					}
				}
			}
		}, contactName, email, username, itemId, true);

		mThread.start();
	}
}
