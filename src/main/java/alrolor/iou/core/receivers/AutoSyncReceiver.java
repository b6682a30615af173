/*
 * Starts a silent sync when the auto-sync alarm fires. A partial wake lock, stored on the SyncRoot
 * singleton, keeps the CPU running while the sync works.
 */
package alrolor.iou.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import alrolor.iou.core.SyncRoot;
import alrolor.iou.core.business.SyncController;

public class AutoSyncReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Log.d("SyncController", "Autosync receiver started");
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// The wake lock is created once and reused across alarms, and acquire runs only when it is
		// not already held, so repeated alarms do not stack acquisitions.
		if (SyncRoot.instance().getWakelock() == null)
			SyncRoot.instance().setWakeLock(powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ASWL"));
		if (!SyncRoot.instance().getWakelock().isHeld())
			SyncRoot.instance().getWakelock().acquire();
		
		Bundle b = intent.getExtras();
		boolean checkPrev = true;
		// If the intent has no extras, b is null and the catch leaves checkPrev at its default of
		// true.
		try { checkPrev = b.getBoolean("CheckPrev", true); } catch (Exception ex) {}
		SyncController.syncSilent(checkPrev);
	}
}
