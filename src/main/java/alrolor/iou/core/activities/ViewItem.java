/*
 * Shows a single debt record and handles what the user can do with it. onCreate reads the debt id
 * and starts loader 1 (DebtLoader). onLoadFinished either finishes the screen or calls bindView,
 * which fills in the title, the close/reopen button, the payment list and the header photo.
 * Closing, deleting, reopening, paying and photo changes go through DebtController or FileWriter,
 * then mark settings as needing sync and broadcast a data change. Sharing and unsharing run a
 * SyncThread behind the managed progress dialog, and its Handler receives the result. Every path
 * that finishes after changing the debt first destroys loader 1.
 */
package alrolor.iou.core.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Layout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;

import alrolor.iou.core.IouApp;
import alrolor.iou.core.R;
import alrolor.iou.core.SyncRoot;
import alrolor.iou.core.business.DebtController;
import alrolor.iou.core.business.NotificationController;
import alrolor.iou.core.business.PermissionRequest;
import alrolor.iou.core.business.SyncController;
import alrolor.iou.core.business.SyncThread;
import alrolor.iou.core.data.DBAdapter;
import alrolor.iou.core.data.FileWriter;
import alrolor.iou.core.data.Item;
import alrolor.iou.core.data.Settings;
import alrolor.iou.core.listadapters.PaymentsRecAdapter;
import alrolor.iou.core.loaders.DebtLoader;
import alrolor.iou.core.views.AlertDialogBuilder;

/**
 * Acts as its own callback for loader id 1. In the shown code bindView is reached only from
 * onLoadFinished, so every change to the displayed state follows a completed load.
 */
public class ViewItem
    extends LockAwareActivity
    implements LoaderManager.LoaderCallbacks<DebtLoader.DataContainer>
{
    /**
     * Request codes for startActivityForResult, matched in onActivityResult. REQUEST_PHOTO is the
     * camera capture and PICK_PHOTO is the gallery chooser from startPickPhoto.
     */
    private final static int REQUEST_PHOTO = 1;
    private final static int PICK_PHOTO = 22;
    
    /**
     * Ids for the managed dialogs built in onCreateDialog and opened with showDialog. The two sync
     * ids are protected, while this one stays private.
     */
    private final static int IOUPRO_DIALOG = 13;
    protected final static int SYNC_DIALOG = 16;
    protected final static int SYNC_PROMPT_DIALOG = 17;
    
    /**
     * Permission request code passed to PermissionRequest.start. It is checked again in
     * onRequestPermissionsResult, which is the only place that opens the attach chooser.
     */
    private final static int PR_STORAGE_FOR_ATTACH = 51;
    
    /**
     * -1 means no debt id yet. It is filled from the intent extra, or failing that from saved
     * state. It is sent to the loader as "DebtId", and startSync reads the item again by this id
     * after syncing.
     */
    private long mItemId = -1;
    /**
     * Null until the first load is bound. Click handlers and menu code check it, but
     * onActivityResult and the dialog callbacks use it directly.
     */
    private Item mDebt;
    private Resources res;
    
    /**
     * True only when a stored photo file exists for the debt; a contact photo leaves it false. It
     * decides whether tapping the header opens the photo and which of the two attach menu items is
     * visible.
     */
    private boolean hasImage = false;
    
    private TextView txtTitle;
    private ImageView imgPhoto;
    private FloatingActionButton fab;
    private CollapsingToolbarLayout toolbarLayout;
    
    private RecyclerView recyclerView;
    private PaymentsRecAdapter adapter;
    
    private Animation fadeInAnimation;
    private View scrimBottom;
    private View scrimTop;
    
    /**
     * Contact id whose photo was last requested from Picasso, or -1 when none was. It stops every
     * rebind from reloading the same contact photo, and it is reset whenever a file photo or no
     * photo is shown.
     */
    private long mLoadedPhotoContactId = -1L;
    private boolean mHasContactsPermission = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // init must run before the loader starts, because bindView writes into the views and
        // adapter that init creates.
        super.onCreate(savedInstanceState);
        init();
        
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            // The id travels as a string extra under the app namespace, the same form this class
            // sends to EditItem, CreatePayment and SendInvite.
            String sId = extras.getString(IouApp.ns() + ".ItemId");
            mItemId = Long.parseLong(sId);
        }
        
        // Saved state is used only when no extra supplied an id. Bundle.getLong returns 0 for a
        // missing key, so 0 is treated as absent.
        if (mItemId == -1 && savedInstanceState != null) {
            long savedItem = savedInstanceState.getLong("ItemId");
            if(savedItem != 0)
                mItemId = savedItem; 
        }
        
        // initLoader reuses an existing loader with id 1 across recreation instead of starting a
        // new load. The close and delete paths destroy this same id before finishing.
        getSupportLoaderManager().initLoader(1, loaderArgs(), this);
    }
    
    private void init() {
        // The layout must be set first, since every findViewById below and the layout listener
        // depend on it.
        setContentView(R.layout.viewitem);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
        scrimBottom = (View) findViewById(R.id.vi_scrim_bottom);
        scrimTop = (View) findViewById(R.id.vi_scrim_top);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        res = this.getResources();
        
        txtTitle = (TextView) findViewById(R.id.viewitem_txt_title);
        imgPhoto = (ImageView) findViewById(R.id.viewitem_avatar);
        fab = (FloatingActionButton) findViewById(R.id.viewitem_fab);
        // Registered after txtTitle is assigned, because the listener reads txtTitle's layout.
        // Here toolbarLayout is already known, so this call can decide whether to register at all.
        setOnGlobalLayoutListener();
        
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDebt != null){
                    // status 1: debt is open
                    if (mDebt.status == 1)
                        closeDebt();
                    else
                        reopenDebt();
                }
            }
        });
        
        imgPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a file photo can be opened; tapping a contact photo or an empty header does
                // nothing.
                if (hasImage) {
                    FileWriter.viewPhoto(ViewItem.this, mDebt.id);
                }
            }
        });
        
        // If the animation fails to load, fadeInAnimation stays null, and the Picasso success
        // callback checks for that before starting it.
        try {
            fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
        } catch(Exception ex) {}
        
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        adapter = new PaymentsRecAdapter(this);
        
        recyclerView = (RecyclerView) findViewById(R.id.vi_recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        
        // The header starts without scrims; loadItemPhoto turns them on only when an image loads.
        setToolbar(false);
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Kept so that a recreated activity whose intent has no extra can still reload the same
        // debt.
        savedInstanceState.putLong("ItemId", mItemId);
    }

    /**
     * Receives a container with a non-null debt from onLoadFinished. It replaces mDebt, redraws
     * the header, button and payment list, and then loads the photo. That photo step ends by
     * refreshing the options menu.
     */
    protected void bindView(DebtLoader.DataContainer data) {

        // The contacts photo is loaded only when safeCheckPermission returns
        // PERMISSION_WAS_GRANTED, the same test loadItemPhoto applies to storage access. It is
        // checked again on every bind, so a permission granted later takes effect on the next load.
        mHasContactsPermission = PermissionRequest.safeCheckPermission(this, Manifest.permission.READ_CONTACTS)
            == PermissionRequest.PERMISSION_WAS_GRANTED;
        
        mDebt = data.debt;
        if (mDebt != null) {
            // Type 0 debts are titled by name. All other types show the current amount formatted
            // in the debt's currency; for example, curamount 25 prints as the Settings-formatted
            // money string.
            if(mDebt.type == 0) {
                txtTitle.setText(mDebt.name);
                if (toolbarLayout != null)
                    toolbarLayout.setTitle(mDebt.name);
            } else {
                String money = Settings.formatCurrency(mDebt.curamount, mDebt.currency);
                txtTitle.setText(money);
                if (toolbarLayout != null)
                    toolbarLayout.setTitle(money);
            }
            
            // If the title's last line is ellipsized, the expanded toolbar title switches to a
            // different text appearance. getLayout is null until the view has been laid out, which
            // is why setOnGlobalLayoutListener repeats this check after layout.
            if (toolbarLayout != null) {
                Layout l = txtTitle.getLayout();
                if (l != null) {
                    int lines = l.getLineCount();
                    if (lines > 0)
                        if (l.getEllipsisCount(lines-1) > 0) {
                            toolbarLayout.setExpandedTitleTextAppearance(R.style.Base_TextAppearance_IOU_Title);
                        }
                }
            }
            
            //check if debt is open
            fab.setImageResource(mDebt.status == 1 ? R.drawable.ic_done_white_24dp : R.drawable.ic_undo_white_24dp);
            
            //check if debt is shared
            setShared(mDebt);
        }

        // update adapter
        adapter.updateDataset(data.debt, data.payments);
        
        // Runs after mDebt is set, because it reads the debt id and contact. It also resets
        // hasImage before the menu is rebuilt.
        loadItemPhoto();    
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The lock check comes from LockAwareActivity; the early return leaves nothing else to
        // skip.
        if (lockIfNeeded()) return;
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) 
    {
        Log.d("PermissionRequest", String.format(
            "onRequestPermissionsResult() requestCode=%s permissions=%s grantResults=%s",
            requestCode, Arrays.toString(permissions), Arrays.toString(grantResults)));
        
        // Result wraps the raw arrays so that a permission can be tested both as newly granted and
        // as already held.
        PermissionRequest.Result r = new PermissionRequest.Result(permissions, grantResults);
                
        if(requestCode == PR_STORAGE_FOR_ATTACH) {
            
            String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            if(r.grantedNow(permission) || r.wasGranted(permission)) {
                // The app directory is cleaned at most once. The flag is cleared only when
                // cleanAppDir reports success, so a failed clean is tried again on the next grant.
                if(IouApp.getSettings().NeedCleanAppDir && FileWriter.cleanAppDir()) 
                    IouApp.getSettings().setNeedCleanAppDir(false);
                
                startAttachPic();
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Before the first load nothing is inflated, and returning true still shows the empty
        // menu.
        if (mDebt != null) {
            MenuInflater inflater = getMenuInflater();
            
            // Share types 3 and 4 get no menu items at all, matching setShared, which hides the
            // close/reopen button for the same types.
            boolean shared = mDebt.shareType == 3 || mDebt.shareType == 4;
            
            if (!shared) {
                // The menu is chosen by type and status. For example, type 0 and open gives
                // debtview_menu, while type 1 and closed gives debtviewmoneyclosed_menu.
                if (mDebt.type == 0)
                    if (mDebt.status == 1)
                        inflater.inflate(R.menu.debtview_menu, menu);
                    else
                        inflater.inflate(R.menu.debtviewclosed_menu, menu);
                else if (mDebt.status == 1)
                    inflater.inflate(R.menu.debtviewmoney_menu, menu);
                else
                    inflater.inflate(R.menu.debtviewmoneyclosed_menu, menu);
            }
            
            // findItem returns null when the inflated menu lacks these ids, or when nothing was
            // inflated. The resulting exception is caught, and the menu is left as inflated.
            try {
                menu.findItem(R.id.debtview_attach).setVisible(!hasImage);
                menu.findItem(R.id.debtview_attach_delete).setVisible(hasImage);
            } catch(Exception ex) {}

        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        
        // Before mDebt is loaded, every item, including up, is consumed without action.
        if (mDebt != null) {
            Intent intent = new Intent();
            int id = menuItem.getItemId();
            if (id == R.id.debtview_edit){
                IouApp.setIntentClass(intent, EditItem.class.getSimpleName());
                intent.putExtra(IouApp.ns() + ".ItemId", String.valueOf(mDebt.id));
                startActivity(intent);
                
            } else if (id == R.id.debtview_delete) {
                deleteDebt();
                
            } else if(id == R.id.debtview_payment) {

                // A payment can only be added to an open debt; on a closed one the item does
                // nothing.
                if (mDebt.status == 1) {
                    IouApp.setIntentClass(intent, CreatePayment.class.getSimpleName());
                    intent.putExtra(IouApp.ns() + ".ItemId", String.valueOf(mDebt.id));
                    startActivity(intent);
                }
                
            } else if (id == R.id.debtview_attach_delete) {
                // Removes the stored photo file for this debt id. The broadcast tells listeners
                // that data changed.
                FileWriter.delete(mDebt.id);
                IouApp.getInstance().sendBroadcastDataChanged();
                
            } else if (id == R.id.debtview_attach) {
                // Non-pro users get the upgrade dialog. Pro users go through the storage
                // permission request, and its result opens the gallery/camera chooser.
                if(!IouApp.pro())
                    showDialog(IOUPRO_DIALOG);
                else
                    PermissionRequest.start(this, PR_STORAGE_FOR_ATTACH, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            } else {
                //applies for up button
                finish();
                return false;
            }
        }
        return true;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (requestCode == REQUEST_PHOTO) {
            if(resultCode == RESULT_OK) {
                // ACTION_IMAGE_CAPTURE with no output URI returns only a small bitmap in the
                // "data" extra. That bitmap is what gets written as <id>.jpg, the name
                // loadItemPhoto looks for.
                Bitmap photo = (Bitmap) data.getExtras().get("data");
                boolean result = FileWriter
                        .writeBitmapAsJpg(photo, String.valueOf(mDebt.id) + ".jpg");
                if (result) {
                    Toast.makeText(IouApp.getContext(), "Photo saved", Toast.LENGTH_SHORT).show();
                    IouApp.getInstance().sendBroadcastDataChanged();
                } else
                    Toast.makeText(IouApp.getContext(), "SD is not available!", Toast.LENGTH_SHORT).show();
            }

        } else if (requestCode == PICK_PHOTO) {
            if(resultCode == RESULT_OK) {
                
                Uri selectedImageUri = data.getData();
                Log.d("AttachPic", selectedImageUri.toString());
                
                boolean result = false;
                
                // The chosen content URI is turned into a file path so that FileWriter can copy
                // the file. A null path, or any exception while copying, leaves result false and
                // shows the error toast.
                String selectedPath = getPath(selectedImageUri);
                if (selectedPath != null) {
                    try {
                        File sf = new File(selectedPath);
                        result = FileWriter.writeFileAsJpg(sf, String.valueOf(mDebt.id) + ".jpg");
                    } catch (Throwable ex) {}
                }
                
                if (result) {
                    Toast.makeText(IouApp.getContext(), "Photo saved", Toast.LENGTH_SHORT).show();
                    IouApp.getInstance().sendBroadcastDataChanged();
                } else
                    Toast.makeText(IouApp.getContext(), R.string.toast_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @SuppressLint("NewApi")
    private String getPath(Uri uri) {
        if (uri == null)
            return null;
        String[] projection = { MediaStore.Images.Media.DATA };
        
        Cursor cursor = null;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT){
            try {
                // A media document id such as "image:57" splits to "57", which is then matched
                // against the _ID column of external images. A URI that is not a document, or an
                // id with no colon, throws here, so the cursor stays null.
                String wholeID = DocumentsContract.getDocumentId(uri);
                String id = wholeID.split(":")[1];
                String sel = MediaStore.Images.Media._ID + "=?";
                cursor = getContentResolver().
                        query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, sel, new String[]{ id }, null);
            } catch(Throwable ex) {}
        }
        // The fallback query asks the given URI directly for its DATA column.
        if (cursor == null)
            cursor = getContentResolver().query(uri, projection, null, null, null);
        // A null cursor, an empty one or one without the DATA column throws and yields null, which
        // the caller reports with an error toast.
        try {
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String path = cursor.getString(column_index);
            // The cursor is closed on both the success path and the error path.
            cursor.close();
            return path;
        } catch(RuntimeException ex) {
            if (cursor != null) cursor.close();
            return null;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        
        switch(id) {

        case IOUPRO_DIALOG:
            dialog = AlertDialogBuilder.create(this,"   IOU Pro", res
                    .getString(R.string.dlg_ioupro2)).setIcon(R.drawable.ic_premium)
                    .setPositiveButton(R.string.btn_purchase,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog,
                                        int id)
                                {
                                    // Cancels the prompt before opening the IouFull purchase
                                    // screen.
                                    dialog.cancel();
                                    Intent intentPro = new Intent();
                                    IouApp.setIntentClass(intentPro, IouFull.class.getSimpleName());
                                    startActivity(intentPro);
                                }
                            })
                    .setNegativeButton(R.string.btn_cancel,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog,
                                        int id)
                                {
                                    dialog.cancel();
                                }
                            }).create();
            break;
            
        case SYNC_DIALOG:
            // This progress dialog stays up while a SyncThread runs. Only the sync Handlers in
            // startSync and startUnshare dismiss it, and only once total reaches 100.
            ProgressDialog syncprogressdialog = new ProgressDialog(this, R.style.IOUWhite_Dialog_NoTitleBar);
            syncprogressdialog.setMessage(res.getString(R.string.other_sharing));
            dialog = syncprogressdialog;
            break;
            
        case SYNC_PROMPT_DIALOG:
            dialog = AlertDialogBuilder.create(this,"IOUTool.net", res
                    .getString(R.string.dlg_sync_share))
                    .setPositiveButton(R.string.btn_signin, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog,
                                int id)
                        {
                            dialog.cancel();
                            // Sign-in goes through startWebActivity, which opens SignIn. The sync
                            // Handlers use the same path when they get result 21.
                            startWebActivity();
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog,
                                        int id)
                                {
                                    dialog.cancel();
                                }
                            }).create();

            break;

        }
        return dialog;
    }

    /**
     * Repeats bindView's ellipsis check once the title has been laid out. The listener removes
     * itself after the first layout that has at least one line, so later title changes are handled
     * only by bindView.
     */
    private void setOnGlobalLayoutListener() {
        if (toolbarLayout != null) {
            ViewTreeObserver vto = txtTitle.getViewTreeObserver(); 
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Layout l = txtTitle.getLayout();
                    if (l != null) {
                        int lines = l.getLineCount();
                        if (lines > 0) {
                            if (l.getEllipsisCount(lines-1) > 0) {
                                toolbarLayout.setExpandedTitleTextAppearance(R.style.Base_TextAppearance_IOU_Title);
                            }
                            
                            IouApp.removeOnGlobalLayoutListener(txtTitle, this);
                        }
                    }
                }
            });
        }
    }

    /**
     * Chooses the header image in order: the stored photo file first, then the linked contact's
     * photo, otherwise nothing. It keeps hasImage, mLoadedPhotoContactId and the scrims consistent
     * with that choice.
     */
    private void loadItemPhoto() {
        
        // Success fades the image in, if the animation loaded, and turns on the scrims; an error
        // turns them off. The same callback serves both file photos and contact photos.
        com.squareup.picasso.Callback picassoCallback = new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
                try {
                    if (fadeInAnimation != null){
                        imgPhoto.startAnimation(fadeInAnimation);
                    }
                } catch(Exception ex) {}

                setToolbar(true);
            }

            @Override
            public void onError() {
                setToolbar(false);
            }
        };
        
        // The scrims stay off until Picasso reports success, or a contact photo already shown is
        // kept, so the header is not darkened over an empty image.
        setToolbar(false);
        
        // Without storage permission the file is never looked for, so the code drops straight to
        // the contact photo or to no image.
        boolean hasFileWriteAccess = PermissionRequest.safeCheckPermission(this
                , Manifest.permission.WRITE_EXTERNAL_STORAGE) == PermissionRequest.PERMISSION_WAS_GRANTED;
        
        File photoFile = null;
        if(hasFileWriteAccess) {
            try {
                // The stored photo is the external storage root + "/IOU/" + debt id + ".jpg". For
                // example, debt 42 gives .../IOU/42.jpg, the same file name onActivityResult
                // passes to FileWriter. It is looked for only when the storage check returns
                // PERMISSION_WAS_GRANTED.
                photoFile = new File(Environment.getExternalStorageDirectory() + "/IOU/" + String.valueOf(mDebt.id) + ".jpg");
            } catch(Throwable e) {}
        }
        
        if (photoFile != null && photoFile.exists()) {
            // load item's photo
            hasImage = true;
            // Resetting this id means that if the file is later removed, the contact photo is
            // requested again instead of being skipped as already loaded.
            mLoadedPhotoContactId = -1L;
            
            // skipMemoryCache makes Picasso read the file again. The same <id>.jpg path is reused
            // whenever the photo is replaced, so a cached bitmap could otherwise be stale.
            Picasso.with(this).load(photoFile).noFade().fit().centerCrop()
                .skipMemoryCache()
                .into(imgPhoto, picassoCallback);
            
        } else {
            
            // hasImage stays false for contact photos, so the menu offers attach rather than
            // delete, and tapping the header does not open them.
            if (mHasContactsPermission && mDebt.contact != null) {
                hasImage = false;
                
                // load contact photo once
                if (mLoadedPhotoContactId != mDebt.contact.contactId){
                    mLoadedPhotoContactId = mDebt.contact.contactId;
                    
                    Log.d("Contacts", "Loading photo for contact id: " + String.valueOf(mDebt.contact.contactId));
                    Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI
                        , mDebt.contact.contactId);

                    Picasso.with(this).load(uri).noFade().fit().centerCrop()
                    .skipMemoryCache()
                    .into(imgPhoto, picassoCallback);
                } else if (imgPhoto.getDrawable() != null) {
                    // The photo loaded before is still shown, so its scrims come back.
                    setToolbar(true);
                }
                
            } else {
                // no contacts access or contact not set
                imgPhoto.setImageDrawable(null);
                hasImage = false;
                mLoadedPhotoContactId = -1L;
                
                setToolbar(false);
            }
        }
        // Triggers onCreateOptionsMenu again so the attach/delete items follow the hasImage value
        // set above.
        invalidateOptionsMenu(); 
    }
    
    private void setToolbar(boolean hasImage) {
        // Resource 0 removes the background, so the scrim view shows nothing.
        if (scrimBottom != null)
            scrimBottom.setBackgroundResource(hasImage ? R.drawable.scrim_bottom : 0);
        
        if (scrimTop != null)
            scrimTop.setBackgroundResource(hasImage ? R.drawable.scrim_top : 0);
    }

    /**
     * Asks whether to record the periodic payment due on paymentDue, using paymentMessage for the
     * prompt. The item and the due date are captured when the dialog opens, so a rebind that
     * replaces mDebt does not change what the confirmation acts on.
     */
    public void addPeriodicPayment() {
        final Item fItem = mDebt;
        final DateFormat tf = DateFormat.getDateInstance();
        final Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(mDebt.paymentDue);
        
        AlertDialogBuilder.create(this, "", paymentMessage())
                .setPositiveButton(R.string.viewdebt_add_payment, new Dialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        
                        String comment = res.getString(R.string.viewdebt_payment) + ", "
                                + tf.format(c1.getTime());
                        
                        // If more remains than one payment, a payment of fItem.payment is
                        // recorded; otherwise the debt is closed instead. For example, curamount
                        // 100 and payment 30 records 30, while curamount 30 and payment 30 closes
                        // the debt.
                        if (fItem.curamount > fItem.payment) {
                            DebtController.createPayment(
                                    fItem, fItem.payment, comment, false, null, fItem.paymentPeriod);
                            
                            Toast.makeText(getApplicationContext(),
                                    res.getString(R.string.toast_paymentsaved), Toast.LENGTH_SHORT).show();
                            IouApp.getSettings().setNeedSync(true);
                            IouApp.getInstance().sendBroadcastDataChanged();
                        } else {
                            DebtController.close(fItem.id, true, comment, null);
                            Toast.makeText(getApplicationContext(),
                                    R.string.toast_debtclosed, Toast.LENGTH_SHORT).show();
                            IouApp.getSettings().setNeedSync(true);
                            // Destroying loader 1 before finishing stops further load results from
                            // reaching this closing activity.
                            getSupportLoaderManager().destroyLoader(1);
                            IouApp.getInstance().sendBroadcastDataChanged();
                            finish();
                    }}})
                .setNegativeButton(R.string.btn_cancel, null).show();
    }
    
    /**
     * Asks to confirm before closing an open debt. Money debts (type 1) also get a payment button
     * that opens CreatePayment, with cancel moved to the neutral position.
     */
    private void closeDebt() {
        if (mDebt.status == 1) {
            DialogInterface.OnClickListener listenerAddPayment = new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                  Intent intent = new Intent();
                  IouApp.setIntentClass(intent, CreatePayment.class.getSimpleName()); 
                  intent.putExtra(IouApp.ns() + ".ItemId", String.valueOf(mDebt.id));
                  startActivity(intent);
              }
            };
              
            // type 1: money debt
            AlertDialog.Builder builder = AlertDialogBuilder.create(this, 0
                    , mDebt.type == 1 ? R.string.dlg_close_or_payment : R.string.dlg_closedebt);
          
            builder
            .setPositiveButton(R.string.btn_close, new Dialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    DebtController.close(mDebt.id, false, "", null);

                    Toast.makeText(getApplicationContext(), R.string.toast_debtclosed, Toast.LENGTH_SHORT).show();
                    IouApp.getSettings().setNeedSync(true);
                    // Sets SyncRoot's closedDebt flag in addition to the sync flag. In the shown
                    // code, only this manual close sets it.
                    SyncRoot.instance().closedDebt = true;
                    getSupportLoaderManager().destroyLoader(1);
                    IouApp.getInstance().sendBroadcastDataChanged();
                    finish();
                    
                    }
            });
            
            if (mDebt.type == 1) {
                builder.setNeutralButton(R.string.btn_cancel, null);
                builder.setNegativeButton(R.string.other_payment, listenerAddPayment);
            } else {
                builder.setNegativeButton(R.string.btn_cancel, null);
            }

            builder.show();
        }
    }

    private void deleteDebt() {
      // Deletion needs confirmation; the debt is then removed, marked for sync, the loader is
      // dropped and the screen closes.
      AlertDialogBuilder.create(this, 0, R.string.dlg_deletedebt)
            .setPositiveButton(R.string.btn_delete, new Dialog.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                  DebtController.delete(mDebt.id);
                  Toast.makeText(getApplicationContext()
                      , R.string.toast_debtdeleted
                      , Toast.LENGTH_SHORT).show();
                  
                  IouApp.getSettings().setNeedSync(true);
                  getSupportLoaderManager().destroyLoader(1);
                  IouApp.getInstance().sendBroadcastDataChanged();
                  finish();
              }}).setNegativeButton(R.string.btn_cancel, null).show();
    }

    private void reopenDebt() {
        // Reopening has no confirmation and leaves the screen open. The button icon and the menu
        // update only when the next load is bound.
        DebtController.reopen(mDebt);
        
        Toast.makeText(this, R.string.toast_debtreopened, Toast.LENGTH_SHORT).show();
        IouApp.getSettings().setNeedSync(true);
        IouApp.getInstance().sendBroadcastDataChanged();
    }
    
    /**
     * Builds the prompt "<add payment text> <amount>, <date>?". The amount part is empty when
     * payment is 0. When curamount does not exceed payment, the remaining curamount is shown and
     * the close-debt text is appended; for example, curamount 20 and payment 50 shows 20 with the
     * close wording.
     */
    private String paymentMessage() {
        String message;
        DateFormat df = DateFormat.getDateInstance();
        
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(mDebt.paymentDue);
        
        if (mDebt.curamount > mDebt.payment ) {
            String amount = (mDebt.payment == 0 ? "" : Settings.formatCurrency(mDebt.payment, mDebt.currency) + ", ");
            message = res.getString(R.string.dlg_addpayment) + " " + amount + df.format(cal.getTime()) + "?";
        } else {
            String amount = (mDebt.payment == 0 ? "" : Settings.formatCurrency(mDebt.curamount, mDebt.currency) + ", ");
            message = res.getString(R.string.dlg_addpayment) + " " + amount  + df.format(cal.getTime()) + " " + res.getString(R.string.dlg_andclosedebt) + "?";
        }

        return message;
    }
    
    protected void startWebActivity() {
            Intent webIntent = new Intent();
            IouApp.setIntentClass(webIntent, SignIn.class.getSimpleName());
            startActivity(webIntent);
    }

    private void startAttachPic() {
        // Item positions matter: 0 is the gallery chooser and 1 is the camera, as the switch below
        // maps them.
        final String[] dataDialogItems = {
                res.getString(R.string.mainmenu_attach_gallery) ,
                res.getString(R.string.mainmenu_attach_camera)
        };
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.IOUWhite_Dialog);
        builder.setItems(dataDialogItems, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();

                switch (item) {
                case 0:
                    startPickPhoto();
                    break;
                case 1:
                    Toast.makeText(IouApp.getContext(), R.string.toast_loadingcamera, Toast.LENGTH_SHORT).show();
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                    }
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(cameraIntent, REQUEST_PHOTO);
                    break;
                }
            }
        });

        builder.setNegativeButton(R.string.btn_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    private void startPickPhoto() {
        // GET_CONTENT is the main chooser target and ACTION_PICK on external images is offered as
        // an extra entry. Either result comes back as PICK_PHOTO and is resolved by getPath.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");

        Intent pickIntent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickIntent.setType("image/*");

        Intent chooserIntent = Intent.createChooser(intent, res.getString(R.string.mainmenu_attach_gallery));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});

        startActivityForResult(chooserIntent, PICK_PHOTO);
    }

    protected void setShared(Item item) {
        // share types 3 and 4 hide the close/reopen button
        if (item.shareType == 3
            || item.shareType == 4) {
            
            // Nothing in the shown code makes the button visible again, so it stays hidden for the
            // rest of this activity.
            fab.setVisibility(View.GONE);
        }
    }

    /**
     * Sharing needs a contact name and a signed-in web account. reloadSettings runs first so a
     * sign-in completed elsewhere is seen. Share types 1 and 2 lead to unsharing, type 0 leads to
     * inviting, and any other type does nothing.
     */
    public void share() {
        if (TextUtils.isEmpty(mDebt.contactname)){
            Toast.makeText(IouApp.getContext(), R.string.toast_contactnotset, Toast.LENGTH_SHORT).show();
            
        } else {
            IouApp.reloadSettings();
            if (IouApp.getSettings().WebAuthEmail.equals("")) {
                showDialog(SYNC_PROMPT_DIALOG);
            } else {
                // share type 0: not shared yet
                if (mDebt.shareType == 0){
                    // An unshared debt with no uid is synced first; startSync then opens
                    // SendInvite if the item is still unshared. A debt that already has a uid goes
                    // straight to the invite.
                    if(TextUtils.isEmpty(mDebt.uid)){
                        startSync();
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra(IouApp.ns() + ".CntName", mDebt.contactname);
                        intent.putExtra(IouApp.ns() + ".ItemId", String.valueOf(mDebt.id));
                        IouApp.setIntentClass(intent, SendInvite.class.getSimpleName());
                        startActivity(intent);
                    }
                    
                } else if (mDebt.shareType == 1
                    || mDebt.shareType == 2) {
                    
                    unshareDebt();
                    
                }
            }
        }
    }

    private void unshareDebt() {
        
      AlertDialogBuilder.create(this, 0, R.string.dlg_unshare)
            .setPositiveButton(R.string.btn_yes, new Dialog.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                  startUnshare(mDebt.contactname, mDebt.id);
            }}).setNegativeButton(R.string.btn_no, null).show();
    }
    
    protected void startSync() {
        showDialog(SYNC_DIALOG);
        // The Handler is created on the calling UI thread, so handleMessage can touch dialogs and
        // views. Each message carries "total" and "result", and only total of 100 or more is
        // treated as finished.
        SyncThread thread = new SyncThread(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int total = msg.getData().getInt("total");
                int result = msg.getData().getInt("result");
                if (total >= 100) {
                    dismissDialog(SYNC_DIALOG);
                    // result 21: not signed in
                    if (result == 21)
                        startWebActivity();
                    else {
                        DBAdapter da = IouApp.getDBAdapter();
                        // The item is read again from the database, because the sync may have
                        // given it a share type. If so, setShared hides the close/reopen button;
                        // otherwise the invite screen opens with the fresh contact name.
                        Item tItem = da.getItem(mItemId);
                        if (tItem.shareType != 0)
                            setShared(tItem);
                        else {
                            Intent intent = new Intent();
                            intent.putExtra(IouApp.ns() + ".CntName", tItem.contactname);
                            intent.putExtra(IouApp.ns() + ".ItemId", String.valueOf(tItem.id));
                            IouApp.setIntentClass(intent, SendInvite.class.getSimpleName());
                            startActivity(intent);
                        }
                    }
                    
                    // Result 0 re-arms the automatic sync schedule through NotificationController,
                    // after the outcome above has been handled.
                    if(result == 0)
                        NotificationController.reinitAutoSync();
                }
            }
        });
        thread.start();
    }
    
    /**
     * Runs the unshare sync for the given contact and item. Results 0 and 100 show success and
     * close the screen, 101 shows the generic error, 21 opens sign-in, and any other code is
     * reported by SyncController.
     */
    protected void startUnshare(String contactName, long itemId) {
        showDialog(SYNC_DIALOG);
        SyncThread thread = new SyncThread(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int total = msg.getData().getInt("total");
                int result = msg.getData().getInt("result");
                if (total >= 100) {
                    dismissDialog(SYNC_DIALOG);

                    if (result == 0
                            || result == 100) {
                                
                        Toast.makeText(IouApp.getContext()
                            , R.string.toast_unshared
                            , Toast.LENGTH_SHORT).show();
                                
                        finish();
                                
                    } else if (result == 101)
                        Toast.makeText(IouApp.getContext()
                            , R.string.toast_error
                            , Toast.LENGTH_SHORT).show();
                    
                    else if (result == 21)
                        startWebActivity();
                    
                    else
                        SyncController.showResultMessage(IouApp.getContext(), result);
                }
            }
        }, contactName, "", "", itemId, false);

        thread.start();
    }

    @Override
    public Loader<DebtLoader.DataContainer> onCreateLoader(int id, Bundle args)
    {
        Log.d("LoaderCallbacks", "+++ ViewItem.onCreateLoader() called! +++");
        
        // Arguments come from loaderArgs, so the loader sees the debt id and payment order that
        // were current when it was created.
        return new DebtLoader(this, args);
    }

    @Override
    public void onLoadFinished(Loader<DebtLoader.DataContainer> loader, DebtLoader.DataContainer data)
    {        
        Log.d("LoaderCallbacks", "+++ ViewItem.onLoadFinished() called! +++ ");
        
        // A null result is turned into an empty container, so it takes the same finish path as a
        // missing debt.
        if(data == null)
            data = new DebtLoader.DataContainer();
        
        if(data.debt == null) {
            finish();
        } else {
            bindView(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<DebtLoader.DataContainer> loader)
    {
        Log.d("LoaderCallbacks", "+++ ViewItem.onLoaderReset() called! +++");
        // Clears the payment list so the adapter keeps no data from the loader being reset.
        adapter.updateDataset(null, null);
    }
    
    /**
     * Builds the loader arguments: "DebtId" from mItemId, and the payment sort order read from
     * settings at this moment.
     */
    protected Bundle loaderArgs() {
        Bundle args = new Bundle();
        args.putLong("DebtId", mItemId);
        args.putBoolean("OrderPaymentsAsc", IouApp.getSettings().OrderPaymentsAsc);
        return args;
    }
}
