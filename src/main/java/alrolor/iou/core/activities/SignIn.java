/*
 * Signs the user in or creates an account, then runs a first sync before leaving. Two bottom
 * buttons switch the layout between sign-in and sign-up mode through setViews. Each submit
 * disables the buttons with showProgress and starts a SyncThread; a failure code re-enables them
 * with stopProgress and shows a toast, while success chains into startSync, which stops the
 * progress itself. After a successful sync, the finishToMain and tokenToResult extras choose
 * between opening the main activity, returning the saved credentials to the caller, or just
 * finishing.
 */
package alrolor.iou.core.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.TimeZone;

import alrolor.iou.core.IouApp;
import alrolor.iou.core.R;
import alrolor.iou.core.SyncRoot;
import alrolor.iou.core.business.NotificationController;
import alrolor.iou.core.business.SyncController;
import alrolor.iou.core.business.SyncThread;

public class SignIn extends LockAwareActivity {

	private TextView txtHintSignIn;
	private TextView txtHintSignUp;
	private EditText txtEmail;
	private EditText txtPassword;
	private Button btnSignIn;
	private Button btnSignUp;
	private Button btnBottomSignIn;
	private Button btnBottomSignUp;
	private Button btnBottomReset;
	
	/**
	 * Read from the extras in onCreate; when true it takes precedence over tokenToResult.
	 */
	boolean finishToMain = false;
	boolean tokenToResult = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.signin);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		txtHintSignIn = (TextView) findViewById(R.id.signin_txt_hint_signin);
		txtHintSignUp = (TextView) findViewById(R.id.signin_txt_hint_signup);
		txtEmail = (EditText) findViewById(R.id.signin_txt_email);
		txtPassword = (EditText) findViewById(R.id.signin_txt_password);
		btnSignIn = (Button) findViewById(R.id.signin_btn_signin);
		btnSignUp = (Button) findViewById(R.id.signin_btn_signup);
		btnBottomSignIn = (Button) findViewById(R.id.signin_btn_bottom_signin);
		btnBottomSignUp = (Button) findViewById(R.id.signin_btn_bottom_signup);
		btnBottomReset = (Button) findViewById(R.id.signin_btn_bottom_reset);

		btnBottomSignIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setViews(true);
			}
		});		
		
		btnBottomSignUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setViews(false);
			}
		});
		
		btnBottomReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the password reset page in an external app with ACTION_VIEW.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/mobile/resetpassword/")));	
			}
		});		

		btnSignIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					showProgress();
					// The email and password are sent as typed, without trimming.
					startSignIn(txtEmail.getText().toString(),txtPassword.getText().toString());

			}
		});
	
        
		btnSignUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					showProgress();
					TimeZone tz = TimeZone.getDefault();
					
					String tzId = tz.getID();
					// Only the part after the last slash of the zone id is sent, for example
					// "Europe/Berlin" becomes "Berlin"; an id without a slash is sent whole.
					if (tzId.contains("/"))
						tzId = tzId.substring(tzId.lastIndexOf("/") + 1);
					// getRawOffset gives the zone's standard offset in milliseconds without
					// daylight saving, for example 3600000 for one hour ahead of UTC.
					long offset = tz.getRawOffset();

					
					startSignUp(txtEmail.getText().toString(),txtPassword.getText().toString(),tzId, offset);
			}
		});
		
		
        Bundle extras = getIntent().getExtras();

        if (extras != null)
        {
            // getBoolean returns false for a missing key, so absent extras leave both flags off.
            finishToMain =  extras.getBoolean("finishToMain");
            tokenToResult = extras.getBoolean("tokenToResult");
        }		
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Clears the app's locked flag instead of calling lockIfNeeded as other lock-aware screens
		// do.
		IouApp.getSettings().setIsLocked(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem mItem) {
        finish();
		return false;
	}
	
	private void setViews(boolean isSignIn) {
		txtHintSignIn.setVisibility( isSignIn ? View.VISIBLE : View.GONE);
		txtHintSignUp.setVisibility( !isSignIn ? View.VISIBLE : View.GONE);
		// The password is cleared on each mode switch, and the reset button is visible only in
		// sign-in mode.
		txtPassword.setText("");
		btnSignIn.setVisibility( isSignIn ? View.VISIBLE : View.GONE);
		btnSignUp.setVisibility( !isSignIn ? View.VISIBLE : View.GONE);
		btnBottomSignIn.setVisibility( !isSignIn ? View.VISIBLE : View.GONE);
		btnBottomSignUp.setVisibility( isSignIn ? View.VISIBLE : View.GONE);
		btnBottomReset.setVisibility( isSignIn ? View.VISIBLE : View.GONE);
	}

	private void showProgress() {
		// Any failure while dropping focus or hiding the keyboard is ignored so the progress state
		// is still shown.
		try	{
			txtEmail.clearFocus();
			txtPassword.clearFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(txtEmail.getWindowToken(), 0);
		} catch (Exception ex){}

		// Both submit buttons stay disabled until stopProgress, which blocks a second request
		// while one is running.
		btnSignIn.setEnabled(false);
		btnSignUp.setEnabled(false);
		findViewById(R.id.signin_progress).setVisibility(View.VISIBLE);
	}

	private void stopProgress() {
		btnSignIn.setEnabled(true);
		btnSignUp.setEnabled(true);
		findViewById(R.id.signin_progress).setVisibility(View.GONE);
	}


	protected void startSignIn(final String email, final String pwd) {

		SyncThread mThread = new SyncThread(new Handler() {
			public void handleMessage(Message msg) {
				int total = msg.getData().getInt("total");
				int result = msg.getData().getInt("result");

				// On success stopProgress is not called here, so the spinner stays up through the
				// following startSync.
				if (total >= 100) {
						// 1 and 8 show "not authorized"; other non-zero codes a generic error.
						if(result == 1 || result == 8)
						{
							stopProgress();
							Toast.makeText(SignIn.this, R.string.toast_not_authorized, Toast.LENGTH_LONG).show();
						}
						else if(result != 0)
						{
							stopProgress();
							Toast.makeText(SignIn.this, R.string.toast_error, Toast.LENGTH_SHORT).show();
						}
						//Success
						if (result == 0) {	
							// Set only after a sign-in, not after a sign-up.
							SyncRoot.instance().askForContactsPermission = true;
							startSync();
						}
					}
			}
		}, email, pwd);

		mThread.start();
	}
	
	
	protected void startSignUp(final String email,final String pwd, final String tzId, final long offset) {

		SyncThread mThread = new SyncThread(new Handler() {
			public void handleMessage(Message msg) {
				int total = msg.getData().getInt("total");
				int result = msg.getData().getInt("result");

				if (total >= 100) {
						// Codes 8, 9 and 10 each get their own sign-up message; any other non-zero
						// code gets the generic error.
						if(result == 8)
						{
							stopProgress();
							Toast.makeText(SignIn.this, R.string.toast_signup_email_used, Toast.LENGTH_LONG).show();
						} else if(result == 9)
						{
							stopProgress();
							Toast.makeText(SignIn.this, R.string.toast_signup_email_invalid, Toast.LENGTH_LONG).show();
						} else if(result == 10)
						{
							stopProgress();
							Toast.makeText(SignIn.this, R.string.toast_signup_pwd_short, Toast.LENGTH_LONG).show();
						}
						else if(result != 0)
						{
							stopProgress();
							Toast.makeText(SignIn.this, R.string.toast_error, Toast.LENGTH_SHORT).show();
						}
						//Success
						if (result == 0) {	
							startSync();
						}
					}
			}
		}, email, pwd, tzId, offset);

		mThread.start();
	}

	protected void startSync() {

		SyncThread mThread = new SyncThread(	new Handler() {
			public void handleMessage(Message msg) {
				int total = msg.getData().getInt("total");
				int result = msg.getData().getInt("result");

				if (total >= 100) {

					// Runs for every final result, so the buttons are always re-enabled once the
					// sync ends.
					stopProgress();
					if(result != 0)
					{
						SyncController.showResultMessage(IouApp.getContext(),result);
					}
					else
					{
						Toast.makeText(SignIn.this, R.string.toast_sync_success, Toast.LENGTH_SHORT).show();
						// Runs only after a successful first sync.
						NotificationController.reinitAutoSync();

						if(finishToMain)
						{
							//go to main
							Intent intent = new Intent();
				              // The main activity is named from IouApp.nsMain; CLEAR_TOP and
				              // NEW_TASK bring it to the front, and this screen is not finished in
				              // this branch.
				              intent.setClassName(IouApp.nsMain(), IouApp.nsMain() + ".activities.Main");
				              intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				              
				              startActivity(intent);
						}
						else 
						{
							//go to result
							if(tokenToResult)
							{
								Intent i=new Intent();
								i.putExtra("token", IouApp.getSettings().WebAuthEmail + ":" + IouApp.getSettings().WebAuthToken);
								setResult(RESULT_OK,i);
							}
							finish();
						}
					}
				}
				}
			}
		);

		mThread.start();
	}
	
	
}
