/*
 * Robolectric tests for the settings screen in lite and full mode, the message template editor,
 * and the About and licence screens. Static helpers do the user's steps: openSettings goes through
 * Main's menu and builds the Preferences screen from the intent Main started, started checks and
 * returns the next started intent, choose clicks a list entry in a preference's dialog, and
 * dialogText reads the showing dialog's text. Because clicks post their work, helpers and tests
 * call idle to run the main looper before checking results. Settings are read back through
 * IouApp.getSettings, with reloadSettings where stored values must be reread.
 */
package alrolor.iou.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.CheckBoxPreference;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import alrolor.iou.core.activities.About;
import alrolor.iou.core.activities.IouFull;
import alrolor.iou.core.activities.License;
import alrolor.iou.core.activities.Main;
import alrolor.iou.core.activities.MessageTemplate;
import alrolor.iou.core.activities.Preferences;
import alrolor.iou.core.data.Item;
import alrolor.iou.core.data.Notification;
import alrolor.iou.core.fragments.FragPreferences;

/**
 * Settings (lite and full), message templates, About and the licences.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    static void idle() {
        // Runs every task waiting on the main looper, such as dialog creation after a click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens Settings from Main's menu, as the user does. */
    static FragPreferences openSettings() {
        // Builds Preferences from the intent Main really started, so the test fails if the menu
        // stops opening it; the fragment is looked up in preferences_content.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.main_menu_settings);
        Preferences p = Robolectric.buildActivity(Preferences.class, started(main, Preferences.class)).setup().get();
        return (FragPreferences) p.getSupportFragmentManager().findFragmentById(R.id.preferences_content);
    }

    static Intent started(Activity from, Class<? extends Activity> screen) {
        // Takes the next intent the activity started and fails unless it targets the expected
        // class.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Picks an entry in a list preference's dialog. */
    static void choose(FragPreferences f, String key, int index) {
        f.findPreference(key).performClick();
        idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // performItemClick gets the entry's view, its position and an id equal to the position, as
        // a real tap would.
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        idle();
    }

    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when the latest dialog is no longer showing; otherwise reads its
        // dialog_text view.
        return d.isShowing() ? ((TextView) d.findViewById(R.id.dialog_text)).getText().toString() : null;
    }

    @Test
    public void liteSettingsOfferProAndKeepProOnlyValues() {
        FragPreferences f = openSettings();
        Activity p = f.getActivity();
        // The lite build shows an entry that opens the full-version screen.
        f.findPreference("prefIouFull").performClick();
        started(p, IouFull.class);

        String proOnly = p.getString(R.string.dlg_ioupro2);
        // Each of the four pro-only entries must show the pro dialog and start nothing.
        for (String key : new String[] {"prefDue", "prefEmailTemplateClicker", "prefSmsTemplateClicker", "prefPassword"}) {
            f.findPreference(key).performClick();
            idle();
            assertEquals(key, proOnly, dialogText());
            assertNull(key, shadowOf(p).getNextStartedActivity());
            // The password dialog stays open; its positive button is pressed below.
            if (!key.equals("prefPassword"))
                ShadowDialog.getLatestDialog().dismiss();
        }
        // Tapping the due checkbox in lite leaves it unchecked and Notifs stays off.
        assertFalse(((CheckBoxPreference) f.findPreference("prefDue")).isChecked());
        assertFalse(IouApp.getSettings().Notifs);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        started(p, IouFull.class);
        // Without a password the fingerprint option can't be chosen.
        assertFalse(f.findPreference("prefUseFingerprint").isEnabled());
    }

    @Test
    public void fullSettingsRebuildRemindersOrdersAndOpenTheirScreens() {
        IouApp.getInstance().changeProIfNeeded(true);
        // Signing in enables auto sync below; the debt due in ten days gives the reminder rebuild
        // a row to work on.
        IouApp.getSettings().setWebAuth("ann@example.com", "token");
        Item debt = new Item();
        debt.contactname = "Ann";
        debt.duedate = System.currentTimeMillis() + 10 * PurchaseTest.DAY;
        IouApp.getDBAdapter().insertItem(debt);

        FragPreferences f = openSettings();
        Activity p = f.getActivity();
        // In pro the full-version entry is gone.
        assertNull(f.findPreference("prefIouFull"));

        // Due reminders on, then three days in advance: the reminders are rebuilt with the extra one.
        f.findPreference("prefDue").performClick();
        assertTrue(((CheckBoxPreference) f.findPreference("prefDue")).isChecked());
        // One row, the daily due reminder, for the one debt.
        assertEquals(1, IouApp.getDBAdapter().readNotifications().length);
        choose(f, "prefDueAdvance", 3);
        Notification[] n = IouApp.getDBAdapter().readNotifications();
        assertEquals(2, n.length);
        // Types 0 and 1 sum to 1: the advance reminder plus the daily one.
        assertEquals(1, n[0].type + n[1].type);
        // Index 0 means no advance, so the rebuild drops back to a single row.
        choose(f, "prefDueAdvance", 0);
        assertEquals(1, IouApp.getDBAdapter().readNotifications().length);

        // The orders show their names and make Main reload its tabs on its next resume.
        choose(f, "prefOrderDebtsType4", 2);
        assertEquals("Due date, earliest first", f.findPreference("prefOrderDebtsType4").getSummary());
        choose(f, "prefOrderPaymentsType4", 1);
        assertEquals("Oldest first", f.findPreference("prefOrderPaymentsType4").getSummary());
        // A changed order sets the shared reloadTabs flag, and creating Main clears it.
        assertTrue(SyncRoot.instance().reloadTabs);
        Robolectric.buildActivity(Main.class).setup();
        assertFalse(SyncRoot.instance().reloadTabs);
        // Rereads stored values so the checks see what the screen wrote.
        IouApp.reloadSettings();
        assertEquals(2, IouApp.getSettings().OrderDebtsType4);
        // Payment order index 1 is stored as ascending.
        assertTrue(IouApp.getSettings().OrderPaymentsAsc);

        // Auto sync, signed in: switching it off stores both flags.
        assertTrue(f.findPreference("prefAutoSync").isEnabled());
        // Switching it off clears both AutoSync and NeedSync.
        f.findPreference("prefAutoSync").performClick();
        IouApp.reloadSettings();
        assertFalse(IouApp.getSettings().AutoSync);
        assertFalse(IouApp.getSettings().NeedSync);

        // Feedback, About and the publisher's other apps each start an activity; the mail and
        // store entries are checked by their data strings.
        f.findPreference("prefEmail").performClick();
        assertEquals("mailto:feedback@app.example", shadowOf(p).getNextStartedActivity().getDataString());
        f.findPreference("prefAbout").performClick();
        started(p, About.class);
        f.findPreference("prefApps").performClick();
        assertEquals("market://search?q=pub:Example Publisher", shadowOf(p).getNextStartedActivity().getDataString());
    }

    @Test
    public void messageTemplatesStoreNonEmptyTextOnly() {
        IouApp.getInstance().changeProIfNeeded(true);
        FragPreferences f = openSettings();
        // The SMS editor opens through the intent the entry started and shows the default SMS
        // text.
        f.findPreference("prefSmsTemplateClicker").performClick();
        Intent sms = started(f.getActivity(), MessageTemplate.class);
        MessageTemplate t = Robolectric.buildActivity(MessageTemplate.class, sms).setup().get();
        EditText text = t.findViewById(R.id.messagetemplate_txt_template);
        assertEquals(t.getString(R.string.other_smstext), text.getText().toString());
        text.setText("Pay me, !n!");
        // Saving non-empty text shows a toast, stores the text and closes the editor.
        shadowOf(t).clickMenuItem(R.id.template_save);
        assertEquals(t.getString(R.string.toast_templatesaved), ShadowToast.getTextOfLatestToast());
        assertTrue(t.isFinishing());
        assertEquals("Pay me, !n!", IouApp.getSettings().SmsTemplate);

        // Shown again next time; "default" restores the text and Back stores it.
        t = Robolectric.buildActivity(MessageTemplate.class, sms).setup().get();
        text = t.findViewById(R.id.messagetemplate_txt_template);
        assertEquals("Pay me, !n!", text.getText().toString());
        // Restores the default text in the field; the Back key then stores it.
        t.findViewById(R.id.messagetemplate_btn_default).performClick();
        t.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(t.getString(R.string.other_smstext), IouApp.getSettings().SmsTemplate);

        // The e-mail template: an empty text is not stored, and nothing is said.
        f.findPreference("prefEmailTemplateClicker").performClick();
        t = Robolectric.buildActivity(MessageTemplate.class, started(f.getActivity(), MessageTemplate.class)).setup().get();
        text = t.findViewById(R.id.messagetemplate_txt_template);
        assertEquals(t.getString(R.string.other_emailbody), text.getText().toString());
        text.setText("");
        // Reset first, so a null afterwards means this save showed no toast.
        ShadowToast.reset();
        shadowOf(t).clickMenuItem(R.id.template_save);
        assertNull(ShadowToast.getTextOfLatestToast());
        // The setting reads "" afterwards.
        assertEquals("", IouApp.getSettings().EmailTemplate);
    }

    @Test
    public void aboutStartsItsLinksAndShowsTheLicences() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.main_menu_feedback);
        About a = Robolectric.buildActivity(About.class, started(main, About.class)).setup().get();
        // The status line reports a free build that is still locked.
        assertEquals("free apk, locked", ((TextView) a.findViewById(R.id.about_txt_status)).getText().toString());

        // A share within 24 hours of the offer counts for the discount.
        IouApp.getSettings().setShareDiscount(System.currentTimeMillis(), 0, false);
        int[] buttons = {R.id.about_btn_rate, R.id.about_btn_apps, R.id.about_btn_email, R.id.about_btn_twitter, R.id.about_btn_facebook};
        String[] targets = {"market://details?id=", "market://search?q=", "mailto:", "https://twitter.com/", "https://www.facebook.com/"};
        // Each button must start an activity whose data begins with its expected prefix.
        for (int i = 0; i < buttons.length; i++) {
            a.findViewById(buttons[i]).performClick();
            String uri = shadowOf(a).getNextStartedActivity().getDataString();
            assertTrue(uri, uri.startsWith(targets[i]));
        }
        // At least one of the clicks counted as a share for the discount.
        assertTrue(IouApp.getSettings().SharedForDiscount > 0);

        int[] links = {R.id.about_txt_license_1, R.id.about_txt_license_2, R.id.about_txt_license_3};
        String[] heads = {"Picasso", "Checkout", "Android Support Preference V7 Fix"};
        for (int i = 0; i < links.length; i++) {
            // Each licence link opens License titled with the library's name, whose text begins
            // with that name and includes the Apache License.
            a.findViewById(links[i]).performClick();
            License l = Robolectric.buildActivity(License.class, started(a, License.class)).setup().get();
            assertEquals(heads[i], l.getTitle().toString());
            assertTrue(((TextView) l.findViewById(R.id.license_txt_2)).getText().toString().startsWith(heads[i]));
            assertTrue(((TextView) l.findViewById(R.id.license_txt_3)).getText().toString().contains("Apache License"));
        }

        IouApp.getInstance().changeProIfNeeded(true);
        a = Robolectric.buildActivity(About.class).setup().get();
        // After switching to pro, a new About shows the same free build as unlocked.
        assertEquals("free apk, unlocked", ((TextView) a.findViewById(R.id.about_txt_status)).getText().toString());
    }
}
