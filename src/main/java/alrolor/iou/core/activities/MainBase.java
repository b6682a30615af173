/*
 * Runs the app's main screen: three tabbed pages of debts, an add button and an options menu, plus
 * the backup, restore, export and sync flows that start from it. Long work runs on background
 * threads or in AsyncTasks. Their Handler or onPostExecute callbacks then run on the UI thread,
 * where they dismiss the matching managed progress dialog, show a result and reload tabs or
 * broadcast a data change. State is shared through flags on the SyncRoot singleton, which this
 * class reads and mostly resets, and through IouApp settings. The fields restoreFilename and
 * restoreFileUri carry the chosen restore source from the restore list or the file picker into
 * RestoreThread, which clears them afterwards.
 */
package alrolor.iou.core.activities;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;

import javax.annotation.Nonnull;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;

import alrolor.iou.core.IouApp;
import alrolor.iou.core.PackageCheck;
import alrolor.iou.core.R;
import alrolor.iou.core.SyncRoot;
import alrolor.iou.core.business.BackupThread;
import alrolor.iou.core.business.DebtController;
import alrolor.iou.core.business.Discount;
import alrolor.iou.core.business.ExportThread;
import alrolor.iou.core.business.NotificationController;
import alrolor.iou.core.business.PermissionRequest;
import alrolor.iou.core.business.SyncController;
import alrolor.iou.core.business.SyncThread;
import alrolor.iou.core.data.Backup;
import alrolor.iou.core.data.ContactGetter;
import alrolor.iou.core.data.DBAdapter;
import alrolor.iou.core.data.FileWriter;
import alrolor.iou.core.data.Item;
import alrolor.iou.core.data.Settings;
import alrolor.iou.core.fragments.TabsAdapter;
import alrolor.iou.core.views.AlertDialogBuilder;

/**
 * Base activity for the main screen; lock handling is inherited, and when lockIfNeeded() returns
 * true, onResume stops before any reload, sync or prompt.
 */
public class MainBase extends LockAwareActivity {

    /**
     * Ids for the legacy managed dialogs built in onCreateDialog; showDialog creates each one on
     * first use and reuses it later, and dismissDialog must pass the same id.
     */
    protected static final int BACKUP_DIALOG = 10;
    protected static final int RESTORE_DIALOG = 11;
    protected static final int EXPORT_DIALOG = 12;

    protected static final int SYNC_DIALOG = 16;
    protected static final int SYNC_PROMPT_DIALOG = 17;

    protected static final int IOUPROONLY_DIALOG = 23;

    /**
     * Request codes for permission requests; onRequestPermissionsResult branches on them, so they
     * must stay distinct.
     */
    private static final int PR_STORAGE_FOR_BACKUP = 51;
    private static final int PR_CONTACTS_FOR_SYNC = 52;

    /**
     * Request code for the file picker started from the restore dialog; onActivityResult matches
     * on it.
     */
    private static final int PICKFILE_REQUEST_CODE = 60;

    /**
     * Restore source chosen from the backup list; RestoreThread passes it with restoreFileUri to
     * Backup.performRestore and then resets it to empty.
     */
    protected String restoreFilename = "";
    /**
     * Restore source returned by the system chooser; set in onActivityResult and reset to null by
     * RestoreThread after each restore.
     */
    protected Uri restoreFileUri = null;
    /**
     * Export delimiter, "," or ";", set by the delimiter choice in showDataDialog just before
     * ExportThread is created.
     */
    protected String expDelimiter = ",";

    /**
     * Assigned at the very start of onCreate; dialogs and menu titles read it.
     */
    protected Resources res;

    protected FloatingActionButton btnAdd;
    /**
     * Adapter for the three pages; reloadTabs notifies pages 0 to 2.
     */
    protected TabsAdapter tabsAdapter;
    /**
     * Null unless onCreate started billing, so onResume and onDestroy check it before use.
     */
    protected ActivityCheckout mCheckout;
    protected InventoryCallback mInventoryCallback;

    /**
     * Kept in step with the selected page: page 1 makes it false and any other page makes it true.
     * It is sent as the Direction extra whenever a new debt is added.
     */
    protected boolean their = true; // "their" debts are on the first tab, therefore their = true by default
    /**
     * Day of the month seen at the last resume; -1 until the first onResume, so the first resume
     * never sends a date-change broadcast.
     */
    protected int lastLoadedDate = -1;

    /**
     * Startup runs in this order: one-time data fixes, layout, tabs, add button, notification
     * channel, billing, shortcut handling, a delayed message fetch and launch bookkeeping.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        final Settings settings = IouApp.getSettings();
        settings.initInstallDate();
        // res is assigned before super.onCreate, so it is ready for every later step in this
        // method.
        res = getResources(); 
        
        super.onCreate(savedInstanceState);

        // fixDueDates clears FixDue when it finishes, so the due-date rewrite runs once each time
        // the flag is set.
        if (settings.FixDue) {
            fixDueDates(settings);
        }

        // Below Android M the app directory is cleaned here; on M and later it is cleaned only
        // after the storage permission is granted in onRequestPermissionsResult. If cleanAppDir
        // returns false the flag stays set, and the clean is tried again on the next launch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (settings.NeedCleanAppDir) {
                if (FileWriter.cleanAppDir()) {
                    settings.setNeedCleanAppDir(false);
                }
            }
        }
        
        // app content
        setContentView(R.layout.main);

        // create the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // create the view pager and it's adapter
        ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
        // Keeps two pages on each side alive, so all three tabs stay loaded and reloadTabs can
        // notify each of them.
        pager.setOffscreenPageLimit(2);
        tabsAdapter = new TabsAdapter(getSupportFragmentManager());
        pager.setAdapter(tabsAdapter);

        // Restores the last selected tab; any exception here is ignored, and the defaults (first
        // page, their = true) remain.
        try {
            pager.setCurrentItem(IouApp.getSettings().StartTab);
            // Page 1 is the only page where their is false; for example, StartTab 0 or 2 gives
            // true.
            their = (IouApp.getSettings().StartTab != 1);
        } catch (Exception ex) {
        }

        // Give the TabLayout the ViewPager
        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.setupWithViewPager(pager);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override public void onPageScrollStateChanged(int state) {}

            // Saves every selected page as StartTab, so the next onCreate reopens the same page.
            @Override public void onPageSelected(int position) {
                their = (position != 1);
                IouApp.getSettings().setStartTab(position);
            }
        });

        // Add button
        btnAdd = (FloatingActionButton) findViewById(R.id.main_fab);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // ItemId "0" together with the current direction starts EditItem for a new debt;
                // the shortcut and the menu item send the same extras.
                Intent intent = new Intent();
                IouApp.setIntentClass(intent, EditItem.class.getSimpleName());
                intent.putExtra(IouApp.ns() + ".ItemId", "0");
                intent.putExtra(IouApp.ns() + ".Direction", their);
                startActivity(intent);
            }
        });  

        // Notifications
        NotificationController.initNotificationChannel(this);

        // Billing
        if (!PackageCheck.ProPackage && !IouApp.getSettings().ForcePro) {
            // Billing starts only for the lite package when ForcePro is off; in that case
            // onDestroy must stop mCheckout.
            final Billing mBilling = IouApp.getInstance().getBilling();
            mCheckout = Checkout.forActivity(this, mBilling);
            mCheckout.start();
            mInventoryCallback = new InventoryCallback();
        }

        // process shortcut intents
        Intent startIntent = getIntent();
        if (startIntent != null) {
            String startIntentAction = startIntent.getAction();
            if (!TextUtils.isEmpty(startIntentAction)) {
                // The add-debt shortcut opens the editor and returns, so the message fetch, the
                // launch counter and the auto-sync setup below are skipped for that launch.
                if (startIntentAction.equals("alrolor.iou.core.appshortcuts.ADD_DEBT")) {
                    Intent intent = new Intent();
                    IouApp.setIntentClass(intent, EditItem.class.getSimpleName());
                    intent.putExtra(IouApp.ns() + ".ItemId", "0");
                    intent.putExtra(IouApp.ns() + ".Direction", their);
                    startActivity(intent);
                    return;
                }
            }
        }

        // When LastWebMessageRequest is older than NotificationController.toMillis(168, 0), a
        // SyncThread with argument 4 is started two seconds later; its handler only logs that it
        // finished.
        if (settings.LastWebMessageRequest < System.currentTimeMillis() - NotificationController.toMillis(168, 0)) {
            final SyncThread syncThread = new SyncThread(new Handler() {
                public void handleMessage(Message msg) {
                    Log.d("SyncController", "Finished getting message");
                }
            }, 4);
            // The Handler is created on the UI thread, so the delayed Runnable runs on its looper
            // and only spawns the thread.
            Handler msgHandler = new Handler();
            msgHandler.postDelayed(new Runnable() {
                public void run() {
                    syncThread.start();
                }
            }, 2000);
        }

        // Counts launches; the shortcut path returns before reaching this.
        IouApp.getSettings().setLaunchCounter(IouApp.getSettings().LaunchCounter + 1);
        NotificationController.reinitAutoSync();
    }
    
    /**
     * Resume sequence; several branches return early, and each one skips every step after it.
     */
    @Override
    public void onResume() {
        super.onResume();

        // restart is reset before finishing, so the toast and finish happen once each time the
        // flag is set.
        if (SyncRoot.instance().restart) {
            SyncRoot.instance().restart = false;
            Toast.makeText(MainBase.this, R.string.toast_restart, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        if (lockIfNeeded()) {
            return;
        }

        invalidateOptionsMenu();

        // if the date changed reload tabs
        final Calendar now = Calendar.getInstance();
        // Calendar.DATE is the day of the month; for example, loading on the 5th and resuming on
        // the 6th sends a data-changed broadcast.
        int currentDate = now.get(Calendar.DATE);

        // An explicit reload request takes priority over the date check, so a single resume never
        // runs both refreshes.
        if (SyncRoot.instance().reloadTabs) {
            SyncRoot.instance().reloadTabs = false;
            reloadTabs();
        } else if (lastLoadedDate != -1 && lastLoadedDate != currentDate) {
            // date changed, reload items
            IouApp.getInstance().sendBroadcastDataChanged();
        }
        // Recorded on every resume that gets past the lock, including the reload path.
        lastLoadedDate = currentDate;

        // process extras if needed, return if passing on
        Bundle extras = getIntent().getExtras();
        // Extras from the launching intent. When processExtras shows a dialog it returns true, and
        // reoccur, billing and the prompts below are skipped. Any exception it throws is ignored,
        // and the resume continues.
        if (extras != null) {
            try {
                if (processExtras(extras)) {
                    return;
                }
            } catch (Exception ex) {
            }
        }

        // delayReoccurAndSync skips a single run, because reoccurAndSync sets it back to false.
        if (!SyncRoot.instance().delayReoccurAndSync) {
            Log.d("asynctask", "Call to MainBase.reoccurAndSync() from onResume()");
            reoccurAndSync();
        }

        if (mCheckout != null) {
            // Queries all purchases on every resume; InventoryCallback may change pro status and
            // refresh the menu.
            mCheckout.loadInventory(Inventory.Request.create().loadAllPurchases(), mInventoryCallback);
        }

        askForContactsPermissionIfNeeded();

        // closedDebt is cleared whether or not the prompt shows, so only the resume right after
        // the flag was set can show the rating prompt.
        if (SyncRoot.instance().closedDebt) {
            SyncRoot.instance().closedDebt = false;
            // Milliseconds since getInstallDate(), checked against the two-to-six-week window
            // below; the prompt also needs HintRateShown unset and an installed version above 152.
            long sinceInstall = (System.currentTimeMillis() - IouApp.getSettings().getInstallDate());
            if (!IouApp.getSettings().HintRateShown && IouApp.getSettings().getInstalledVersion() > 152) {
                // 7*24*60*60*1000 = 604,800,000 fits in an int before it is widened to long. The
                // bounds become 1,209,600,000 ms (2 weeks) and 3,628,800,000 ms (6 weeks), worked
                // out in long because oneWeekMillis is long. For example, 20 days after install is
                // inside the window and 45 days is not.
                long oneWeekMillis = 7 * 24 * 60 * 60 * 1000;
                if (sinceInstall > (2 * oneWeekMillis) && sinceInstall < (6 * oneWeekMillis)) {
                    // HintRateShown is saved before the dialog appears, so the prompt can show
                    // only once while that setting stays true.
                    IouApp.getSettings().setHintRateShown(true);
                    createRatePromptDialog().show();
                    return;
                }
            }
        }

        // For non-pro users the share offer comes first; the purchase screen opens only when the
        // share dialog is not due.
        if (!IouApp.pro()) {
            // show the share-for-discount offer, or go to purchase after sharing
            if (Discount.shouldShowShareDiscountDialog()) {
                showShareForDiscountDialog();
            } else if (Discount.shouldGoToPurchaseAfterSharing()) {
                Intent intent = new Intent();
                IouApp.setIntentClass(intent, IouFull.class.getSimpleName());
                startActivity(intent);
            }
        }
    }

    /**
     * Stops the checkout before teardown; mCheckout is null when billing was never started.
     */
    @Override
    protected void onDestroy() {
        if (mCheckout != null) {
            mCheckout.stop();
        }

        super.onDestroy();
    }
    
    /**
     * Dispatches menu clicks. It returns false for purchase, feedback and unknown ids, even though
     * purchase and feedback each start an activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = new Intent();
        boolean isHandled = true;

        int id = item.getItemId();
        if (id == R.id.main_menu_add_item) {
            IouApp.setIntentClass(intent, EditItem.class.getSimpleName());
            intent.putExtra(IouApp.ns() + ".ItemId", "0");
            intent.putExtra(IouApp.ns() + ".Direction", their);
            startActivity(intent);
        } else if (id == R.id.main_menu_history) {
            // The icon is picked from the value before the toggle: leaving history view
            // (historyWas true) shows the outline icon, which matches onPrepareOptionsMenu.
            boolean historyWas = SyncRoot.instance().viewHistory;
            SyncRoot.instance().viewHistory = !SyncRoot.instance().viewHistory;
            item.setIcon(historyWas ? R.drawable.ic_folder_outline_white_24dp : R.drawable.ic_folder_white_24dp);
            reloadTabs();
        } else if (id == R.id.main_menu_settings) {
            IouApp.setIntentClass(intent, Preferences.class.getSimpleName());
            startActivity(intent);
        } else if (id == R.id.main_menu_lock) {
            // Locking needs pro and a saved password; on success the locked state is stored and
            // the activity finishes.
            if (!IouApp.pro()) {
                showDialog(IOUPROONLY_DIALOG);
            } else if (!TextUtils.isEmpty(IouApp.getSettings().Password)) {
                IouApp.getSettings().setIsLocked(true);
                Toast.makeText(MainBase.this, R.string.toast_locked, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(MainBase.this, R.string.toast_pwdnotset, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.main_menu_backuprestore) {
            if (!IouApp.pro()) {
                showDialog(IOUPROONLY_DIALOG);
            } else {
                // Backup and restore begin with a storage permission request; the data dialog
                // opens later from onRequestPermissionsResult.
                PermissionRequest.start(this, PR_STORAGE_FOR_BACKUP, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        } else if (id == R.id.main_menu_sync) {
            // Settings are reloaded so WebAuthEmail is read fresh; an empty email shows the
            // sign-in prompt instead of syncing.
            IouApp.reloadSettings();
            if (IouApp.getSettings().WebAuthEmail.equals("")) {
                showDialog(SYNC_PROMPT_DIALOG);
            } else {
                // A manual sync shows the progress dialog and its result message.
                startSync(false);
            }
        } else if (id == R.id.main_menu_purchase) {
            if (IouApp.pro()) {
                Toast.makeText(this, "Already unlocked!", Toast.LENGTH_SHORT).show();
            } else {
                IouApp.setIntentClass(intent, IouFull.class.getSimpleName());
                startActivity(intent);
            }
            isHandled = false;
        } else if (id == R.id.main_menu_feedback) {
            IouApp.setIntentClass(intent, About.class.getSimpleName());
            startActivity(intent);
            isHandled = false;
        } else {
            isHandled = false;
        }

        return isHandled;
    }

    /**
     * Results for both permission request codes arrive here, wrapped in PermissionRequest.Result
     * for the checks below.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d("PermissionRequest", String.format("onRequestPermissionsResult() requestCode=%s permissions=%s grantResults=%s", requestCode, Arrays.toString(permissions), Arrays.toString(grantResults)));
        PermissionRequest.Result result = new PermissionRequest.Result(permissions, grantResults);

        if (requestCode == PR_STORAGE_FOR_BACKUP) {
            String p = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            // If either check on the result passes, the data dialog opens. The app directory is
            // cleaned first while still flagged, the same step onCreate takes below Android M.
            if (result.grantedNow(p) || result.wasGranted(p)) {
                if (IouApp.getSettings().NeedCleanAppDir) {
                    if (FileWriter.cleanAppDir()) {
                        IouApp.getSettings().setNeedCleanAppDir(false);
                    }
                }
                showDataDialog();
            }
        }

        if (requestCode == PR_CONTACTS_FOR_SYNC) {
            String p = Manifest.permission.READ_CONTACTS;
            // For contacts only grantedNow is checked. When it passes, the contact cache is
            // dropped and a data-changed broadcast makes the lists reload.
            if (result.grantedNow(p)) {
                ContactGetter.instance().dropCache();
                IouApp.getInstance().sendBroadcastDataChanged();
            }
        }
    }

    /**
     * Pro and lite users get different menu resources.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(IouApp.pro() ? R.menu.main_menu : R.menu.main_menu_lite, menu);
        return true;
    }

    /**
     * Runs again after invalidateOptionsMenu, which onResume and InventoryCallback call, so the
     * history title and icon and the shown items follow the current state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.main_menu_history).setTitle(
                SyncRoot.instance().viewHistory ? res.getText(R.string.mainmenu_showcurrent) : res.getText(R.string.mainmenu_showhistory));
        menu.findItem(R.id.main_menu_history).setIcon(
                !SyncRoot.instance().viewHistory ? R.drawable.ic_folder_outline_white_24dp : R.drawable.ic_folder_white_24dp);

        // The lock item is hidden when no password is set or when AutoLock is on.
        if (TextUtils.isEmpty(IouApp.getSettings().Password) || IouApp.getSettings().AutoLock) {
            menu.removeItem(R.id.main_menu_lock);
        }
        
        if (IouApp.pro()) {
            // The item is looked up first, so the removal is skipped when the inflated menu has no
            // purchase item.
            if (menu.findItem(R.id.main_menu_purchase) != null)
                menu.removeItem(R.id.main_menu_purchase);
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Builds each managed dialog once per id and returns null for unknown ids; progress messages
     * are fixed when the dialog is first created.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case BACKUP_DIALOG:
                ProgressDialog backupDialog = new ProgressDialog(this, R.style.IOUWhite_Dialog_NoTitleBar);
                backupDialog.setMessage(res.getString(R.string.other_performing_backup));        
                dialog = backupDialog;
                break;
            case RESTORE_DIALOG:
                ProgressDialog restoreDialog = new ProgressDialog(this, R.style.IOUWhite_Dialog_NoTitleBar);
                restoreDialog.setMessage(res.getString(R.string.other_performing_restore));        
                dialog = restoreDialog;             
                break;
            case EXPORT_DIALOG:
                ProgressDialog exportDialog = new ProgressDialog(this, R.style.IOUWhite_Dialog_NoTitleBar);
                exportDialog.setMessage(res.getString(R.string.other_performing_export));        
                dialog = exportDialog;      
                break;
            case SYNC_DIALOG:
                ProgressDialog syncDialog = new ProgressDialog(this, R.style.IOUWhite_Dialog_NoTitleBar);
                syncDialog.setMessage(res.getString(R.string.other_syncing));
                dialog = syncDialog;
                break;
            case SYNC_PROMPT_DIALOG:
                // Sign-in prompt for sync; the positive button opens SignIn through
                // startWebActivity.
                dialog = AlertDialogBuilder
                    .create(this, "IOUTool.net", res.getString(R.string.dlg_sync))
                    .setPositiveButton(R.string.btn_signin, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int id) {
                            dlg.cancel();
                            startWebActivity();
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int id) {
                            dlg.cancel();
                        }
                    }).create();
                break;
            case IOUPROONLY_DIALOG:
                // Shown for pro-only features; the positive button opens the purchase screen.
                dialog = AlertDialogBuilder
                    .create(this, "   IOU Pro", res.getString(R.string.dlg_ioupro2))
                    .setIcon(R.drawable.ic_premium)
                    .setPositiveButton(R.string.btn_purchase, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int id) {
                            dlg.cancel();
                            Intent intentPro = new Intent();
                            IouApp.setIntentClass(intentPro, IouFull.class.getSimpleName());
                            startActivity(intentPro);
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int id) {
                            dlg.cancel();
                        }
                    }).create();
                break;
            default:
                break;
        }
        return dialog;
    }
    
    /**
     * Notifies all three pages, then requests the contacts permission if it is flagged; history
     * toggles, restores and reload requests call this.
     */
    public void reloadTabs() {
        tabsAdapter.notifyFragment(0);
        tabsAdapter.notifyFragment(1);
        tabsAdapter.notifyFragment(2);
        askForContactsPermissionIfNeeded();
    }

    /**
     * The flag is cleared before the request, so only one request is made each time it is set.
     */
    protected void askForContactsPermissionIfNeeded() {
        if (SyncRoot.instance().askForContactsPermission) {
            SyncRoot.instance().askForContactsPermission = false;
            PermissionRequest.start(this, PR_CONTACTS_FOR_SYNC, Manifest.permission.READ_CONTACTS);
        }
    }

    /**
     * Rewrites every item from readItems(1) that has a due date to local midnight of the same day
     * and sets its modified time to now. Other items are left unchanged. For example, a due date
     * at 15:30 becomes 00:00:00.000 of that day. FixDue is cleared at the end.
     */
    protected void fixDueDates(Settings settings) {
        DBAdapter da = IouApp.getDBAdapter();
        Item[] items = da.readItems(1);
        Calendar c = Calendar.getInstance();
        for (Item item : items) {
            // Items with a duedate of 0 or less are skipped.
            if (item.duedate > 0) {
                c.setTimeInMillis(item.duedate);
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DATE);
                // This form of c.set leaves the milliseconds unchanged, so they are reset on the
                // next line.
                c.set(year, month, day, 0, 0, 0);
                c.set(Calendar.MILLISECOND, 0);
                item.duedate = c.getTimeInMillis();
                item.modified = System.currentTimeMillis();
                da.updateItem(item);
            }
        }
        settings.setFixDue(false);
    }

    /**
     * Only the file-picker result is handled. resultCode is not checked; only a non-null data is
     * required, and its URI becomes the restore source before the restore starts.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICKFILE_REQUEST_CODE) {
            if (data != null) {
                restoreFileUri = data.getData();
                startRestore();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Offers files[0] of the backup or export listing through the system share chooser; filename
     * appears only in the message text. Returns without a dialog when the listing is empty.
     */
    protected void sendFile(final boolean backup, String filename) {
        File[] files;
        if (backup) {
            files = Backup.listBackupFiles();
        } else {
            files = Backup.listExportFiles();
        }

        if (files.length == 0)
            return;
        
        String path = files[0].getPath();
        if (path.startsWith("/"))
            path = path.substring(1);
        
        final Intent i = new Intent(Intent.ACTION_SEND);
        i.setType(backup ? "application/zip" : "text/plain");
        Uri uri = Uri.parse("file:///" + path);
        // From Android N a FileProvider content URI with authority nsMain() + ".provider" replaces
        // the file URI, and read permission is granted to the receiving app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this, IouApp.nsMain() + ".provider", files[0]);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        i.putExtra(Intent.EXTRA_STREAM, uri);
        String message = getResources().getString(R.string.other_send_backup, filename);
        // A DropboxStatus of 1 adds an extra string to the message and resets the setting through
        // setDropbox(0), so the note appears once.
        if (IouApp.getSettings().DropboxStatus == 1) {
            message += getResources().getString(R.string.other_dropbox_deprecated);
            IouApp.getSettings().setDropbox(0);
        }

        // The chooser opens only from the positive button; cancel just closes the dialog.
        AlertDialogBuilder
            .create(this, "", message)
            .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            })
            .setPositiveButton(R.string.btn_saveas, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    startActivity(Intent.createChooser(i, getResources().getString(R.string.btn_saveas)));
                }
            })
            .show();
    }

    /**
     * Opens SignIn with finishToMain set; the sync prompt and a sync result of 21 both use it.
     */
    protected void startWebActivity() {
        Intent webIntent = new Intent();
        IouApp.setIntentClass(webIntent, SignIn.class.getSimpleName());
        webIntent.putExtra("finishToMain", true);
        startActivity(webIntent);
    }

    /**
     * Starts a silent sync when AutoSync is on, an account email is saved, and at least one of
     * these holds: onclose, NeedSync, or LastSync older than NotificationController.toMillis(24,
     * 0).
     */
    public void autoSync(boolean onclose) {
        if (IouApp.getSettings().AutoSync && !IouApp.getSettings().WebAuthEmail.equals("")
            && (onclose || IouApp.getSettings().NeedSync || System.currentTimeMillis() - IouApp.getSettings().LastSync > NotificationController.toMillis(24, 0))
        ) {
            startSync(true);
        }
    }
    
    /**
     * When auto is true, SyncTask shows no progress dialog and no result message; a manual run
     * shows both.
     */
    protected void startSync(boolean auto) {
        if (!auto)
            showDialog(SYNC_DIALOG);
        
        new SyncTask().execute(auto);
    }

    /**
     * Posts the reoccur and auto-sync check one second later and clears delayReoccurAndSync at
     * once, not after the delay.
     */
    public void reoccurAndSync() {
        Log.d("asynctask", "reoccurAndSync()");
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                long sinceLastReoccur = System.currentTimeMillis() - IouApp.getSettings().LastReoccur;
                // ReoccurTask runs only when LastReoccur is older than
                // NotificationController.toMillis(6, 0); autoSync is checked on every run either
                // way.
                if (sinceLastReoccur > NotificationController.toMillis(6, 0)) {
                    new ReoccurTask().execute();
                }

                autoSync(false);
            }
        }, 1000);

        SyncRoot.instance().delayReoccurAndSync = false;
    }

    /**
     * Shows the restore progress dialog and starts RestoreThread one second later; the handler
     * runs on the UI thread when the thread reports total 100.
     */
    private void startRestore() {
        showDialog(RESTORE_DIALOG);
        final RestoreThread restoreThread = new RestoreThread(new Handler() {
            public void handleMessage(Message msg) {
                int total = msg.getData().getInt("total");
                // result 0 shows the success toast, and RestoreThread's 2 shows the error toast;
                // the tabs reload in both cases.
                if (total >= 100){
                    dismissDialog(RESTORE_DIALOG);
                    if (msg.getData().getInt("result") == 0) {
                        Toast.makeText(IouApp.getContext(), R.string.toast_restored, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(IouApp.getContext(), R.string.toast_error, Toast.LENGTH_SHORT).show();
                    }
                    reloadTabs();
                }
            }
        });

        Handler restore = new Handler();
        restore.postDelayed(new Runnable() {
            public void run() {
                restoreThread.start();
            }
        }, 1000);
    }

    /**
     * dismissDialog throws for an id that was never shown through showDialog, so the exception is
     * ignored here.
     */
    protected void tryDismissDialog(int dialogId){
        try {
            dismissDialog(dialogId);
        } catch(Exception ex) { }
    }

    /**
     * Shows a message passed in extras: Data1 picks the kind, WebMessage is the title, Data2 is
     * the text and Data3 is the link used by the yes button. Returns true when a dialog was shown
     * and false for any other Data1 value.
     */
    protected boolean processExtras(Bundle extras) {
        String message = extras.getString(IouApp.ns() + ".WebMessage");
        final String text = extras.getString(IouApp.ns() + ".Data2");
        final String type = extras.getString(IouApp.ns() + ".Data1");
        final String url = extras.getString(IouApp.ns() + ".Data3");
    
        // "1" gives a yes/no dialog whose yes button opens Data3 in a viewer, and "0" gives a
        // plain OK dialog. A missing Data1 throws here, and onResume's catch absorbs it.
        if (type.equals("1")) {
            // yes no dialog
             AlertDialogBuilder
                .create(MainBase.this, message, text)
                .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        i.addFlags(IouApp.intentFlagActivityNewDocument());
                        startActivity(i);
                    }
                })
                .show();

                return true;
        } else if (type.equals("0")) {
            // message dialog
            AlertDialogBuilder
                .create(MainBase.this, message, text)
                .setNegativeButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .show();
                return true;
        }

        return false;
    }

    /**
     * Rating prompt shown from onResume, with cancel, feedback email and store rating buttons.
     */
    private Dialog createRatePromptDialog() {
        return AlertDialogBuilder.create(this, 0, R.string.dlg_rate_prompt)
                .setNeutralButton(R.string.btn_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                .setNegativeButton(R.string.btn_email,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int id) {
                                dlg.cancel();
                                IouApp.openFeedbackMailer(MainBase.this);
                            }
                        })
                .setPositiveButton(R.string.btn_rate,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int id) {
                                dlg.cancel();
                                IouApp.openPlayStoreForRating(MainBase.this);
                            }
                        })
                .create();
    }

    /**
     * Saves the shown time before displaying, keeping the stored shared and completed values. Each
     * share button then saves the share time as the second value and opens that service. Cancel
     * only logs an event. FlurryAgent logs an event for the dialog being shown, for cancel and for
     * each share choice.
     */
    private void showShareForDiscountDialog() {
        FlurryAgent.logEvent("share_shown");
        IouApp.getSettings().setShareDiscount(System.currentTimeMillis(), IouApp.getSettings().SharedForDiscount, IouApp.getSettings().ShareDiscountCompleted);
        AlertDialogBuilder
            .create(this, R.string.dlg_share_discount_title, R.string.dlg_share_discount_message)
                .setNeutralButton(R.string.btn_cancel,
                                  new DialogInterface.OnClickListener() {
                                          public void onClick(DialogInterface dialog, int id) {
                                              dialog.cancel();
                                              FlurryAgent.logEvent("share_cancel");
                                          }
                                  })
                .setNegativeButton("Facebook",
                                   new DialogInterface.OnClickListener() {
                                           public void onClick(DialogInterface dlg, int id) {
                                               dlg.cancel();
                                               FlurryAgent.logEvent("share_fb");
                                               IouApp.getSettings().setShareDiscount(IouApp.getSettings().ShareDiscountShown, System.currentTimeMillis(), IouApp.getSettings().ShareDiscountCompleted);
                                               IouApp.openFacebook(MainBase.this);
                                           }
                                   })
                .setPositiveButton("Twitter",
                                   new DialogInterface.OnClickListener() {
                                           public void onClick(DialogInterface dlg, int id) {
                                               dlg.cancel();
                                               FlurryAgent.logEvent("share_tw");
                                               IouApp.getSettings().setShareDiscount(IouApp.getSettings().ShareDiscountShown, System.currentTimeMillis(), IouApp.getSettings().ShareDiscountCompleted);
                                               IouApp.openTwitter(MainBase.this);
                                           }
                                   })
                .show();
    }

    /**
     * Runs DebtController.reoccurAllDebts() off the UI thread; a positive count of added items
     * sets NeedSync and sends a data-changed broadcast.
     */
    private class ReoccurTask extends AsyncTask<Void, Void, Integer> {
        protected Integer doInBackground(Void... params) {
            Log.d("asynctask", "Main.ReoccurTask.doInBackground()");
            return DebtController.reoccurAllDebts();
        }

        protected void onPostExecute(Integer added) {
            Log.d("asynctask", "Main.ReoccurTask.onPostExecute()");
            if (added > 0) {
                // Items were added - sync needed
                IouApp.getSettings().setNeedSync(true);
                IouApp.getInstance().sendBroadcastDataChanged();
            }
        }
    }

    /**
     * auto is written in doInBackground and read in onPostExecute; AsyncTask makes that write
     * visible on the UI thread.
     */
    private class SyncTask extends AsyncTask<Boolean, Void, Integer> {
        private boolean auto;
        protected Integer doInBackground(Boolean... params) {
            Log.d("asynctask", "Main.SyncTask.doInBackground()");
            auto = params[0];
            return SyncController.sync();
        }

        protected void onPostExecute(Integer result) {
            Log.d("asynctask", "Main.SyncTask.onPostExecute()");
            if (!auto) {
                tryDismissDialog(SYNC_DIALOG);

                // Only manual syncs reach this. Result 21 opens the sign-in screen instead of a
                // message, and every other result goes to showResultMessage.
                if (result == 21) {
                    startWebActivity();
                } else {
                    SyncController.showResultMessage(IouApp.getContext(), result);
                }
            }

            // Result 0 clears NeedSync and reschedules auto sync, for both manual and automatic
            // runs.
            if (result == 0) {
                IouApp.getSettings().setNeedSync(false);
                NotificationController.reinitAutoSync();
            }
        }
    }

    /**
     * Background restore. It runs the restore, reloads settings, rebuilds all notifications and
     * the alarm, broadcasts the change and clears both restore source fields. Then it reports
     * total 100 and a result code to the UI handler.
     */
    private class RestoreThread extends Thread {
        Handler mHandler;

        RestoreThread(Handler h){
            mHandler = h;
        }

        public void run(){
            int perform_restore_result = 0;
            // When performRestore returns false the result becomes 2; the reload and notification
            // steps still run.
            if (!Backup.performRestore(restoreFilename, restoreFileUri)) {
                perform_restore_result = 2;
            }

            IouApp.reloadSettings();
            NotificationController.dropAllNotifs();
            NotificationController.notifsForAllItems(IouApp.getSettings().Notifs, IouApp.getSettings().NotifsAdvance, IouApp.getSettings().NotifsTime);
            NotificationController.reinitAlarm();
            IouApp.getInstance().sendBroadcastDataChanged();

            // Cleared on this thread before the message is sent, so the next restore starts from
            // empty fields.
            restoreFilename = "";
            restoreFileUri = null;

            Message msg = mHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("total", 100);
            b.putInt("result", perform_restore_result);
            msg.setData(b);
            mHandler.sendMessage(msg);
        }
    };

    /**
     * Lists backup names. Tapping one asks for confirmation and then restores it by name; the pick
     * button instead opens the system chooser for a zip file, which onActivityResult handles.
     */
    protected AlertDialog createRestoreDialog(final String[] items) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(MainBase.this, R.style.IOUWhite_Dialog);
        builder.setTitle(R.string.mainmenu_restore);
        builder.setPositiveButton(R.string.btn_pick, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("application/zip");
                    startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.btn_pick)), PICKFILE_REQUEST_CODE);
                }
            });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int item) {

                AlertDialogBuilder
                    .create(MainBase.this, "", String.format(res.getString(R.string.dlg_restore), items[item]))
                    .setPositiveButton(R.string.mainmenu_restore, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Only the name is set here; restoreFileUri keeps whatever value
                            // RestoreThread last left, which is null after any earlier restore.
                            restoreFilename = items[item];
                            startRestore();
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .show();
            }
        });

        return builder.create();
    }

    /**
     * The switch below depends on this order: 0 is backup, 1 is restore and 2 is export.
     */
    protected void showDataDialog() {
        String[] menuitems = new String[]{res.getString(R.string.mainmenu_backup), 
                                          res.getString(R.string.mainmenu_restore), 
                                          res.getString(R.string.mainmenu_export)};
        AlertDialog.Builder builder = new AlertDialog.Builder(MainBase.this, R.style.IOUWhite_Dialog);
        builder.setItems(menuitems, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int item) {
                switch (item) {
                    case 0:
                        showDialog(BACKUP_DIALOG);
                        // When total reaches 100 the handler dismisses the progress dialog and
                        // reloads settings, and if ok is true it offers the file named by result
                        // through sendFile.
                        final BackupThread backupThread = new BackupThread(new Handler() {
                            public void handleMessage(Message msg) {
                                int total = msg.getData().getInt("total");
                                if (total >= 100){
                                    dismissDialog(BACKUP_DIALOG);
                                    IouApp.reloadSettings();
                                    if (msg.getData().getBoolean("ok")) {
                                        sendFile(true, msg.getData().getString("result"));
                                    }
                                }
                            }
                        });

                        backupThread.start();
                        break;
                    case 1:
                        // No progress dialog is shown at this step; startRestore shows it once a
                        // source is chosen.
                        final String[] items = Backup.listBackupFileStrings();
                        AlertDialog alert = createRestoreDialog(items);
                        alert.show();
                        break;
                    case 2:
                        final CharSequence[] delimiters = new CharSequence[] {res.getText(R.string.other_comma), res.getText(R.string.other_semicolon)};
                        AlertDialog.Builder expbuilder = new AlertDialog.Builder(MainBase.this, R.style.IOUWhite_Dialog);
                        expbuilder.setTitle(R.string.other_delimiter);
                        expbuilder.setItems(delimiters, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, final int which) {
                                // Index 0 chooses a comma and any other index a semicolon; the
                                // field is passed to ExportThread on the next lines.
                                expDelimiter = (which == 0) ? "," : ";";
                                showDialog(EXPORT_DIALOG);
                                ExportThread progressThread = new ExportThread(new Handler() {
                                    public void handleMessage(Message msg) {
                                        int total = msg.getData().getInt("total");
                                        if (total >= 100){
                                            dismissDialog(EXPORT_DIALOG);
                                            IouApp.reloadSettings();
                                            if (msg.getData().getBoolean("ok")) {
                                                sendFile(false, msg.getData().getString("result"));
                                            }
                                        }
                                    }
                                }, expDelimiter);
                                progressThread.start();
                            }
                        });
                        AlertDialog expalert = expbuilder.create();
                        expalert.show();
                        break;
                    default:
                        break;
                }
            }
        });

        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
        });

        builder.show();
    }

    /**
     * Keeps pro status in step with the purchase inventory. When the in-app product type is
     * supported and either pro id is purchased, pro is switched on; otherwise it is switched off.
     * The menu is refreshed, and the restored dialog shown, only when changeProIfNeeded returns
     * true. When the type is not supported nothing changes.
     */
    private class InventoryCallback implements Inventory.Callback {
        public void onLoaded(@Nonnull Inventory.Products products) {
            final Inventory.Product product = products.get("inapp");
            Log.d("Billing", "MainBase.InventoryCallback.onLoaded()");
            Log.d("Billing", "proContentId purchased: " + product.isPurchased(IouApp.proContentId));
            Log.d("Billing", "proDiscContentId purchased: " + product.isPurchased(IouApp.proDiscContentId));
            if (product.supported) {
                if (product.isPurchased(IouApp.proContentId) || product.isPurchased(IouApp.proDiscContentId)) {
                    if (IouApp.getInstance().changeProIfNeeded(true)) {
                        MainBase.this.invalidateOptionsMenu();
                        AlertDialogBuilder
                            .create(MainBase.this, getResources().getString(R.string.dlg_iap_restored), "")
                            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            })
                            .show();
                    }
                } else {
                    if (IouApp.getInstance().changeProIfNeeded(false)) {
                        MainBase.this.invalidateOptionsMenu();
                    }
                }
            }
        }
    }
}
