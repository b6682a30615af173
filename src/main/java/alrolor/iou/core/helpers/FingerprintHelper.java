package alrolor.iou.core.helpers;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import alrolor.iou.core.IouApp;
import alrolor.iou.core.R;
import alrolor.iou.core.views.RoundedImageView;

/**
 * Checks whether fingerprint authentication can be used and starts and stops listening through a
 * FingerprintHandler. It uses FingerprintManager, which needs API 23.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHelper {
    private FingerprintManager manager;
    private FingerprintHandler handler;

    /**
     * Returns whether the sensor can be used: the permission is granted, the hardware is present and
     * a fingerprint is enrolled. With checkSettings, the user must also have turned the option on.
     */
    public boolean init(Context context, boolean checkSettings) {
        manager = null;
        if (checkSettings && !IouApp.getSettings().UseFingerprint)
            return false;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED)
            return false;
        FingerprintManager fm = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        if (fm == null || !fm.isHardwareDetected() || !fm.hasEnrolledFingerprints())
            return false;
        manager = fm;
        return true;
    }

    /**
     * Does nothing unless init returned true.
     */
    public void start(IFingerprintResultHandler resultHandler) {
        if (manager != null) {
            stop();
            handler = new FingerprintHandler();
            handler.startAuth(manager, null, resultHandler);
        }
    }

    public void stop() {
        if (handler != null) {
            handler.stop();
            handler = null;
        }
    }

    /**
     * State 0 is the icon before any result, 1 a success and -1 a failure (shown in red). A null
     * view is ignored.
     */
    public static void setFingerprintIcon(RoundedImageView view, int state) {
        if (view == null)
            return;
        view.setImageResource(state == 1 ? R.drawable.ic_done_grey600_24dp : R.drawable.ic_radio_button_off_grey600_24dp);
        if (state == -1)
            view.setColorFilter(ContextCompat.getColor(view.getContext(), R.color.iou_red));
        else
            view.clearColorFilter();
    }
}
