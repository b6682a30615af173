package alrolor.iou.core.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;

import alrolor.iou.core.IouApp;
import alrolor.iou.core.R;

/**
 * Shows the drawable given by the ResId extra, titled by the TitleString extra.
 */
public class ViewImage extends LockAwareActivity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.viewimage);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			setTitle(extras.getString(IouApp.ns() + ".TitleString"));
			((ImageView) findViewById(R.id.viewimage_img)).setImageResource(extras.getInt(IouApp.ns() + ".ResId"));
		}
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
