/*
 * Robolectric tests that drive the password lock through real activity lifecycles: settings start
 * the Password activity to set a password, Main's menu locks at once, stopping the last started
 * screen locks, and the fingerprint option arms a scan dialog whose result the lock screen also
 * accepts. All state lives in the app-wide settings reached through IouApp. Each test therefore
 * first sets pro status, a password or a preference, then reads Password, IsLocked or
 * UseFingerprint back after each step. The helpers build a Password activity from a captured
 * intent and type into it, so one started intent can be replayed with several passwords.
 */
package alrolor.iou.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;

import alrolor.iou.core.activities.Main;
import alrolor.iou.core.activities.Password;
import alrolor.iou.core.activities.Preferences;
import alrolor.iou.core.fragments.FragPreferences;

/**
 * The password lock: setting and removing the password, lock now, lock with the screen, the lock
 * screen, and the fingerprint.
 */
@RunWith(RobolectricTestRunner.class)
public class LockTest {

    /**
     * Builds a fresh Password activity from the given intent and runs setup so its views exist,
     * then types the text and presses OK; callers read isFinishing to tell an accepted password
     * (finishing) from a rejected one (still open).
     */
    static Password enter(Intent intent, String pwd) {
        Password p = Robolectric.buildActivity(Password.class, intent).setup().get();
        ((EditText) p.findViewById(R.id.password_txt)).setText(pwd);
        p.findViewById(R.id.password_btn_ok).performClick();
        return p;
    }

    /**
     * Fetches the intent the given activity started for Password, so the lock screen is built from
     * exactly what the app launched.
     */
    static Intent lockScreenOpened(android.app.Activity a) {
        return SettingsTest.started(a, Password.class);
    }

    /**
     * Grants the fingerprint permission to the application and makes the shadow fingerprint
     * manager report hardware with one enrolled fingerprint; the fingerprint test sees the option
     * disabled before this call and enabled after it.
     */
    static ShadowFingerprintManager sensor() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager s = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.FINGERPRINT_SERVICE));
        s.setIsHardwareDetected(true);
        s.setDefaultFingerprints(1);
        return s;
    }

    @Test
    public void setAndRemoveThePasswordInSettings() {
        IouApp.getInstance().changeProIfNeeded(true);
        FragPreferences f = SettingsTest.openSettings();
        Preference pwd = f.findPreference("prefPassword");
        pwd.performClick();
        Intent setting = SettingsTest.started(f.getActivity(), Password.class);
        assertTrue(setting.getBooleanExtra(IouApp.ns() + ".SettingPassword", false));
        // An empty password is rejected: the activity stays open and the stored password stays
        // empty, and only then is 1234 accepted and stored.
        assertFalse(enter(setting, "").isFinishing());
        assertEquals("", IouApp.getSettings().Password);
        assertTrue(enter(setting, "1234").isFinishing());
        assertEquals("1234", IouApp.getSettings().Password);

        // onResume is called by hand so the fragment rereads the stored password and retitles the
        // preference; the second click then removes the password and clears IsLocked without
        // starting Password again.
        f.onResume();
        assertEquals(f.getString(R.string.passcode_remove), pwd.getTitle());
        pwd.performClick();
        assertEquals("", IouApp.getSettings().Password);
        assertFalse(IouApp.getSettings().IsLocked);
        assertEquals(f.getString(R.string.pwd_setpassword), pwd.getTitle());
        assertNull(shadowOf(f.getActivity()).getNextStartedActivity());
    }

    @Test
    public void lockNowFromMainAndUnlockOnTheRightPasswordOnly() {
        IouApp.getInstance().changeProIfNeeded(true);
        // Lock with the screen is switched off and the settings reloaded, so within this test
        // IsLocked changes only through the menu item and the lock screen.
        PreferenceManager.getDefaultSharedPreferences(IouApp.getContext()).edit().putBoolean("prefLockWithScreen", false).commit();
        IouApp.reloadSettings();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // With no password set, the lock item only shows a toast and Main stays open.
        shadowOf(main).clickMenuItem(R.id.main_menu_lock);
        assertEquals(main.getString(R.string.toast_pwdnotset), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        IouApp.getSettings().setPassword("1234");
        // Main is rebuilt after the password is set, and the main looper is idled so the toolbar
        // menu exists before checking that it holds the lock item.
        main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.main_menu_lock));
        shadowOf(main).clickMenuItem(R.id.main_menu_lock);
        assertEquals(main.getString(R.string.toast_locked), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        assertTrue(IouApp.getSettings().IsLocked);

        // The next start opens the lock screen; a wrong password leaves it locked.
        main = Robolectric.buildActivity(Main.class).setup().get();
        Intent lock = lockScreenOpened(main);
        // The same lock intent is reused: a wrong password keeps the screen open, Back does not
        // unlock, and a second activity from that intent with the right password finishes and
        // clears IsLocked.
        Password p = enter(lock, "4321");
        assertEquals(main.getString(R.string.toast_wrongpassword), ShadowToast.getTextOfLatestToast());
        assertFalse(p.isFinishing());
        assertTrue(IouApp.getSettings().IsLocked);
        p.onBackPressed();
        assertTrue(IouApp.getSettings().IsLocked);
        assertTrue(enter(lock, "1234").isFinishing());
        assertFalse(IouApp.getSettings().IsLocked);
    }

    @Test
    public void lockWithScreenWhenTheLastScreenStops() {
        IouApp.getSettings().setPassword("1234");
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        // A rotation stops and starts the screen without counting it.
        Configuration landscape = new Configuration(main.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        main.configurationChange(landscape);
        assertFalse(IouApp.getSettings().IsLocked);
        // Another screen opens over Main: Main stops, one screen is still started.
        ActivityController<Preferences> prefs = Robolectric.buildActivity(Preferences.class).setup();
        main.pause().stop();
        assertFalse(IouApp.getSettings().IsLocked);
        // Stopping Preferences, the last started screen, is the step that sets IsLocked; stopping
        // Main before it did not.
        prefs.pause().stop();
        assertTrue(IouApp.getSettings().IsLocked);

        // Every screen's resume then opens the lock screen.
        prefs.restart().resume();
        // Only the first screen to resume has to pass the lock screen; once it is unlocked, Main's
        // resume starts nothing.
        assertTrue(enter(lockScreenOpened(prefs.get()), "1234").isFinishing());
        main.restart().resume();
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void fingerprintIsSetAfterASuccessAndUnlocks() {
        IouApp.getInstance().changeProIfNeeded(true);
        IouApp.getSettings().setPassword("1234");
        FragPreferences f = SettingsTest.openSettings();
        CheckBoxPreference fp = (CheckBoxPreference) f.findPreference("prefUseFingerprint");
        // Before the sensor is set up, the fingerprint option shows the not-available summary and
        // is disabled.
        assertEquals(f.getString(R.string.notavailable), fp.getSummary());
        assertFalse(fp.isEnabled());

        ShadowFingerprintManager sensor = sensor();
        f.onResume();
        assertTrue(fp.isEnabled());
        // Closed with Back, the scan dialog stops listening: a later touch sets nothing.
        fp.performClick();
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // With the dialog cancelled, the shadow may throw IllegalStateException because no
        // authentication is pending; either way the option must stay unchecked.
        try {
            sensor.authenticationSucceeds();
        } catch (IllegalStateException nobodyListens) { }
        // Idling the looper for one second lets delayed main-thread work run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(fp.isChecked());

        fp.performClick();
        Dialog scan = ShadowDialog.getLatestDialog();
        assertTrue(scan.isShowing());
        // A failed scan leaves the option unchecked; a success then checks it, closes the dialog
        // and, after a reload, is found stored as UseFingerprint.
        sensor.authenticationFails();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(fp.isChecked());
        sensor.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(fp.isChecked());
        assertFalse(scan.isShowing());
        IouApp.reloadSettings();
        assertTrue(IouApp.getSettings().UseFingerprint);

        // The lock screen takes a fingerprint.
        IouApp.getSettings().setIsLocked(true);
        Password p = Robolectric.buildActivity(Password.class).setup().get();
        assertTrue(p.findViewById(R.id.password_img_fingerprint).isShown());
        sensor.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(p.isFinishing());
        assertFalse(IouApp.getSettings().IsLocked);
    }
}
