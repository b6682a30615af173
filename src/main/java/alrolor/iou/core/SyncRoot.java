package alrolor.iou.core;

import android.os.PowerManager;

import java.util.ArrayList;

import alrolor.iou.core.data.ContactEmail;
import alrolor.iou.core.data.DBAdapter;

/**
 * Run-time flags shared by the screens and the sync, kept in one instance for the process. The
 * static methods keep the e-mail stored per contact name in the _contacts table.
 */
public class SyncRoot {
    private static SyncRoot instance;

    public boolean restart = false;
    public boolean reloadTabs = false;
    public boolean viewHistory = false;
    public boolean closedDebt = false;
    /**
     * Starts true, so the first reoccur-and-sync waits for the first debts list load.
     */
    public boolean delayReoccurAndSync = true;
    public boolean askForContactsPermission = false;
    public boolean isSyncing = false;

    private PowerManager.WakeLock wakeLock;

    public static synchronized SyncRoot instance() {
        if (instance == null) {
            instance = new SyncRoot();
        }
        return instance;
    }

    public PowerManager.WakeLock getWakelock() {
        return wakeLock;
    }

    public void setWakeLock(PowerManager.WakeLock wakeLock) {
        this.wakeLock = wakeLock;
    }

    /**
     * Returns null when no e-mail is stored for the name. Names match ignoring case.
     */
    public static String getEmailFor(String contactName) {
        ContactEmail contact = find(IouApp.getDBAdapter().readAllContacts(), contactName);
        return contact == null ? null : contact.email;
    }

    /**
     * Stores or replaces the e-mail for the name and marks it as not synced.
     */
    public static void setEmailFor(String contactName, String email) {
        DBAdapter da = IouApp.getDBAdapter();
        ContactEmail contact = find(da.readAllContacts(), contactName);
        if (contact == null) {
            contact = new ContactEmail();
            contact.name = contactName;
            contact.email = email;
            da.insertContact(contact);
        } else {
            contact.email = email;
            contact.synced = false;
            da.updateContact(contact);
        }
    }

    /**
     * Marks every stored e-mail as synced.
     */
    public static void updateSynced() {
        DBAdapter da = IouApp.getDBAdapter();
        for (ContactEmail contact : da.readAllContacts()) {
            if (!contact.synced) {
                contact.synced = true;
                da.updateContact(contact);
            }
        }
    }

    private static ContactEmail find(ArrayList<ContactEmail> contacts, String contactName) {
        for (ContactEmail contact : contacts) {
            if (contact.name.equalsIgnoreCase(contactName))
                return contact;
        }
        return null;
    }
}
