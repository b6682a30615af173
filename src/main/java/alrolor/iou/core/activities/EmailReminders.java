/*
 * Turns email reminders on or off. The single button starts a SyncThread whose second argument is
 * the opposite of the current setting. The handler waits for a progress total of at least 100,
 * then shows the outcome. On result 0 it flips the stored setting, reinitialises auto sync and
 * refreshes the labels. Result 21 opens SignIn, and a successful return from there starts the sync
 * again.
 */
package alrolor.iou.core.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import alrolor.iou.core.IouApp;
import alrolor.iou.core.R;
import alrolor.iou.core.business.NotificationController;
import alrolor.iou.core.business.SyncController;
import alrolor.iou.core.business.SyncThread;
import alrolor.iou.core.data.Settings;

public class EmailReminders extends LockAwareActivity {
	private EditText txtName;
	private TextView txtLabel;
	private Button btn;
	private Button btnExample;
	private Resources res;
	
	/**
	 * SYNC_DIALOG is a dialog id for showDialog; WEB_INTENT is the request code used with SignIn.
	 */
	protected static final int SYNC_DIALOG = 16;
	protected static final int WEB_INTENT = 20;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Resources are fetched first because click handlers and onCreateDialog read strings
		// through res later.
		res = getResources();
		Settings settings = IouApp.getSettings();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emailreminders);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		txtLabel = ((TextView)findViewById(R.id.emails_label));
		txtName = (EditText) findViewById(R.id.emails_name);
		btn = (Button)findViewById(R.id.emails_btn);
		btnExample = (Button)findViewById(R.id.emails_btn_example);

		txtName.setText(settings.UserName);
		
		setStatus(settings.EmailReminders);

		btn.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Disabling needs no name. Enabling needs a non-blank name, which is stored before
				// the sync starts.
				if (IouApp.getSettings().EmailReminders)
					startSync();
				else { //Trying to enable emails
					// Trimming first means a name of only spaces is rejected like an empty one.
					if (txtName.getText().toString().trim().equalsIgnoreCase("")) {
						Toast.makeText(EmailReminders.this, R.string.other_emails_2, Toast.LENGTH_LONG).show();
					} else {
						IouApp.getSettings().setUserName(txtName.getText().toString());
						startSync();
					}
				}
			}
		});
		btnExample.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				IouApp.setIntentClass(intent, ViewImage.class.getSimpleName());
				intent.putExtra(IouApp.ns()+".ResId", R.drawable.emailexample);
				intent.putExtra(IouApp.ns()+".TitleString", res.getString(R.string.btn_emailexample));
				startActivity(intent);
			}
		});		
	}
	@Override
	public void onResume() {
		super.onResume();
		lockIfNeeded();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem mItem){
		finish();
		return false;
	}
	/**
	 * Only SYNC_DIALOG builds a dialog; any other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		ProgressDialog syncDialog = null;
		switch(id) {
		case SYNC_DIALOG:
			syncDialog = new ProgressDialog(this, R.style.IOUWhite_Dialog_NoTitleBar);
			syncDialog.setMessage(res.getString(R.string.other_syncing));
			break;
		}
		return syncDialog;
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {   
		switch (requestCode) {
		case WEB_INTENT:
			// Only RESULT_OK with data restarts the sync. A cancelled sign-in leaves the setting
			// as it was.
			if (resultCode == RESULT_OK && data != null) {
				startSync();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	/**
	 * When reminders are on, the name field is hidden because a name is only needed to enable
	 * them.
	 */
	private void setStatus(boolean enabled) {
		if (enabled) {
			txtName.setVisibility(View.GONE);
			btn.setText(R.string.btn_disable);
			txtLabel.setText(R.string.other_emails_3);
		} else {
			txtName.setVisibility(View.VISIBLE);
			btn.setText(R.string.btn_enable);
			txtLabel.setText(R.string.other_emails_2);
		}
	}
	protected void startWebActivity() {
		Intent webIntent = new Intent();
		
		IouApp.setIntentClass(webIntent, SignIn.class.getSimpleName());
		// The request goes out under WEB_INTENT so onActivityResult can pick up the answer and
		// retry the sync.
		webIntent.putExtra("tokenToResult", true);
		startActivityForResult(webIntent, WEB_INTENT);
	}
	protected void startSync() {
		showDialog(SYNC_DIALOG);

		SyncThread thread = new SyncThread(new Handler() {
			public void handleMessage(Message msg) {
				int total = msg.getData().getInt("total");
				int result = msg.getData().getInt("result");
				
				// Messages with a total under 100 are progress updates and are ignored. The dialog
				// is dismissed once, at completion.
				if (total >= 100) {
					dismissDialog(SYNC_DIALOG);
					
					// 21: access denied, sign-in required
					if (result == 21) {
						startWebActivity();
					} else {				
						SyncController.showResultMessage(IouApp.getContext(), result);
					}

					if (result == 0) {
						// The setting flips only on success, matching the opposite value passed to
						// the thread when it started; a failed sync leaves it and the labels
						// unchanged.
						IouApp.getSettings().setEmailReminders(!IouApp.getSettings().EmailReminders);
						NotificationController.reinitAutoSync();
						setStatus(IouApp.getSettings().EmailReminders);
					}
				}
			}
		}, !IouApp.getSettings().EmailReminders);
		thread.start();
	}
}
