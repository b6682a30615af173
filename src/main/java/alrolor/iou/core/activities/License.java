/*
 * Shows the license for one library chosen by an integer extra, together with the Apache 2.0 text.
 * Codes 1 to 3 set the title, the link text and the raw resource holding that library's license. A
 * missing or unknown code closes the screen.
 */
package alrolor.iou.core.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import alrolor.iou.core.IouApp;
import alrolor.iou.core.R;
import alrolor.iou.core.data.FileWriter;

public class License extends LockAwareActivity {

	
	@Override
    public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.license);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		TextView txtLink;
		TextView txtLicense;
		TextView txtApacheLicense;
		
		Bundle extras = getIntent().getExtras();
		// -1 is used when there are no extras or the key is absent, which leads to the default
		// branch.
		int code = -1;
		if (extras != null)
			code = extras.getInt(IouApp.ns() + ".License", -1);

		switch (code) {
		case 1:
			setTitle("Picasso");
			txtLink = (TextView) findViewById(R.id.license_txt_1);
			txtLink.setText("https://square.github.io/picasso");
			txtLicense = (TextView) findViewById(R.id.license_txt_2);
			txtLicense.setText(FileWriter.readRawTextFile(this, R.raw.license_picasso));
			break;
		case 2:
			setTitle("Checkout");
			txtLink = (TextView) findViewById(R.id.license_txt_1);
			txtLink.setText("https://github.com/serso/android-checkout");
			txtLicense = (TextView) findViewById(R.id.license_txt_2);
			txtLicense.setText(FileWriter.readRawTextFile(this, R.raw.license_checkout));
			break;
		case 3:
			setTitle("Android Support Preference V7 Fix");
			txtLink = (TextView) findViewById(R.id.license_txt_1);
			txtLink.setText("https://github.com/Gericop/Android-Support-Preference-V7-Fix");
			txtLicense = (TextView) findViewById(R.id.license_txt_2);
			txtLicense.setText(FileWriter.readRawTextFile(this, R.raw.license_preference_fix));
			break;
		default:
			// finish only schedules closing, so execution continues and the Apache text below is
			// still loaded.
			finish();
		}
		
		// This text is shown under every library's own license, whichever code was chosen.
		txtApacheLicense = (TextView) findViewById(R.id.license_txt_3);
		txtApacheLicense.setText(FileWriter.readRawTextFile(this, R.raw.license_apache_20));
	}
	
	@Override
    public void onResume() {
        super.onResume();
        // Sends the user to the password screen if the app is marked as locked.
        lockIfNeeded();
        
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, including the Up arrow, only closes the screen.
		finish();
		return false;
	}
}
