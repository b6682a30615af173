/*
 * On device boot, asks NotificationController to set up the notification alarm and the auto-sync
 * schedule again.
 */
package alrolor.iou.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import alrolor.iou.core.business.NotificationController;

public class BootReceiver extends BroadcastReceiver 
{
    @Override
    public void onReceive(Context context, Intent intent) 
    {
        NotificationController.reinitAlarm();
        NotificationController.reinitAutoSync();
    }
}
