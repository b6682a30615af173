/*
 * Robolectric tests that drive the due-reminder logic through the real database adapter, the
 * shadow alarm manager and the shadow notification manager. Debts are made either through the edit
 * screen (saveDebt) or written straight to the database (debt). Reminder rows are then built, read
 * back with reminders, and fired with fire, which delivers the next scheduled alarm and idles the
 * main looper so the receiver runs. Every expected time is a local midnight from midnight(n) plus
 * an hour offset such as NOON. Most tests first switch the app to pro with
 * changeProIfNeeded(true), since the first test shows the free build schedules nothing.
 */
package alrolor.iou.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import alrolor.iou.core.activities.EditItem;
import alrolor.iou.core.activities.Main;
import alrolor.iou.core.activities.ViewItem;
import alrolor.iou.core.business.NotificationController;
import alrolor.iou.core.data.DBAdapter;
import alrolor.iou.core.data.Item;

/**
 * Due reminders: scheduled when a debt is saved, posted by the alarm, re-armed after a reboot; the
 * start-up housekeeping on Main; and the rules for the reminder times.
 */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    /**
     * Milliseconds: DAY is 24 × 3,600,000 = 86,400,000 and NOON is 12 × 3,600,000 = 43,200,000,
     * the 12:00 reminder time added to a midnight.
     */
    private static final long DAY = 86400000L, NOON = 12 * 3600000L;
    private final Context ctx = IouApp.getContext();
    private final DBAdapter da = IouApp.getDBAdapter();
    /**
     * The shadow lets the test list, peek at and fire scheduled alarms without waiting for real
     * time.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void savingADebtWithADueDateSchedulesItsReminders() {
        // Reminders on with a one-day advance, which is where the type 0 reminder at due − DAY +
        // NOON below comes from.
        IouApp.getSettings().setNotifs(true, 1);
        long due = midnight(3);
        saveDebt("Ann", due);
        // Reminders stay off in the free build.
        assertEquals(0, da.readNotifications().length);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // Same settings, now pro: the second save must store both reminders and arm the alarm.
        IouApp.getInstance().changeProIfNeeded(true);
        long id = saveDebt("Bob", due);
        // The picked day at 00:00:00 (the picker keeps the milliseconds of the moment it opened).
        long saved = da.getItem(id).duedate;
        assertEquals(due, saved - saved % 1000);
        // Later expectations use the stored value, milliseconds included, so they match the times
        // computed from it exactly.
        due = saved;
        alrolor.iou.core.data.Notification[] n = da.readNotifications();
        assertEquals(2, n.length);
        // One-shot advance (type 0, repeat 0) at noon the day before, then the daily due reminder
        // (type 1, repeat 1) at noon on the day; for due = midnight(3) that is midnight(2)+NOON
        // and midnight(3)+NOON.
        assertEquals(id + " 0 0 " + (due - DAY + NOON), n[0].itemid + " " + n[0].type + " " + n[0].repeat + " " + n[0].nexttime);
        assertEquals(id + " 1 1 " + (due + NOON), n[1].itemid + " " + n[1].type + " " + n[1].repeat + " " + n[1].nexttime);
        // The earliest row, the advance reminder, is the one the alarm is armed for, as a
        // wall-clock wake-up alarm.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(due - DAY + NOON, alarm.getTriggerAtMs());
    }

    @Test
    public void alarmPostsDueSoonOverdueAndPaymentNotificationsAndMovesRepeatingOnesOn() {
        IouApp.getInstance().changeProIfNeeded(true);
        // One debt has only a due date two days out; the other has only a payment date three days
        // out, and debt() gives it payment period 3.
        long ann = debt("Ann", midnight(2), 0);
        long bob = debt("Bob", 0, midnight(3));
        for (long id : new long[] { ann, bob })
            NotificationController.notifsForItem(da.getItem(id), true, 1, new int[] { 12, 0 }, null);
        // Arms the alarm for the earliest stored reminder, the due debt's advance at
        // midnight(1)+NOON.
        NotificationController.reinitAlarm();

        fire();
        Notification dueSoon = posted(ann);
        assertEquals("Debt due soon|Ann owes you: $25", title(dueSoon) + "|" + text(dueSoon));
        Intent tap = shadowOf(dueSoon.contentIntent).getSavedIntent();
        assertEquals(ViewItem.class.getName(), tap.getComponent().getClassName());
        // The tap opens the item's view with its id as a string extra under the app's namespace.
        assertEquals(String.valueOf(ann), tap.getStringExtra(IouApp.ns() + ".ItemId"));
        assertEquals(1, da.getNotificationsForItem(ann).length); // the one-shot advance reminder is gone

        // Clears the first post so the checks after the next fire see fresh notifications under
        // the same ids.
        nm.cancelAll();
        // At midnight(2)+NOON two reminders come due together: the due debt's daily reminder and
        // the payment debt's one-day advance (3 − 1 = 2).
        fire();
        assertEquals("Overdue debt|Ann owes you: $25", title(posted(ann)) + "|" + text(posted(ann)));
        assertEquals("Payment due|Bob: Payment due $25", title(posted(bob)) + "|" + text(posted(bob)));
        // The daily overdue reminder moves on a day; the one-shot payment advance is deleted.
        assertEquals(midnight(3) + NOON, da.getNotificationsForItem(ann)[0].nexttime);
        // What the payment debt keeps is its daily payment reminder, type 5.
        assertEquals(5, da.getNotificationsForItem(bob)[0].type);
        assertEquals(1, da.getNotificationsForItem(bob).length);
        // Both remaining reminders sit at midnight(3)+NOON, so the re-armed alarm goes there.
        assertEquals(midnight(3) + NOON, alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void bootReArmsTheAlarm() {
        IouApp.getInstance().changeProIfNeeded(true);
        debt("Ann", midnight(2), 0);
        // Rebuilds reminders for every item with no advance at 9:30; the assertion below shows
        // this stores rows but arms no alarm.
        NotificationController.notifsForAllItems(true, 0, new int[] { 9, 30 });
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // The boot broadcast must reach the app's receiver, and idling the main looper lets it run
        // before the check.
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // Only the due-date reminder exists with a zero advance: midnight(2) + 9 × 3,600,000 +
        // 1,800,000 = midnight(2) + 34,200,000.
        assertEquals(midnight(2) + 9 * 3600000L + 1800000L, alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void mainMovesDueDatesToMidnightOnceCleansTheAppFolderOnceAndMakesTheChannel() throws Exception {
        // 17:45 five days out, so a move to midnight is visible.
        long evening = midnight(5) + 17 * 3600000L + 45 * 60000L;
        long first = debt("Ann", evening, 0);
        // The first Main start moves the stored due date back to midnight(5).
        Robolectric.buildActivity(Main.class).setup();
        assertEquals(midnight(5), da.getItem(first).duedate);
        long second = debt("Bob", evening, 0);
        // A second start leaves a debt added after the first one at its evening time, so the move
        // runs once.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals(evening, da.getItem(second).duedate);

        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel "iou_default" must exist, named with the overdue string.
        assertEquals(main.getString(R.string.notif_overdue), nm.getNotificationChannel("iou_default").getName());

        // From API 23 the app folder is cleaned when storage is first granted, for the data menu.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage must be mounted and the write permission granted before the cleanup can touch
        // the folder.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IouApp.getInstance().changeProIfNeeded(true);
        // The folder IOU on external storage: a loose file at its top, a file in its backup
        // subfolder, and one made only after the first cleanup.
        File dir = new File(Environment.getExternalStorageDirectory(), "IOU");
        File old = new File(dir, "old.tmp"), kept = new File(dir, "backup/kept.zip"), later = new File(dir, "later.tmp");
        // The && chain stops at the first failure, so a false here means a fixture file could not
        // be created.
        assertTrue(kept.getParentFile().mkdirs() && old.createNewFile() && kept.createNewFile());
        // The first open of the data menu removes the top-level file but keeps the backup
        // subfolder's content.
        shadowOf(main).clickMenuItem(R.id.main_menu_backuprestore);
        ShadowLooper.idleMainLooper();
        assertFalse(old.exists());
        assertTrue(kept.exists());
        assertTrue(later.createNewFile());
        // A second open leaves a new top-level file alone: the cleanup runs once.
        shadowOf(main).clickMenuItem(R.id.main_menu_backuprestore);
        ShadowLooper.idleMainLooper();
        assertTrue(later.exists());
    }

    /** newNextTime and addPeriodToCalendar for each repeat code, and the advance-day reminders. */
    @Test
    public void upgradeFromAnOldVersionSkipsTheRepeatReminderOfADeletedDebt() {
        // A repeat reminder (type 4, period "3") for item 999, which has no row in the items
        // table.
        alrolor.iou.core.data.Notification repeat = new alrolor.iou.core.data.Notification();
        repeat.itemid = 999;
        repeat.type = 4;
        repeat.recreatePeriod = "3";
        da.insertNotification(repeat);
        // The adapter is closed so the file can be opened directly and changed underneath it.
        da.close();
        android.database.sqlite.SQLiteDatabase old = android.database.sqlite.SQLiteDatabase.openDatabase(
                ctx.getDatabasePath("debts").getPath(), null, 0);
        // Removing the contacts cache table and setting version 19 makes the file look like an
        // older schema when the adapter opens it again.
        old.execSQL("DROP TABLE " + DBAdapter.tbl_contacts_cache);
        old.setVersion(19);
        old.close();
        // Reopening must get through the upgrade with the orphan reminder present, and the single
        // row is still there afterwards.
        da.open();
        assertEquals(1, da.readNotifications().length);
    }

    @Test
    public void reminderTimesFollowThePeriodAndAdvanceRules() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        long jan31 = f.parse("2025-01-31 10:00").getTime();
        // From 31 January 10:00, code 1 adds a day, 2 a week, 4 two weeks, 5 two months, 6 three
        // months (clamped to 30 April) and 7 six months; codes 0 and 8 give the same 28 February
        // as code 3, adding a month with the clamp to the month's end.
        String[] next = { "02-28", "02-01", "02-07", "02-28", "02-14", "03-31", "04-30", "07-31", "02-28" };
        for (int period = 0; period < next.length; period++)
            assertEquals("2025-" + next[period] + " 10:00", f.format(NotificationController.newNextTime(jan31, period, null)));

        IouApp.getInstance().changeProIfNeeded(true);
        int[] at930 = { 9, 30 };
        // t930 is 9 × 3,600,000 + 1,800,000 = 34,200,000 ms; now is taken before the past-due case
        // so its range check holds.
        long t930 = 9 * 3600000L + 1800000L, now = System.currentTimeMillis();
        Item item = new Item();
        item.id = 1;
        item.duedate = midnight(10);
        item.paymentDue = midnight(4);
        // Three days ahead: the payment advance lands on midnight(4 − 3) = midnight(1) and the due
        // advance on midnight(10 − 3) = midnight(7), each at 9:30, after the daily rows.
        NotificationController.notifsForItem(item, true, 3, at930, null);
        // Payment: type 5 daily and type 6 three days ahead; due date: type 1 daily and type 0 ahead.
        assertEquals("5:1:" + (midnight(4) + t930) + " 6:0:" + (midnight(1) + t930) + " 1:1:" + (midnight(10) + t930)
                + " 0:0:" + (midnight(7) + t930), reminders(1));

        // An advance reminder already past is dropped; a past due date reminds at the next 9:30.
        item.id = 2;
        // No payment date, so no payment reminders.
        item.paymentDue = 0;
        item.duedate = midnight(-3);
        // Five days ahead of a date three days past puts the advance at midnight(−8), already
        // gone.
        NotificationController.notifsForItem(item, true, 5, at930, null);
        alrolor.iou.core.data.Notification[] past = da.getNotificationsForItem(2);
        assertEquals(1, past.length);
        assertTrue(past[0].nexttime >= now && past[0].nexttime < now + DAY);
        // Characters from index 11 of "yyyy-MM-dd HH:mm" are the HH:mm part.
        assertEquals("09:30", f.format(past[0].nexttime).substring(11));

        // Nothing for closed debts or with reminders switched off.
        item.id = 3;
        item.duedate = midnight(10);
        // Reminders switched off: nothing stored.
        NotificationController.notifsForItem(item, false, 3, at930, null);
        item.status = 2;
        // Status 2 with reminders on: still nothing.
        NotificationController.notifsForItem(item, true, 3, at930, null);
        assertEquals("", reminders(3));
    }

    /** Opens a new debt of 25 to the person, picks the due date in the date dialog, and saves. */
    private long saveDebt(String person, long due) {
        // ItemId "0" opens the screen for a new debt; Direction true sets which way it runs.
        Intent intent = new Intent(ctx, EditItem.class).putExtra(IouApp.ns() + ".ItemId", "0")
                .putExtra(IouApp.ns() + ".Direction", true);
        EditItem edit = Robolectric.buildActivity(EditItem.class, intent).setup().get();
        ((EditText) edit.findViewById(R.id.edititem_txt_contact)).setText(person);
        ((EditText) edit.findViewById(R.id.edititem_txt_amount)).setText("25");
        // Focusing the due-date field is what opens the date dialog read back on the next line.
        edit.findViewById(R.id.edititem_txt_duedate).requestFocus();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(due);
        // Calendar months are 0-based, the same as the picker's, so they pass through unchanged.
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effect is delivered through the main looper, so it is idled before saving.
        ShadowLooper.idleMainLooper();
        shadowOf(edit).clickMenuItem(R.id.debtedit_save);
        // The screen finishes only when the save was accepted.
        assertTrue(edit.isFinishing());
        Item[] items = da.readAllItems();
        // Takes the last row read, which must be the debt just saved.
        return items[items.length - 1].id;
    }

    private long debt(String person, long due, long paymentDue) {
        Item item = new Item();
        item.contactname = person;
        // Chained assignment sets direction, directioninit and type all to 1.
        item.direction = item.directioninit = item.type = 1;
        item.amount = item.curamount = 25;
        item.currency = "$";
        item.duedate = due;
        item.paymentDue = paymentDue;
        // A payment period of 3 is set only when a payment date is given, so due-only debts have
        // no payment reminders.
        item.paymentPeriod = paymentDue > 0 ? 3 : 0;
        return da.insertItem(item);
    }

    /** Fires the next alarm, which goes to AlarmReceiver through the manifest. */
    private void fire() {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm's pending intent must carry the package name plus ".ALARM", the action the
        // receiver listens for.
        assertEquals(ctx.getPackageName() + ".ALARM", shadowOf(alarm.operation).getSavedIntent().getAction());
        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
    }

    private Notification posted(long itemId) {
        // Notifications are posted under the item id cast to int.
        Notification n = shadowOf(nm).getNotification((int) itemId);
        assertNotNull(n);
        assertEquals(NotificationController.CHANNEL_ID, n.getChannelId());
        return n;
    }

    private static String title(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * Joins each reminder as type:repeat:nexttime, separated by spaces, in the adapter's order; an
     * item with none gives "", which the closing checks rely on.
     */
    private String reminders(long itemId) {
        StringBuilder sb = new StringBuilder();
        for (alrolor.iou.core.data.Notification n : da.getNotificationsForItem(itemId))
            sb.append(sb.length() > 0 ? " " : "").append(n.type).append(':').append(n.repeat).append(':').append(n.nexttime);
        return sb.toString();
    }

    /** Local midnight, days from today. */
    private static long midnight(int days) {
        // The time fields are cleared before days are added, and adding on the calendar keeps
        // local midnight across a daylight-saving change, where n × DAY would not.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTimeInMillis();
    }
}
