/*
 * Connects a Loader to the app's local data-changed broadcast. register subscribes this receiver
 * through LocalBroadcastManager for IouApp.BROADCAST_DATA_CHANGED, and each matching broadcast
 * calls the loader's onContentChanged so it can reload. Callers should pair register and
 * unregister on the same instance, with unregister removing every subscription this receiver
 * holds.
 */
package alrolor.iou.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import alrolor.iou.core.IouApp;

public class DataChangeBroadcastReceiver extends BroadcastReceiver {
    private Loader mLoader;
    public DataChangeBroadcastReceiver(Loader loader) {
        mLoader = loader;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("BroadcastReceiver", "DataChangeBroadcastReceiver.onReceive()");
        mLoader.onContentChanged();
    }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter(IouApp.BROADCAST_DATA_CHANGED);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }
}
