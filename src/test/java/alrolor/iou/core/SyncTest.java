/*
 * Drives the app's screens under Robolectric against a local iouserver.Server that is started
 * before each test and stopped after it, covering sign-up and sign-in, manual and automatic sync,
 * sharing debts, overdue e-mail switches, e-mail reminders, web messages and sign-in from
 * settings. A test usually makes an account through SyncController or the SignIn screen, adds
 * local debts with debt(), then clicks views, menu items or dialog buttons. The helpers until(),
 * toast() and press() let the app's background sync threads finish while the main looper keeps
 * running. The app reaches the server through the iou.urlBase system property that startServer
 * sets.
 */
package alrolor.iou.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.preference.Preference;
import android.widget.Button;
import android.widget.TextView;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import alrolor.iou.core.activities.EmailReminders;
import alrolor.iou.core.activities.Main;
import alrolor.iou.core.activities.PersonItems;
import alrolor.iou.core.activities.Preferences;
import alrolor.iou.core.activities.SendInvite;
import alrolor.iou.core.activities.SignIn;
import alrolor.iou.core.activities.ViewImage;
import alrolor.iou.core.activities.ViewItem;
import alrolor.iou.core.business.SyncController;
import alrolor.iou.core.data.CachedContact;
import alrolor.iou.core.fragments.FragPreferences;
import alrolor.iou.core.data.HttpPoster;
import alrolor.iou.core.data.Item;
import iouserver.Server;

/**
 * The sync jobs, each run against the server replacement started on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * Prefix of the intent extra keys the activities read, as in NS + ".CntName" or NS +
     * ".ItemId".
     */
    private static final String NS = "alrolor.iou.core";
    /**
     * One day in milliseconds (24 * 3600 * 1000 = 86,400,000); the long suffix keeps the product
     * from overflowing int. The .AUTOSYNC alarm is expected at LastSync plus this.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * Replaced by each call to startServer, including the second start in
     * webMessageShownAndOpensMainWithDialog, so stopServer stops whichever server is current.
     */
    private Server server;

    @Before
    public void startServer() throws Exception {
        // No message file, so these servers serve no web messages.
        startServer(null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void signUpAndSignIn() {
        SignIn s = Robolectric.buildActivity(SignIn.class).setup().get();
        // The bottom sign-up button is pressed before any attempt that uses signin_btn_signup.
        s.findViewById(R.id.signin_btn_bottom_signup).performClick();
        assertEquals(s.getString(R.string.toast_signup_email_invalid), auth(s, R.id.signin_btn_signup, "ann", "secret1"));
        assertEquals(s.getString(R.string.toast_signup_pwd_short), auth(s, R.id.signin_btn_signup, "ann@x.org", "abc"));
        assertEquals(s.getString(R.string.toast_sync_success), auth(s, R.id.signin_btn_signup, "ann@x.org", "secret1"));
        assertEquals(s.getString(R.string.toast_signup_email_used), auth(s, R.id.signin_btn_signup, "Ann@x.org", "other12"));

        // A second SignIn started with finishToMain, which is expected to start Main once sign-in
        // succeeds.
        s = Robolectric.buildActivity(SignIn.class, new Intent().putExtra("finishToMain", true)).setup().get();
        assertEquals(s.getString(R.string.toast_not_authorized), auth(s, R.id.signin_btn_signin, "ann@x.org", "wrong12"));
        assertEquals(s.getString(R.string.toast_sync_success), auth(s, R.id.signin_btn_signin, "ann@x.org", "secret1"));
        assertEquals("ann@x.org", IouApp.getSettings().WebAuthEmail);
        assertTrue(IouApp.getSettings().LastSync > 0);
        assertEquals(Main.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        Main m = Robolectric.buildActivity(Main.class).setup().get();
        // A Main opened after sign-in asks for READ_CONTACTS.
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(m).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void manualSyncFromMainMenu() {
        Main m = Robolectric.buildActivity(Main.class).setup().get();
        // With no account yet, the sync menu item shows a dialog, and its positive button starts
        // SignIn with finishToMain set.
        shadowOf(m).clickMenuItem(R.id.main_menu_sync);
        press(Dialog.BUTTON_POSITIVE);
        Intent signIn = shadowOf(m).getNextStartedActivity();
        assertEquals(SignIn.class.getName(), signIn.getComponent().getClassName());
        assertTrue(signIn.getBooleanExtra("finishToMain", false));

        // signUp returns 0 on success; every test here that needs an account relies on this.
        assertEquals(0, SyncController.signUp("ann@x.org", "secret1", "UTC", 0));
        long id = debt("Bob");
        shadowOf(m).clickMenuItem(R.id.main_menu_sync);
        // The sync shows a ProgressDialog. Once it closes, the local debt carries a server uid and
        // LastSync is set.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        until(() -> !progress.isShowing());
        assertFalse(IouApp.getDBAdapter().getItem(id).uid.isEmpty());
        assertTrue(IouApp.getSettings().LastSync > 0);

        // A stale token makes the sync start SignIn and clear the stored token instead of syncing.
        IouApp.getSettings().setWebAuth("ann@x.org", "stale");
        shadowOf(m).clickMenuItem(R.id.main_menu_sync);
        until(() -> shadowOf(m).peekNextStartedActivity() != null);
        assertEquals(SignIn.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", IouApp.getSettings().WebAuthToken);

        // With the server stopped, the sync ends with the toast "No connection".
        server.stop();
        assertEquals("No connection", toast(() -> shadowOf(m).clickMenuItem(R.id.main_menu_sync)));
    }

    @Test
    public void automaticSyncOnResumeByAlarmAndAfterBoot() throws Exception {
        assertEquals(0, SyncController.signUp("ann@x.org", "secret1", "UTC", 0));
        long first = debt("Bob");
        // NeedSync marks a sync as due, so that opening Main starts it.
        IouApp.getSettings().setNeedSync(true);
        Robolectric.buildActivity(Main.class).setup();
        // Main's resume (or its first list load) starts the due sync a second later.
        until(() -> {
            // The looper is idled in half-second steps so that the delayed start is reached; the
            // wait ends when the sync clears NeedSync.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return !IouApp.getSettings().NeedSync;
        });
        assertFalse(IouApp.getDBAdapter().getItem(first).uid.isEmpty());
        // The sync sets .AUTOSYNC one day after LastSync. For example, a LastSync of 1,000 gives a
        // triggerAtTime of 86,401,000.
        ScheduledAlarm alarm = alarm(".AUTOSYNC");
        assertEquals(IouApp.getSettings().LastSync + DAY, alarm.triggerAtTime);

        long second = debt("Cid");
        // Moving LastSync back a day makes a sync due when the alarm fires. The alarm run holds a
        // wake lock exactly once and releases it after the second debt gets its uid.
        IouApp.getSettings().setLastSync(IouApp.getSettings().LastSync - DAY);
        alarm.operation.send();
        until(() -> !IouApp.getDBAdapter().getItem(second).uid.isEmpty() && !ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(1, shadowOf(ShadowPowerManager.getLatestWakeLock()).getTimesHeld());
        // The alarm is set again from the new LastSync.
        assertEquals(IouApp.getSettings().LastSync + DAY, alarm(".AUTOSYNC").triggerAtTime);

        // After the alarm is cancelled, a BOOT_COMPLETED broadcast must schedule it again.
        alarms().cancel(alarm.operation);
        assertNull(alarm(".AUTOSYNC"));
        IouApp.getContext().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(alarm(".AUTOSYNC"));
    }

    @Test
    public void shareDebtInvitePersonAndUnshare() throws Exception {
        // Bob's account is made directly through the server's SignUp API, and its token lets the
        // test read what a sync would hand Bob.
        String bob = post("SignUp", "{Email:'bob@x.org', Pwd1:'secret1'}").getString("Token");
        assertEquals(0, SyncController.signUp("ann@x.org", "secret1", "UTC", 0));
        long id = debt("Bob");
        ViewItem v = viewItem(id);
        v.findViewById(R.id.vi_btn_share).performClick();
        // A first sync gives the debt its uid, then SendInvite opens for it.
        until(() -> shadowOf(v).peekNextStartedActivity() != null);
        assertFalse(IouApp.getDBAdapter().getItem(id).uid.isEmpty());
        SendInvite invite = Robolectric.buildActivity(SendInvite.class, shadowOf(v).getNextStartedActivity()).setup().get();
        // Bob then receives the debt with Ann as the contact name, sharetype 3 and direction 0,
        // while Ann's copy has shareType 1 and was created with direction 1.
        assertEquals(v.getString(R.string.toast_shared), send(invite, "bob@x.org", "Ann"));
        assertEquals(1, IouApp.getDBAdapter().getItem(id).shareType);
        JSONObject got = post("Sync", "{Token:'" + bob + "', Debts:[]}").getJSONArray("Debts").getJSONObject(0);
        assertEquals("Ann", got.getString("contactname"));
        assertEquals(3, got.getInt("sharetype"));
        assertEquals(0, got.getInt("direction"));

        // Inviting a person shares all of that person's debts, those made later too.
        long cid = debt("Cid");
        PersonItems person = Robolectric.buildActivity(PersonItems.class, new Intent().putExtra(NS + ".CntName", "Cid")).setup().get();
        // Item 0 of the invite list shares all of Cid's debts. The local debt then gets shareType
        // 2, and Bob's sync lists two debts.
        shadowOf(person).clickMenuItem(R.id.person_menu_invite);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        invite = Robolectric.buildActivity(SendInvite.class, shadowOf(person).getNextStartedActivity()).setup().get();
        assertEquals(v.getString(R.string.toast_shared), send(invite, "bob@x.org", "Ann"));
        assertEquals(2, IouApp.getDBAdapter().getItem(cid).shareType);
        assertEquals(2, post("Sync", "{Token:'" + bob + "', Debts:[]}").getJSONArray("Debts").length());

        ViewItem shared = viewItem(id);
        // Pressing share on a debt already shared asks to unshare it. After the positive button,
        // Bob's sync lists one debt, with sharetype 4.
        shared.findViewById(R.id.vi_btn_share).performClick();
        assertEquals(v.getString(R.string.toast_unshared), toast(() -> press(Dialog.BUTTON_POSITIVE)));
        JSONArray left = post("Sync", "{Token:'" + bob + "', Debts:[]}").getJSONArray("Debts");
        assertEquals(1, left.length());
        assertEquals(4, left.getJSONObject(0).getInt("sharetype"));

        // A debt not synced yet is synced first, then shared alone.
        long dan = debt("Dan");
        // SendInvite is started directly with a contact and an item id. It shares this single,
        // unsynced debt, which ends with shareType 1.
        invite = Robolectric.buildActivity(SendInvite.class, new Intent().putExtra(NS + ".CntName", "Dan")
                .putExtra(NS + ".ItemId", String.valueOf(dan))).setup().get();
        assertEquals(v.getString(R.string.toast_shared), send(invite, "bob@x.org", "Ann"));
        assertEquals(1, IouApp.getDBAdapter().getItem(dan).shareType);
    }

    @Test
    public void overdueEmailsAndEmailReminders() throws Exception {
        assertEquals(0, SyncController.signUp("ann@x.org", "secret1", "UTC", 0));
        debt("Bob");
        PersonItems person = Robolectric.buildActivity(PersonItems.class, new Intent().putExtra(NS + ".CntName", "Bob")).setup().get();
        // Item 4 of the invite list opens SendInvite for overdue e-mails, and its send button then
        // reads Enable.
        shadowOf(person).clickMenuItem(R.id.person_menu_invite);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 4, 4);
        SendInvite invite = Robolectric.buildActivity(SendInvite.class, shadowOf(person).getNextStartedActivity()).setup().get();
        assertEquals(invite.getString(R.string.btn_enable), ((Button) invite.findViewById(R.id.invite_btn_send)).getText().toString());
        ((EditText) invite.findViewById(R.id.invite_email)).setText("bob@mail.org");
        ((EditText) invite.findViewById(R.id.invite_name)).setText("Ann");
        invite.findViewById(R.id.invite_btn_send).performClick();
        until(invite::isFinishing);
        assertEquals("bob@mail.org", SyncRoot.getEmailFor("Bob"));
        // The server keeps the switch: a sync brings the contact back into the list.
        CachedContact.removeOverdueEmailsContact("Bob");
        assertEquals(0, SyncController.sync());
        assertTrue(CachedContact.isContactInList(CachedContact.getOverdueEmailsContacts(), "Bob"));

        // Choosing item 4 again while Bob is in the list takes him out, and the following sync
        // does not bring him back.
        shadowOf(person).clickMenuItem(R.id.person_menu_invite);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 4, 4);
        until(() -> !CachedContact.isContactInList(CachedContact.getOverdueEmailsContacts(), "Bob"));
        assertEquals(0, SyncController.sync());
        assertFalse(CachedContact.isContactInList(CachedContact.getOverdueEmailsContacts(), "Bob"));

        // E-mail reminders: a stale token goes to SignIn first, and its result retries.
        String token = IouApp.getSettings().WebAuthToken;
        // With a stale token, the reminders button starts SignIn with tokenToResult set.
        IouApp.getSettings().setWebAuth("ann@x.org", "stale");
        EmailReminders reminders = Robolectric.buildActivity(EmailReminders.class).setup().get();
        ((EditText) reminders.findViewById(R.id.emails_name)).setText("Ann");
        // Cleared so that the intent read below is the one this click starts.
        shadowOf(reminders).clearNextStartedActivities();
        reminders.findViewById(R.id.emails_btn).performClick();
        until(() -> shadowOf(reminders).peekNextStartedActivity() != null);
        Intent signIn = shadowOf(reminders).getNextStartedActivity();
        assertTrue(signIn.getBooleanExtra("tokenToResult", false));
        // The good token is put back before the result arrives, so the retry succeeds and turns
        // EmailReminders on.
        IouApp.getSettings().setWebAuth("ann@x.org", token);
        shadowOf(reminders).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        until(() -> IouApp.getSettings().EmailReminders);
        assertEquals(reminders.getString(R.string.btn_disable), ((Button) reminders.findViewById(R.id.emails_btn)).getText().toString());
        // The example button opens ViewImage with the drawable id as an extra.
        reminders.findViewById(R.id.emails_btn_example).performClick();
        Intent example = shadowOf(reminders).getNextStartedActivity();
        assertEquals(ViewImage.class.getName(), example.getComponent().getClassName());
        assertEquals(R.drawable.emailexample, example.getIntExtra(NS + ".ResId", 0));
    }

    @Test
    public void webMessageShownAndOpensMainWithDialog() throws Exception {
        // The server is restarted with a message file of backquote-separated lines, where the
        // second line carries a link.
        server.stop();
        File messages = File.createTempFile("messages", ".txt");
        messages.deleteOnExit();
        Files.write(messages.toPath(), "Old`0`First\nNews`1`Read more`http://app.example/news\n".getBytes("UTF-8"));
        startServer(messages.getPath());
        // A zero time makes the message fetch due, which overrides the value startServer stored.
        IouApp.getSettings().setWebMessage(0);
        Robolectric.buildActivity(Main.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        until(() -> IouApp.getSettings().LastWebMessage == 21);

        // Firing .ALARM posts a notification titled News. Its content intent opens Main with a
        // dialog that shows "Read more", and the dialog's positive button starts a view of the
        // link.
        alarm(".ALARM").operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) IouApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("News", n.extras.getString(Notification.EXTRA_TITLE));
        Main main = Robolectric.buildActivity(Main.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Read more", ((TextView) dialog.findViewById(R.id.dialog_text)).getText().toString());
        press(Dialog.BUTTON_POSITIVE);
        assertEquals("http://app.example/news", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void signInAndDisconnectFromSettings() throws Exception {
        assertEquals(0, SyncController.signUp("ann@x.org", "secret1", "UTC", 0));
        // Clearing the web auth leaves an existing account for the settings screen to sign in to.
        IouApp.getSettings().setWebAuth("", "");
        Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
        FragPreferences frag = (FragPreferences) prefs.getSupportFragmentManager().findFragmentById(R.id.preferences_content);
        Preference sync = frag.findPreference("prefSync");
        // With no account stored, prefSync starts SignIn for a result.
        sync.performClick();
        Intent signInIntent = shadowOf(prefs).getNextStartedActivityForResult().intent;
        SignIn signIn = Robolectric.buildActivity(SignIn.class, signInIntent).setup().get();
        assertEquals(signIn.getString(R.string.toast_sync_success), auth(signIn, R.id.signin_btn_signin, "ann@x.org", "secret1"));
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        // Cleared again, so the e-mail seen afterwards must come from the preferences screen
        // handling SignIn's result, which also starts a sync.
        IouApp.getSettings().setWebAuth("", "");
        shadowOf(prefs).receiveResult(signInIntent, Activity.RESULT_OK, shadowOf(signIn).getResultIntent());
        assertEquals("ann@x.org", IouApp.getSettings().WebAuthEmail);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        until(() -> !progress.isShowing());
        assertTrue(sync.getSummary().toString().startsWith("ann@x.org"));

        // While signed in, prefSync asks to disconnect. Yes clears the e-mail, resets LastSync to
        // 0 and restores the default summary.
        sync.performClick();
        press(Dialog.BUTTON_POSITIVE);
        assertEquals("", IouApp.getSettings().WebAuthEmail);
        assertEquals(0, IouApp.getSettings().LastSync);
        assertEquals(prefs.getString(R.string.other_syncsummary), sync.getSummary().toString());
    }

    private void startServer(String messages) throws Exception {
        // Port 0 is passed and the actual port is read back with getPort.
        server = new Server(0, messages);
        server.start();
        System.setProperty("iou.urlBase", "http://127.0.0.1:" + server.getPort());
        // Cleared so that a flag left set by an earlier test is not taken as a sync in progress.
        SyncRoot.instance().isSyncing = false;
        // The weekly message fetch, a job of its own, is kept out of the others.
        IouApp.getSettings().setWebMessage(System.currentTimeMillis());
    }

    /** Posts a request to the server as SyncController shapes it, for the other account. */
    static JSONObject post(String api, String body) throws Exception {
        // The body is sent as given and the reply's Content is parsed as a JSON object.
        return new JSONObject(HttpPoster.post(IouApp.urlBase(true) + "/Api/" + api + "/", body).Content);
    }

    private static ViewItem viewItem(long id) {
        ViewItem v = Robolectric.buildActivity(ViewItem.class, new Intent().putExtra(NS + ".ItemId", String.valueOf(id))).setup().get();
        // The tests click the share button next, so this waits until the view can be found.
        until(() -> v.findViewById(R.id.vi_btn_share) != null);
        return v;
    }

    private static String send(SendInvite invite, String email, String name) {
        ((EditText) invite.findViewById(R.id.invite_email)).setText(email);
        ((EditText) invite.findViewById(R.id.invite_name)).setText(name);
        return toast(() -> invite.findViewById(R.id.invite_btn_send).performClick());
    }

    private static AlarmManager alarms() {
        return (AlarmManager) IouApp.getContext().getSystemService(Context.ALARM_SERVICE);
    }

    /** The scheduled alarm whose broadcast action ends with the suffix, or null. */
    private static ScheduledAlarm alarm(String action) {
        // Matches on the end of the action so the package prefix need not be spelled out. The
        // first match wins.
        for (ScheduledAlarm a : shadowOf(alarms()).getScheduledAlarms())
            if (shadowOf(a.operation).getSavedIntent().getAction().endsWith(action))
                return a;
        return null;
    }

    /** Types the e-mail and password on SignIn, presses the button and returns the toast it ends with. */
    private static String auth(SignIn s, int button, String email, String pwd) {
        ((EditText) s.findViewById(R.id.signin_txt_email)).setText(email);
        ((EditText) s.findViewById(R.id.signin_txt_password)).setText(pwd);
        return toast(() -> s.findViewById(button).performClick());
    }

    /** Presses a button of the dialog shown last and runs what it posts. */
    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling runs what the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static long debt(String contact) {
        Item item = new Item();
        item.contactname = contact;
        // Every debt made here has type 1, direction 1 and an amount and current amount of 10. The
        // returned row id is what getItem and the ItemId extra take.
        item.type = 1;
        item.direction = 1;
        item.amount = item.curamount = 10;
        return IouApp.getDBAdapter().insertItem(item);
    }

    /** Runs the action, then the main looper until a toast shows, and returns its text. */
    static String toast(Runnable action) {
        // The count is taken before the action so that only a new toast ends the wait.
        int shown = ShadowToast.shownToastCount();
        action.run();
        until(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Idles the main looper while the app's sync threads run, until the condition holds. */
    static void until(BooleanSupplier condition) {
        // Ten seconds from now. Once this passes, the assert fails with "timed out", so a
        // condition that never holds cannot hang the run.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round runs what background threads posted to the main looper, then sleeps 10 ms
            // to let them advance.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Rethrown unchecked so that until needs no throws clause.
                throw new RuntimeException(e);
            }
        }
    }
}
