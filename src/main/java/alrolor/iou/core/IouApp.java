package alrolor.iou.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import org.solovyev.android.checkout.Billing;

import alrolor.iou.core.data.DBAdapter;
import alrolor.iou.core.data.Settings;

/**
 * The application. Holds the one cached Settings, the one opened DBAdapter and the one Billing,
 * names the app's packages and intents, and locks the app when its last screen stops.
 */
public class IouApp extends Application {

    public static final String BROADCAST_DATA_CHANGED = "alrolor.iou.core.DATA_CHANGED";

    /**
     * SKU ids of the pro in-app product at the normal and at the discounted price.
     */
    public static final String proContentId = "iou_pro";
    public static final String proDiscContentId = "iou_pro_discount";
    public static String devPayload;

    private static IouApp instance;
    private static Context context;
    private static Settings settings;
    private static DBAdapter dbAdapter;

    private Billing billing;
    private int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        context = getApplicationContext();
        // A new process starts with nothing cached.
        settings = null;
        dbAdapter = null;
    }

    public static IouApp getInstance() {
        return instance;
    }

    public static Context getContext() {
        return context;
    }

    public static synchronized Settings getSettings() {
        if (settings == null)
            settings = new Settings();
        return settings;
    }

    /**
     * Replaces the cached Settings, so values written to the preferences elsewhere are seen.
     */
    public static synchronized void reloadSettings() {
        settings = new Settings();
    }

    public static synchronized DBAdapter getDBAdapter() {
        if (dbAdapter == null)
            dbAdapter = new DBAdapter(context).open();
        return dbAdapter;
    }

    /**
     * Prefix of the app's intent extra keys.
     */
    public static String ns() {
        return "alrolor.iou.core";
    }

    /**
     * The application package name.
     */
    public static String nsMain() {
        return context.getPackageName();
    }

    /**
     * A simple name is a screen in alrolor.iou.core.activities; a dotted name is used as given.
     */
    public static void setIntentClass(Intent intent, String className) {
        if (!className.contains("."))
            className = "alrolor.iou.core.activities." + className;
        intent.setClassName(context, className);
    }

    public static boolean pro() {
        return PackageCheck.ProPackage || getSettings().ForcePro || getSettings().Pro;
    }

    /**
     * Stores the purchase state and returns whether it changed.
     */
    public boolean changeProIfNeeded(boolean pro) {
        if (getSettings().Pro == pro)
            return false;
        getSettings().setPro(pro);
        return true;
    }

    public Billing getBilling() {
        if (billing == null) {
            billing = new Billing(this, new Billing.DefaultConfiguration() {
                @Override
                public String getPublicKey() {
                    // The Play licence key is not in the tree. Checkout refuses an empty key, so
                    // this placeholder stands in: it is no key, and no purchase verifies with it.
                    return "none";
                }
            });
        }
        return billing;
    }

    /**
     * Sent through LocalBroadcastManager, where DataChangeBroadcastReceiver listens. Safe to call
     * from any thread.
     */
    public void sendBroadcastDataChanged() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_DATA_CHANGED));
    }

    public void activityStart() {
        startedActivities++;
    }

    /**
     * When the last started screen stops, the app locks if AutoLock is on and a password is set.
     */
    public void activityStop() {
        startedActivities--;
        if (startedActivities <= 0) {
            startedActivities = 0;
            Settings s = getSettings();
            if (s.AutoLock && !TextUtils.isEmpty(s.Password))
                s.setIsLocked(true);
        }
    }

    /**
     * Base address of the sync service, without a trailing slash. It comes from the system
     * property iou.urlBase, so a run can point it at another server. The flag is not used.
     */
    public static String urlBase(boolean secure) {
        return System.getProperty("iou.urlBase", "http://app.example");
    }

    public static int apiVersion() {
        return 3;
    }

    public static String appToken() {
        return nsMain();
    }

    public static String appVersion() {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The versionCode of the running package.
     */
    public static int installedVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static int themeForDatepicker() {
        return android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
    }

    public static int intentFlagActivityNewDocument() {
        return Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
    }

    public static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        else
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
    }

    /**
     * The longer side of the screen in pixels.
     */
    public static int preferredFullImageSize() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return Math.max(dm.widthPixels, dm.heightPixels);
    }

    public static void openFeedbackMailer(Activity activity) {
        startExternal(activity, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@app.example")));
    }

    public static void openTwitter(Activity activity) {
        startExternal(activity, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://twitter.com/intent/tweet?url=" + Uri.encode("http://app.example/"))));
    }

    public static void openFacebook(Activity activity) {
        startExternal(activity, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode("http://app.example/"))));
    }

    public static void openPlayStoreForRating(Activity activity) {
        startExternal(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + nsMain())));
    }

    /**
     * Opens the intent as a separate task. With no app to handle it, a toast is shown instead.
     */
    private static void startExternal(Activity activity, Intent intent) {
        intent.addFlags(intentFlagActivityNewDocument());
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity, R.string.toast_error, Toast.LENGTH_SHORT).show();
        }
    }
}
