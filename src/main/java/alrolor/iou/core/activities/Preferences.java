package alrolor.iou.core.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import alrolor.iou.core.R;
import alrolor.iou.core.fragments.FragPreferences;

/**
 * Settings screen: hosts FragPreferences under the toolbar.
 */
public class Preferences extends LockAwareActivity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.preferences);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.title_settings);

		// After a rotation the fragment manager restores the fragment itself.
		if (icicle == null)
			getSupportFragmentManager().beginTransaction().replace(R.id.preferences_content, new FragPreferences()).commit();
	}

	@Override
	public void onResume() {
		super.onResume();
		lockIfNeeded();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		finish();
		return false;
	}
}
