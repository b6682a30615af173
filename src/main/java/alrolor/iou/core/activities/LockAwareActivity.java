/*
 * Base screen that reports to IouApp each time an activity starts or stops, leaving out the stop
 * and start pair caused by a configuration change such as rotation. onStop records whether the
 * activity is being recreated. The new instance gets that flag back through the retained
 * non-configuration object in onCreate and skips its onStart report. Subclasses call lockIfNeeded
 * from onResume to redirect to the password screen.
 */
package alrolor.iou.core.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import alrolor.iou.core.IouApp;

public class LockAwareActivity extends AppCompatActivity {

    private boolean rotated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is null on a fresh launch, so rotated starts false and onStart reports the start.
        Boolean stored = (Boolean) getLastCustomNonConfigurationInstance();
        rotated = (stored != null && stored);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!rotated) {
            IouApp.getInstance().activityStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Example: on rotation, isChangingConfigurations is true, so no stop is reported. The new
        // instance receives TRUE, so its onStart reports no start, and the start and stop calls
        // stay paired.
        rotated = isBeingRotated();
        if (!rotated) {
            IouApp.getInstance().activityStop();
        }
    }

    private boolean isBeingRotated(){
        return isChangingConfigurations();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return rotated ? Boolean.TRUE : Boolean.FALSE;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from an activity started for a result clears the lock, so the next
        // lockIfNeeded does not ask for the password.
        IouApp.getSettings().setIsLocked(false);
    }

    /**
     * Returns true when the password screen was started. The current activity keeps running
     * underneath it.
     */
    protected boolean lockIfNeeded(){
        boolean locked = false;
        if (IouApp.getSettings().IsLocked){
            locked = true;
            Intent pwd = new Intent();
            IouApp.setIntentClass(pwd, Password.class.getSimpleName());

            startActivity(pwd);
        }
        return locked;
    }
}
