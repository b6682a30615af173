package alrolor.iou.core.business;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

/**
 * Runtime permission checks that report the same way whether or not a request dialog is shown.
 */
public class PermissionRequest {
	private static final String TAG = "PermissionRequest";

	/**
	 * Negative codes that differ from PackageManager's 0 (granted) and -1 (denied).
	 */
	public static final int PERMISSION_FAILED = -1000;
	public static final int PERMISSION_WAS_GRANTED = -1001;

	public static final int PERMISSION_GRANTED = PackageManager.PERMISSION_GRANTED;
	public static final int PERMISSION_DENIED = PackageManager.PERMISSION_DENIED;

	/**
	 * Safely check runtime permission.
	 * Background:
	 * In some cases ContextCompat.checkSelfPermission() may throw IllegalArgumentException exception.
	 * Stacktrace:
	 * java.lang.IllegalArgumentException: Unknown permission android.permission.POST_NOTIFICATIONS
	 * at android.content.pm.PackageManager.checkPermission (PackageManager.java:1685)
	 * at android.content.pm.PackageManager.checkPermission (PackageManager.java:1660)
	 * at android.support.v4.content.ContextCompat.checkSelfPermission (ContextCompat.java:614)
	 * This is why also we need safeCheckPermission() function.
	 */
	public static int safeCheckPermission(Context context, String permission) {
		// Below API 23 permissions are granted at install, so WAS_GRANTED is returned. A granted
		// check also returns WAS_GRANTED, not PERMISSION_GRANTED.
		int result = PERMISSION_WAS_GRANTED;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				int permissionCheck = ContextCompat.checkSelfPermission(context, permission);
				if (permissionCheck != PERMISSION_GRANTED) result = PERMISSION_DENIED;
			} catch (Throwable ex) {
				Log.d(TAG, "ContextCompat.checkSelfPermission() error: " + ex.getMessage());
				result = PERMISSION_FAILED;
			}
		}
		return result;
	}

	/**
	 * Helps to start the flow to call runtime permission.
	 * @param act Activity objects, involved into the flow.
	 * @param requestCode Request code - will be sent to the callback.
	 * @param permission Permission name.
	 */
	public static void start(final Activity act, final int requestCode, final String permission) {
		Log.i(TAG, String.format("start() requestCode=%s permission=%s", requestCode, permission));
		final int extendedPermissionResult = safeCheckPermission(act, permission);
		Log.i(TAG, String.format("extendedPermissionResult=%s", extendedPermissionResult));
		// Only a denied check shows the system dialog; granted or failed answer through a
		// synthetic callback.
		if (extendedPermissionResult == PERMISSION_DENIED) {
			Log.i(TAG, "Starting runtime permission request flow for " + permission);
			ActivityCompat.requestPermissions(act, new String[]{permission}, requestCode);
		} else {
			Log.i(TAG, "Scheduling callback call.");
			// Scheduling callback call, as if requestPermissions() was called and user click some answer.
			Handler handler = new Handler(Looper.getMainLooper());
			// Posted to the main looper so the callback arrives after start returns, as with a
			// real request. Activities not implementing the callback get nothing.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (act instanceof ActivityCompat.OnRequestPermissionsResultCallback) {
						((ActivityCompat.OnRequestPermissionsResultCallback)act).onRequestPermissionsResult(
								requestCode,
								new String[]{ permission },
								new int[]{ extendedPermissionResult });
					}
				}
			});
		}
	}

	/**
	 * Utility class to work with runtime permission call.
	 */
	public static class Result {
		private String[] mPermissions;
		private int[] mGrantResults;

		public Result(String[] permissions, int[] grantResults) {
			this.mPermissions = permissions;
			this.mGrantResults = grantResults;
		}

		/**
		 * Let's check grant results without loops. Easy to remember. Easy to use.
		 * @param permission Permission name.
		 * @param grantResult Grant result.
		 * @return True, if specified Permission from Request was granted specified GrantResult.
		 */
		public boolean check(String permission, int grantResult) {
			boolean granted = false;
			// Only the first matching name counts, and only up to the shorter array; a missing
			// permission gives false.
			for (int i = 0; i < Math.min(mPermissions.length, mGrantResults.length); i++) {
				if (mPermissions[i].equals(permission)) {
					granted = mGrantResults[i] == grantResult;
					break;
				}
			}
			return granted;
		}

		/**
		 * Have user granted permission now ?
		 * @param permission Permission name.
		 * @return True, if specified Permission from Request was granted.
		 */
		public boolean grantedNow(String permission) {
			// True only for a real grant from the system dialog.
			return check(permission, PERMISSION_GRANTED);
		}

		/**
		 * Was this permission granted already ?
		 * @param permission Permission name.
		 * @return True, if specified Permission from Request was granted.
		 */
		public boolean wasGranted(String permission) {
			// True only for the synthetic callback of an already granted permission.
			return check(permission, PERMISSION_WAS_GRANTED);
		}
	}
}
