package alrolor.iou.core.activities;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import alrolor.iou.core.IouApp;
import alrolor.iou.core.R;
import alrolor.iou.core.helpers.FingerprintHelper;
import alrolor.iou.core.helpers.IFingerprintResultHandler;
import alrolor.iou.core.views.RoundedImageView;

/**
 * Without extras it is the lock screen: the stored password, or a fingerprint when that option is
 * on, unlocks the app. With the SettingPassword extra it stores a new password.
 */
public class Password extends LockAwareActivity implements IFingerprintResultHandler {

	private EditText txtPassword;
	private RoundedImageView imgFingerprint;
	private FingerprintHelper fingerprintHelper;
	private boolean settingPassword = false;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.password);

		Bundle extras = getIntent().getExtras();
		if (extras != null)
			settingPassword = extras.getBoolean(IouApp.ns() + ".SettingPassword", false);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// The lock screen has no Up: leaving it must not unlock.
		getSupportActionBar().setDisplayHomeAsUpEnabled(settingPassword);
		setTitle(settingPassword ? R.string.pwd_setpassword : R.string.pwd_enter);

		txtPassword = (EditText) findViewById(R.id.password_txt);
		imgFingerprint = (RoundedImageView) findViewById(R.id.password_img_fingerprint);
		Button btnOk = (Button) findViewById(R.id.password_btn_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				submit();
			}
		});

		if (!settingPassword && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			fingerprintHelper = new FingerprintHelper();
			if (fingerprintHelper.init(this, true)) {
				imgFingerprint.setVisibility(View.VISIBLE);
				FingerprintHelper.setFingerprintIcon(imgFingerprint, 0);
			} else
				fingerprintHelper = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (fingerprintHelper != null)
			fingerprintHelper.start(this);
	}

	@Override
	public void onPause() {
		if (fingerprintHelper != null)
			fingerprintHelper.stop();
		super.onPause();
	}

	private void submit() {
		String pwd = txtPassword.getText().toString();
		if (settingPassword) {
			// An empty entry stores nothing.
			if (!TextUtils.isEmpty(pwd)) {
				IouApp.getSettings().setPassword(pwd);
				finish();
			}
		} else if (pwd.equals(IouApp.getSettings().Password)) {
			unlock();
		} else {
			txtPassword.setText("");
			Toast.makeText(getApplicationContext(), R.string.toast_wrongpassword, Toast.LENGTH_SHORT).show();
		}
	}

	private void unlock() {
		IouApp.getSettings().setIsLocked(false);
		finish();
	}

	/**
	 * On the lock screen Back leaves the app locked: the task moves to the back.
	 */
	@Override
	public void onBackPressed() {
		if (settingPassword)
			super.onBackPressed();
		else
			moveTaskToBack(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (settingPassword)
			finish();
		return false;
	}

	@Override
	public void fingerprintSuccess() {
		if (fingerprintHelper != null)
			fingerprintHelper.stop();
		FingerprintHelper.setFingerprintIcon(imgFingerprint, 1);
		unlock();
	}

	@Override
	public void fingerprintFailure() {
		FingerprintHelper.setFingerprintIcon(imgFingerprint, -1);
	}
}
