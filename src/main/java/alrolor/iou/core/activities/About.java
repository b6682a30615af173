/*
 * Shows the about screen. It builds a status line telling which build is running and whether paid
 * features are unlocked. Its buttons hand off to rating, a store search, feedback mail and two
 * social networks, and its license links open the License activity with a number. The two social
 * buttons share one rule. If the share discount was shown less than a day ago and no share is
 * recorded yet, a click logs an analytics event and stores the share time before opening the
 * network. onResume re-checks the app lock each time the screen comes back.
 */
package alrolor.iou.core.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import alrolor.iou.core.IouApp;
import alrolor.iou.core.PackageCheck;
import alrolor.iou.core.R;

public class About extends LockAwareActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
				
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
		// The checks run in a fixed order. A pro package wins outright. Otherwise ForcePro is
		// tested before IouApp.pro(), so a promo unlock reads "unlocked (promo)" even when pro()
		// would also be true.
		String status;
		if (PackageCheck.ProPackage) 
			status = "pro apk";
		else {
			status = "free apk, ";
			if (IouApp.getSettings().ForcePro) status += "unlocked (promo)";
			else status += IouApp.pro() ? "unlocked": "locked";
		}
		((TextView)findViewById(R.id.about_txt_status)).setText(status);
		
		findViewById(R.id.about_btn_rate).setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				IouApp.openPlayStoreForRating(About.this);
			}
		});
		findViewById(R.id.about_btn_apps).setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("market://search?q=pub:Example Publisher"));
				i.addFlags(IouApp.intentFlagActivityNewDocument());
				// If no installed app handles the market URI, startActivity throws. The catch
				// turns that into an error toast instead of a crash.
				try {
					startActivity(i);
				} catch (Exception ex) {
					Toast.makeText(About.this, R.string.toast_error, Toast.LENGTH_SHORT).show();
				}				
			}
		});
		findViewById(R.id.about_btn_email).setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				IouApp.openFeedbackMailer(About.this);
			}
		});
		findViewById(R.id.about_btn_twitter).setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// The window is 1000*60*60*24 = 86,400,000 ms. For example, shown at time T, a
				// click at T+3h qualifies and one at T+25h does not. A ShareDiscountShown of 0
				// means the offer was never shown.
				if (!IouApp.pro() &&
						IouApp.getSettings().ShareDiscountShown > 0 &&
						System.currentTimeMillis()-IouApp.getSettings().ShareDiscountShown < 1000*60*60*24 &&
						IouApp.getSettings().SharedForDiscount == 0 &&
						!IouApp.getSettings().ShareDiscountCompleted) {
					FlurryAgent.logEvent("share_tw");
					// The shown time and the completed flag are passed back unchanged; only the
					// current time is written into the middle slot.
					IouApp.getSettings().setShareDiscount(IouApp.getSettings().ShareDiscountShown, 
							System.currentTimeMillis(), 
							IouApp.getSettings().ShareDiscountCompleted);
				}
				// The network opens whether or not the discount bookkeeping ran.
				IouApp.openTwitter(About.this);
			}
		});
		findViewById(R.id.about_btn_facebook).setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				if (!IouApp.pro() &&
						IouApp.getSettings().ShareDiscountShown > 0 &&
						System.currentTimeMillis()-IouApp.getSettings().ShareDiscountShown < 1000*60*60*24 &&
						IouApp.getSettings().SharedForDiscount == 0 &&
						!IouApp.getSettings().ShareDiscountCompleted) {
					FlurryAgent.logEvent("share_fb");
					IouApp.getSettings().setShareDiscount(IouApp.getSettings().ShareDiscountShown, 
							System.currentTimeMillis(), 
							IouApp.getSettings().ShareDiscountCompleted);
				}
				IouApp.openFacebook(About.this);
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
		// Every menu item, including the Up arrow, simply closes the screen.
		finish(); 
		return false;
	}
	/**
	 * The view id selects license 1, 2 or 3, sent under the ns()+".License" extra. Any other view
	 * still starts License, just without that extra.
	 */
	public void onLicenseClick(View v) {
		Intent intent = new Intent();
		IouApp.setIntentClass(intent, License.class.getSimpleName());
		switch (v.getId()) {
		case R.id.about_txt_license_1:
			intent.putExtra(IouApp.ns()+".License", 1);
			break;
		case R.id.about_txt_license_2:
			intent.putExtra(IouApp.ns()+".License", 2);
			break;
		case R.id.about_txt_license_3:
			intent.putExtra(IouApp.ns()+".License", 3);
		}
		startActivity(intent);
	}
}
