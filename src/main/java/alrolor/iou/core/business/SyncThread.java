/*
 * Runs one network operation from SyncController on a background thread and reports its integer
 * result to a Handler. Each constructor overload stores only the arguments its operation needs and
 * fixes mType, which run() uses to pick the SyncController call. When the call returns, run()
 * sends one message whose Bundle carries the result, so the Handler's thread receives it rather
 * than this worker thread. Each instance does one operation per start().
 */
package alrolor.iou.core.business;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

import alrolor.iou.core.IouApp;
import alrolor.iou.core.data.SimpleContact;

public class SyncThread extends Thread {

    /**
     * Set by the constructors: 1 sync, 2 share, 5 email toggle, 6 contacts, 7 sign in, 8 sign up,
     * 9 overdue notifications. Any other value, such as 4, comes only from the (handler, type)
     * constructor.
     */
    int mType; // operation to run, see run()

    /**
     * Receives the result message in run(); it must be non-null, or run() throws after the
     * operation has finished.
     */
    Handler mHandler;

    // Sign in/sign up
    String mAuthEmail;
    String mAuthPassword;
    String mTzId;
    long mOffset;

    // Share/unshare, overdue notifications
    String mEmail;
    String mUsername;
    long mItemId;

    // Contacts
    ArrayList<SimpleContact> mContacts;

    // Emails on/off
    boolean mEmails;

    String mContactName;

    /**
     * Passed unchanged as the last argument to SyncController.share for type 2.
     */
    boolean mShare;

    /**
     * The only constructor that can choose any type; the others hard-code it.
     */
    public SyncThread(Handler handler, int type) {
        mHandler = handler;
        mType = type;
    }

    public SyncThread(Handler handler) {
        mHandler = handler;
        mType = 1;
    }

    public SyncThread(Handler handler, boolean emailsOn) {
        mHandler = handler;
        mEmails = emailsOn;
        mType = 5;
    }

    public SyncThread(Handler handler, ArrayList<SimpleContact> contacts) {
        mHandler = handler;
        mContacts = contacts;
        mType = 6;
    }

    public SyncThread(Handler handler, String contactName, String email, String username, long itemId, boolean share) {
        mHandler = handler;
        mType = 2;
        mContactName = contactName;
        mEmail = email;
        mUsername = username;
        mItemId = itemId;
        mShare = share;
    }

    /**
     * The notification flag goes into mEmails, so types 5 and 9 share that field with different
     * meanings.
     */
    public SyncThread(Handler handler, String contactName, String email, String username, boolean notif) {
        mHandler = handler;
        mType = 9;
        mContactName = contactName;
        mEmail = email;
        mUsername = username;
        mEmails = notif;
    }

    public SyncThread(Handler handler, String authEmail, String authPassword) {
        mHandler = handler;
        mType = 7;
        mAuthEmail = authEmail;
        mAuthPassword = authPassword;
    }

    public SyncThread(Handler handler, String authEmail, String authPassword, String tzId, long offset) {
        mHandler = handler;
        mType = 8;
        mAuthEmail = authEmail;
        mAuthPassword = authPassword;
        mTzId = tzId;
        mOffset = offset;
    }

    @Override
    public void run() {
        // Stays -1 when mType matches no branch that assigns a result.
        int result = -1;

        if (mType == 1) {
            result = SyncController.sync();
        }
        else if (mType == 2) {
            result = SyncController.share(mContactName, mEmail, mUsername, mItemId, mShare);
        }
        else if (mType == 3) {
        }
        else if (mType == 4) {
            result = SyncController.getMessage();
        }
        else if (mType == 5) {
            // The flag drives three arguments: emailsOn true gives contactEmails(true, false,
            // null, current user name), and false gives contactEmails(false, true, null, null).
            result = SyncController.contactEmails(mEmails, !mEmails, null, mEmails ? IouApp.getSettings().UserName : null);
        }
        else if (mType == 6) {
            result = SyncController.contactEmails(true, true, mContacts, null);
        }
        else if (mType == 7) {
            result = SyncController.signIn(mAuthEmail, mAuthPassword);
        }
        else if (mType == 8) {
            result = SyncController.signUp(mAuthEmail, mAuthPassword, mTzId, mOffset);
        }
        else if (mType == 9) {
            result = SyncController.contactOverdueNotifs(mContactName, mEmail, mUsername, mEmails);
        }

        // Report the result to the handler
        Message msg = mHandler.obtainMessage();
        Bundle b = new Bundle();
        // "total" is always 100, and "result" carries the operation's return code or -1.
        b.putInt("total", 100);
        b.putInt("result", result);
        msg.setData(b);
        mHandler.sendMessage(msg);
    }
}
