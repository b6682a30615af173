/*
 * Screen for adding a new debt entry or editing an existing one, either money (type 1) or a thing
 * (type 0), with a contact, dates, a currency, a recurring date and a payment schedule. onCreate
 * binds the views and listeners, then loadItem takes the item id from the launching intent or the
 * saved state and either fills the form from the database or starts a blank Item. Date fields open
 * picker dialogs whose results pass through the set*Date methods, which keep four Calendar fields
 * and matching boolean flags in step with the visible text. saveItem reads those flags, calendars
 * and views back into the Item, records an edited money amount as a Payment, writes through
 * DBAdapter and rebuilds the item's notifications. The contact photo follows the name field
 * through tryLoadingPic.
 */
package alrolor.iou.core.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import alrolor.iou.core.IouApp;
import alrolor.iou.core.R;
import alrolor.iou.core.business.NotificationController;
import alrolor.iou.core.business.PermissionRequest;
import alrolor.iou.core.data.ContactGetter;
import alrolor.iou.core.data.DBAdapter;
import alrolor.iou.core.data.Item;
import alrolor.iou.core.data.Payment;
import alrolor.iou.core.data.Settings;
import alrolor.iou.core.data.SimpleContact;
import alrolor.iou.core.data.SpinnerModel;
import alrolor.iou.core.helpers.NumHelper;
import alrolor.iou.core.views.AlertDialogBuilder;
import alrolor.iou.core.views.RoundedImageView;

public class EditItem extends LockAwareActivity {
    /**
     * Managed-dialog ids handled by onCreateDialog; each id maps to one case in its switch.
     */
    private static final int DUE_DATE_DIALOG_ID = 0;
    private static final int CREATEDATE_DIALOG_ID = 5;
    private static final int REOCCURDATE_DIALOG_ID = 6;
    private static final int PAYMENT_DIALOG_ID = 11;
    private static final int IOUPRO_DIALOG = 13;

    /**
     * Request code passed to PermissionRequest.start for READ_CONTACTS and matched in
     * onRequestPermissionsResult before the contact picker opens.
     */
    private static final int PR_CONTACTS_FOR_PICK_CONTACT = 52;

    /**
     * Request code for the contact picker started by pickContact; onActivityResult reads only
     * results that carry it together with RESULT_OK.
     */
    private static final int PICK_CONTACT_REQUEST = 1;

    private Settings settings;

    private ContentResolver cr;

    private Resources res;

    private EditText txtTitle, txtAmount, txtCurrency,
            txtComment,
            txtDueDate, txtStartDate, txtPaymentAmount;

    private AutoCompleteTextView txtContact;

    /**
     * The fake fields are disabled placeholders shown while the matching period spinner is at
     * position 0; the real fields replace them once a period is chosen.
     */
    private AppCompatEditText txtReoccurDate, txtPaymentDate,
            txtReoccurDateFake, txtPaymentDateFake;

    private Spinner spinCurrency, spinReoccur, spinPayment;

    /**
     * Takes focus whenever a date field gains it, so the date field never keeps focus and the next
     * tap fires its focus listener again.
     */
    private LinearLayout llFocusDummy;

    /**
     * rlPayment1 and rlPayment2 hold the payment schedule rows and, like rlAmount, are shown only
     * for money items.
     */
    private RelativeLayout rlAmount, rlTitle, rlPayment1, rlPayment2;

    private SwitchCompat swDirection, swType;

    private ImageButton btnContact, btnRemoveDueDate, btnRemoveStartDate;

    private RoundedImageView imgPhoto;

    private Item item;
    /**
     * Each calendar holds the date that saveItem writes, but only while its flag below is true;
     * the set*Date methods keep each pair in step.
     */
    private Calendar calDueDate = Calendar.getInstance();
    private Calendar calStartDate = Calendar.getInstance();
    private Calendar calReoccur = Calendar.getInstance();
    private Calendar calPayment = Calendar.getInstance();
    private ContactGetter cg = ContactGetter.instance();

    /**
     * Set true by a non-zero value in the matching set*Date method and false by zero; saveItem
     * uses them to choose between the calendar value and 0.
     */
    private boolean dueDateSet = false;
    private boolean createDateSet = false;
    private boolean reoccurSet = false;
    private boolean paymentSet = false;
    /**
     * Becomes true once the last currency spinner entry is picked and is never set back, so from
     * then on saveItem takes the currency from txtCurrency.
     */
    private boolean customCurrency = false;

    /**
     * Photo state for tryLoadingPic: 0 means the stored file has not been checked yet, 1 means
     * there is no file so the contact photo is used, 2 means the stored file is shown.
     */
    private int hasPhoto = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        settings = IouApp.getSettings();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.edititem);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        res = this.getResources();
        cr = IouApp.getContext().getContentResolver();

        txtContact = (AutoCompleteTextView)findViewById(R.id.edititem_txt_contact);
        txtTitle = (EditText)findViewById(R.id.edititem_txt_name);
        txtAmount = (EditText)findViewById(R.id.edititem_txt_amount);
        txtCurrency = (EditText)findViewById(R.id.edititem_txt_currency);
        txtComment = (EditText)findViewById(R.id.edititem_txt_comment);
        txtStartDate = (EditText)findViewById(R.id.edititem_txt_startdate);
        txtDueDate = (EditText)findViewById(R.id.edititem_txt_duedate);
        txtReoccurDate = (AppCompatEditText)findViewById(R.id.edititem_txt_reoccurdate);
        txtPaymentDate = (AppCompatEditText)findViewById(R.id.edititem_txt_paymentdate);
        txtReoccurDateFake = (AppCompatEditText)findViewById(R.id.edititem_txt_reoccurdate_fake);
        txtPaymentDateFake = (AppCompatEditText)findViewById(R.id.edititem_txt_paymentdate_fake);
        txtPaymentAmount = (EditText)findViewById(R.id.edititem_txt_paymentamount);
        spinCurrency = (Spinner)findViewById(R.id.edititem_spin_currency);
        spinReoccur = (Spinner)findViewById(R.id.edititem_spin_reoccur);
        spinPayment = (Spinner)findViewById(R.id.edititem_spin_payment);
        btnRemoveDueDate = (ImageButton)findViewById(R.id.edititem_btn_duedate_remove);
        btnRemoveStartDate = (ImageButton)findViewById(R.id.edititem_btn_startdate_remove);
        btnContact = (ImageButton)findViewById(R.id.edititem_btn_contact);

        llFocusDummy = (LinearLayout)findViewById(R.id.edititem_ll_focus_dummy);

        rlAmount = (RelativeLayout)findViewById(R.id.edititem_rl_amount);
        rlTitle = (RelativeLayout)findViewById(R.id.edititem_rl_title);
        rlPayment1 = (RelativeLayout)findViewById(R.id.edititem_rl_payment_1);
        rlPayment2 = (RelativeLayout)findViewById(R.id.edititem_rl_payment_2);
        swDirection = (SwitchCompat)findViewById(R.id.edititem_sw_direction);
        swType = (SwitchCompat)findViewById(R.id.edititem_sw_type);
        imgPhoto = (RoundedImageView) findViewById(R.id.edititem_avatar);

        swDirection.setText(res.getString(R.string.edititem_theirdebt).toUpperCase(Locale.getDefault()));
        swType.setText(res.getString(R.string.money).toUpperCase(Locale.getDefault()));

        txtStartDate.setHint(res.getString(R.string.list_created) + " " + res.getString(R.string.edititem_today));

        // The placeholders and the payment amount stay disabled until the spinner listeners below
        // enable the real fields.
        txtReoccurDateFake.setEnabled(false);
        txtPaymentDateFake.setEnabled(false);
        txtPaymentAmount.setEnabled(false);

        // Both period spinners start without the daily entry; loadItem reloads one with it only
        // for an item that already uses period 1.
        loadSpinner(spinReoccur, false);
        loadSpinner(spinPayment, false);

        // Contact autocompletion is offered only in the pro version; any failure while building
        // the adapter is swallowed and the field stays plain text entry.
        if (IouApp.pro()){
            try {
                Cursor c = ContactGetter.instance().emptyLookupQuery(getContentResolver());
                CursorAdapter acAdapter = ContactGetter.instance().createACAdapter(this, c);
                txtContact.setAdapter(acAdapter);
            }catch (Exception ex){ }
        }

        btnRemoveDueDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Zero clears the due date, hides this button and makes saveItem store duedate 0.
                setDueDate(0);
            }
        });

        btnRemoveStartDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // For an existing item setCreateDate turns 0 back into item.startdate, so this
                // clears only the date of a new item, which saveItem then stamps with the current
                // time.
                setCreateDate(0);
            }
        });

        btnContact.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The picker is not opened here; onRequestPermissionsResult opens it once
                // READ_CONTACTS is granted.
                PermissionRequest.start(EditItem.this, PR_CONTACTS_FOR_PICK_CONTACT, Manifest.permission.READ_CONTACTS);
            }
        });

        swType.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton sender, boolean isChecked) {
                // Checked means money (type 1): amount and payment rows show and the title hides.
                // Unchecked means a thing: resetting spinPayment to 0 lets its listener clear the
                // payment date and amount before the rows are hidden.
                if (isChecked) {
                    swType.setText(res.getString(R.string.money).toUpperCase(Locale.getDefault()));
                    rlTitle.setVisibility(View.GONE);
                    rlAmount.setVisibility(View.VISIBLE);
                    rlPayment1.setVisibility(View.VISIBLE);
                    rlPayment2.setVisibility(View.VISIBLE);
                }
                else {
                    swType.setText(res.getString(R.string.thing).toUpperCase(Locale.getDefault()));
                    rlTitle.setVisibility(View.VISIBLE);
                    rlAmount.setVisibility(View.GONE);
                    spinPayment.setSelection(0);
                    rlPayment1.setVisibility(View.GONE);
                    rlPayment2.setVisibility(View.GONE);
                }
            }
        });

        swDirection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton sender, boolean isChecked) {
                // Checked corresponds to direction 1 (their debt) in loadItem and saveItem.
                if (isChecked)
                    swDirection.setText(res.getString(R.string.edititem_theirdebt).toUpperCase(Locale.getDefault()));
                else
                    swDirection.setText(res.getString(R.string.edititem_mydebt).toUpperCase(Locale.getDefault()));
            }
        });

        // Date fields open a picker instead of keeping focus
        txtStartDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View sender, boolean focus) {
                if (focus) {
                    llFocusDummy.requestFocus();
                    showDialog(CREATEDATE_DIALOG_ID);
                }
            }
        });

        txtDueDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View sender, boolean focus) {
                if (focus) {
                    llFocusDummy.requestFocus();
                    showDialog(DUE_DATE_DIALOG_ID);
                }
            }
        });

        txtReoccurDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View sender, boolean focus) {
                if (focus) {
                    llFocusDummy.requestFocus();
                    // An empty field means no date has been chosen, so the picker should open one
                    // period from now: the calendar is reset to now, advanced by the selected
                    // period, and the cached dialog is dropped so onCreateDialog reads the new
                    // value.
                    if (TextUtils.isEmpty(txtReoccurDate.getText())) {
                        calReoccur.setTimeInMillis(System.currentTimeMillis());
                        NotificationController.addPeriodToCalendar(getSpinnerValue(spinReoccur), calReoccur);
                        removeDialog(REOCCURDATE_DIALOG_ID);
                    }
                    showDialog(REOCCURDATE_DIALOG_ID);
                }
            }
        });

        txtPaymentDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View sender, boolean focus) {
                if (focus) {
                    llFocusDummy.requestFocus();
                    // Same preparation as the recurring date, using the payment spinner's period
                    // and calPayment.
                    if (TextUtils.isEmpty(txtPaymentDate.getText())) {
                        calPayment.setTimeInMillis(System.currentTimeMillis());
                        NotificationController.addPeriodToCalendar(getSpinnerValue(spinPayment), calPayment);
                        removeDialog(PAYMENT_DIALOG_ID);
                    }
                    showDialog(PAYMENT_DIALOG_ID);
                }
            }
        });

        spinReoccur.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int pos, long id) {
                // Position 0 is the no-period entry: the disabled placeholder shows and the date
                // is cleared, so saveItem stores no recurrence.
                if (pos == 0) {
                    txtReoccurDate.setVisibility(View.GONE);
                    txtReoccurDateFake.setVisibility(View.VISIBLE);
                    setReoccurDate(0);
                }
                else {
                    // Without pro, a period may be kept only when the loaded item already recurs
                    // and reoccured is not 1. Otherwise the spinner is put back to 0, which runs
                    // this listener again with position 0, and the pro dialog opens.
                    if (IouApp.pro() || (item.reoccurPeriod != 0 && item.reoccured != 1)) {
                        txtReoccurDate.setVisibility(View.VISIBLE);
                        txtReoccurDateFake.setVisibility(View.GONE);
                        // Moving focus to an empty date field fires its focus listener, which
                        // opens the date picker right away.
                        if (TextUtils.isEmpty(txtReoccurDate.getText())) {
                            try {
                                txtReoccurDate.requestFocus();
                            }catch (Exception ex){}
                        }
                    }
                    else {
                        spinReoccur.setSelection(0);
                        showDialog(IOUPRO_DIALOG);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                parentView.setSelection(0);
            }
        });

        spinPayment.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int pos, long id) {
                // Position 0 also disables and empties the payment amount, so saveItem stores
                // payment, paymentDue and paymentPeriod as 0.
                if (pos == 0) {
                    txtPaymentDate.setVisibility(View.GONE);
                    txtPaymentDateFake.setVisibility(View.VISIBLE);
                    txtPaymentAmount.setEnabled(false);
                    setPaymentDate(0);
                    txtPaymentAmount.setText("");
                }
                else {
                    // Non-pro users may only keep a payment schedule the item already has;
                    // choosing a new one resets the spinner and shows the pro dialog.
                    if (IouApp.pro() || item.paymentPeriod != 0) {
                        txtPaymentDate.setVisibility(View.VISIBLE);
                        txtPaymentDateFake.setVisibility(View.GONE);
                        txtPaymentAmount.setEnabled(true);
                        if (TextUtils.isEmpty(txtPaymentDate.getText())) {
                            try {
                                txtPaymentDate.requestFocus();
                            }catch (Exception ex){}
                        }
                    }
                    else {
                        spinPayment.setSelection(0);
                        showDialog(IOUPRO_DIALOG);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                parentView.setSelection(0);
            }
        });

        spinCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int pos, long id) {
                // The last currency entry switches to free text: the field is prefilled with the
                // item's current currency and replaces the spinner for the rest of the screen's
                // life. Other positions change nothing here because saveItem reads the spinner
                // selection directly.
                if (pos == spinCurrency.getCount() - 1) {
                    txtCurrency.setVisibility(View.VISIBLE);
                    txtCurrency.setText(item.currency);
                    txtCurrency.requestFocus();
                    spinCurrency.setVisibility(View.GONE);
                    customCurrency = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                parentView.setSelection(0);
            }
        });

        // The photo is refreshed both when the autocomplete popup closes and when the contact
        // field loses focus.
        setDismissListener(txtContact);
        txtContact.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View sender, boolean focus) {
                if (!focus) {
                    tryLoadingPic();
                }
            }
        });

        // Without extras itemId stays 0; after recreation the id comes from onSaveInstanceState.
        // Zero from both sources means a new item.
        if (item == null) {
            Bundle extras = getIntent().getExtras();
            String sId = "";
            long itemId = 0;
            boolean their = true;
            String name = "";
            if (extras != null) {
                sId = extras.getString(IouApp.ns() + ".ItemId");
                itemId = Long.parseLong(sId);
                if (extras.containsKey(IouApp.ns() + ".CntName"))
                    name = extras.getString(IouApp.ns() + ".CntName");
                if (!TextUtils.isEmpty(name))
                    txtContact.setText(name);
                their = extras.getBoolean(IouApp.ns() + ".Direction");
            }
            if (itemId == 0) {
                try {
                    // savedInstanceState is null on a first start; the resulting exception is
                    // swallowed and itemId stays 0.
                    itemId = savedInstanceState.getLong("ItemId");
                }catch (Exception ex){}
            }
            loadItem(itemId, their);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // item.id is still 0 for an item not yet saved, so a recreated screen then loads as a new
        // item.
        super.onSaveInstanceState(savedInstanceState);
        // Save UI state changes to the savedInstanceState.
        savedInstanceState.putLong("ItemId", item.id);
    }

    @Override
    public void onResume() {
        super.onResume();
        lockIfNeeded();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d("PermissionRequest", String.format("onRequestPermissionsResult() requestCode=%s permissions=%s grantResults=%s",
                requestCode, Arrays.toString(permissions), Arrays.toString(grantResults)));

        PermissionRequest.Result result = new PermissionRequest.Result(permissions, grantResults);

        // Only the contact-pick request is handled. A fresh grant drops the contact cache and
        // broadcasts a data change before the picker opens; a denial does nothing.
        if (requestCode == PR_CONTACTS_FOR_PICK_CONTACT) {
            String p = Manifest.permission.READ_CONTACTS;
            if (result.grantedNow(p)) {
                ContactGetter.instance().dropCache();
                IouApp.getInstance().sendBroadcastDataChanged();
            }
            if (result.grantedNow(p) || result.wasGranted(p)) {
                pickContact();
            }
        }
    }

    /**
     * The picker intent comes from ContactGetter; its result arrives in onActivityResult under
     * PICK_CONTACT_REQUEST.
     */
    private void pickContact() {
        startActivityForResult(cg.getPickContactIntent(), PICK_CONTACT_REQUEST);
    }

    protected void loadItem(long id, boolean their) {
        // A non-zero id loads from the database; a missing item, or one whose status is not 1,
        // closes the screen instead of being edited.
        if (id != 0) {
            DBAdapter da = IouApp.getDBAdapter();
            item = da.getItem(id);

            if (item == null || item.status != 1) {
                finish();
                return;
            }

            swDirection.setChecked(item.direction == 1);
            swType.setChecked(item.type == 1);

            if (item.type == 0) {
                txtTitle.setText(item.name);
            }

            // saveItem reads these two switches only when item.id is 0, so they are locked for
            // existing items.
            swDirection.setEnabled(false);
            swType.setEnabled(false);

            // The field shows the current amount rather than the original one; saveItem compares
            // the edited value with curamount and records the difference as a payment.
            txtAmount.setText(Settings.formatCurrencyForEdit(item.curamount));
            txtComment.setText(item.comment);
            if (!TextUtils.isEmpty(item.contactname)) {
                txtContact.setText(item.contactname);
            }
            // A non-zero shareType locks the contact name field and the picker button.
            if (item.shareType != 0) {
                txtContact.setEnabled(false);
                btnContact.setEnabled(false);
                btnContact.clearColorFilter();
            }

            setDueDate(item.duedate);
            setCreateDate(item.startdate);

            // The recurrence is shown only while one is pending, meaning reoccurDate is set and
            // reoccured is 0; otherwise the spinner is put on the no-period entry.
            if (item.reoccurDate > 0 && item.reoccured == 0) {
                // The daily entry (value 1) is added only for an item that already uses it, so
                // setSpinnerSelection can find it.
                if (item.reoccurPeriod == 1) {
                    loadSpinner(spinReoccur, true);
                }
                setSpinnerSelection(spinReoccur, item.reoccurPeriod);
                setReoccurDate(item.reoccurDate);
            } else {
                spinReoccur.setSelection(0);
            }
            if (item.paymentPeriod != 0 && item.paymentDue != 0) {
                if (item.paymentPeriod == 1) {
                    loadSpinner(spinPayment, true);
                }
                setSpinnerSelection(spinPayment, item.paymentPeriod);
                setPaymentDate(item.paymentDue);
                txtPaymentAmount.setText(Settings.formatCurrencyForEdit(item.payment));
            } else {
                spinPayment.setSelection(0);
            }
            this.setTitle(R.string.title_edit);
        } else {
            item = new Item();
            swDirection.setChecked(their);
            swType.setChecked(true);
            this.setTitle(R.string.title_add);
        }

        // The currency to select falls back from the item's currency to the last used one and then
        // to "$"; if no entry matches, the spinner stays on its first entry.
        String[] currencies = IouApp.getSettings().getCurrenciesFor(item);
        ArrayAdapter<String> adapterCurrencies = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, currencies);
        adapterCurrencies.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinCurrency.setAdapter(adapterCurrencies);
        String curToSelect = item.currency;
        if (TextUtils.isEmpty(curToSelect))
            curToSelect = IouApp.getSettings().LastCurrency;
        if (TextUtils.isEmpty(curToSelect))
            curToSelect = "$";
        for (int i = 0; i< currencies.length; i++)
            if (currencies[i].equals(curToSelect))
            {
                spinCurrency.setSelection(i);
                break;
            }

        // Runs after item is assigned, because the stored photo path is built from item.id.
        tryLoadingPic();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.debtedit_menu, menu);
        return true;
    }

    /**
     * Stores the picked day at local midnight and routes it through setDueDate, which sets
     * dueDateSet and the field text.
     */
    private DatePickerDialog.OnDateSetListener mDueDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                      int dayOfMonth) {
                    calDueDate.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                    setDueDate(calDueDate.getTimeInMillis());
                }
            };

    private DatePickerDialog.OnDateSetListener mCreateDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                      int dayOfMonth) {
                    calStartDate.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                    setCreateDate(calStartDate.getTimeInMillis());
                }
            };

    /**
     * Only dates after now are kept. Because the time is set to midnight, picking today gives a
     * time earlier than now and is rejected; the calendar is then restored to its previous value,
     * so the shown date is unchanged.
     */
    private DatePickerDialog.OnDateSetListener mReoccurDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                      int dayOfMonth) {
                    long previous = calReoccur.getTimeInMillis();
                    calReoccur.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                    if (calReoccur.getTimeInMillis() > System.currentTimeMillis()) {
                        setReoccurDate(calReoccur.getTimeInMillis());
                    }
                    else {
                        calReoccur.setTimeInMillis(previous);
                        Toast.makeText(EditItem.this, "Date must not be in past", Toast.LENGTH_SHORT).show();
                    }
                }
            };

    /**
     * Unlike the recurring date, a past pick clears the payment date altogether. A valid pick
     * moves focus to the amount field when it is empty.
     */
    private DatePickerDialog.OnDateSetListener mPaymentSetListener =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                      int dayOfMonth) {
                    calPayment.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                    if (calPayment.getTimeInMillis() > System.currentTimeMillis()) {
                        setPaymentDate(calPayment.getTimeInMillis());
                        if (TextUtils.isEmpty(txtPaymentAmount.getText())) {
                            try {
                                txtPaymentAmount.requestFocus();
                            } catch (Exception ex) { }
                        }
                    }
                    else {
                        setPaymentDate(0);
                        Toast.makeText(EditItem.this, "Date must not be in past", Toast.LENGTH_SHORT).show();
                    }
                }
            };

    /**
     * Managed dialogs are built on the first showDialog for each id and reused afterwards. The
     * calendar values passed here are read only at that first build; the reoccur and payment
     * pickers are removed before they open on a newly computed date, so they are built again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // An id with no case below returns null.
        Dialog dialog = null;

        switch (id) {
            // The due and start date pickers are never removed, so they open on the calendar value
            // read when they were first built.
            case DUE_DATE_DIALOG_ID: {
                dialog = new DatePickerDialog(this,
                        IouApp.themeForDatepicker(),
                        mDueDateSetListener,
                        calDueDate.get(Calendar.YEAR),
                        calDueDate.get(Calendar.MONTH),
                        calDueDate.get(Calendar.DAY_OF_MONTH));
            }
            break;

            case CREATEDATE_DIALOG_ID: {
                dialog = new DatePickerDialog(this,
                        IouApp.themeForDatepicker(),
                        mCreateDateSetListener,
                        calStartDate.get(Calendar.YEAR),
                        calStartDate.get(Calendar.MONTH),
                        calStartDate.get(Calendar.DAY_OF_MONTH));
            }
            break;
            case REOCCURDATE_DIALOG_ID:
                dialog = new DatePickerDialog(this,
                        IouApp.themeForDatepicker(),
                        mReoccurDateSetListener,
                        calReoccur.get(Calendar.YEAR),
                        calReoccur.get(Calendar.MONTH),
                        calReoccur.get(Calendar.DAY_OF_MONTH));
                break;
            case PAYMENT_DIALOG_ID:
                dialog = new DatePickerDialog(this,
                        IouApp.themeForDatepicker(),
                        mPaymentSetListener,
                        calPayment.get(Calendar.YEAR),
                        calPayment.get(Calendar.MONTH),
                        calPayment.get(Calendar.DAY_OF_MONTH));
                break;
            case IOUPRO_DIALOG:
                // The purchase button opens the IouFull activity through IouApp.setIntentClass;
                // cancel only closes the dialog.
                dialog = AlertDialogBuilder.create(this, "   IOU Pro", res.getString(R.string.dlg_ioupro2))
                        .setIcon(R.drawable.ic_premium)
                        .setPositiveButton(R.string.btn_purchase, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.cancel();
                                Intent intentPro = new Intent();
                                IouApp.setIntentClass(intentPro, IouFull.class.getSimpleName());
                                startActivity(intentPro);
                            }
                        })
                        .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.cancel();
                            }
                        })
                        .create();
                break;
        }

        return dialog;
    }

    /**
     * A picked contact's display name replaces the field, or empties it when loadContact returns
     * null, and the photo is reloaded. Any exception, such as one from missing result data, is
     * swallowed.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            if (requestCode == PICK_CONTACT_REQUEST && resultCode == RESULT_OK) {
                SimpleContact contact = cg.loadContact(getContentResolver(), data.getData());
                txtContact.setText(contact == null ? "" : contact.displayName);
                tryLoadingPic();
            }
        } catch (Exception ex) {
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back saves first. When saveItem returns false the key is not passed to super.onKeyDown,
        // so the screen stays open while the incorrect amount toast shows.
        if (keyCode == KeyEvent.KEYCODE_BACK && !saveItem()) {
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem mItem) {
        final int itemId = mItem.getItemId();
        // The help dialog shows the inflated dlg_edithelp layout; its OK button only closes the
        // dialog.
        if (itemId == R.id.debtedit_help) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dlg_edithelp,
                    (ViewGroup) findViewById(R.id.edithelp_root));

            new AlertDialog.Builder(this, R.style.IOUWhite_Dialog)
                    .setView(layout)
                    .setPositiveButton(R.string.btn_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                }
                            }).show();

            return false;
        } else if (itemId == R.id.debtedit_save) {
            if (saveItem()) {
                finish();
            }
            return true;
        } else {
            // Any other item, such as the up arrow enabled in onCreate, closes the screen without
            // saving, unlike the back key.
            finish();
        }
        return false;
    }

    private boolean saveItem() {
        // A new item whose title (thing) or amount (money) is empty is not stored; returning true
        // lets the callers finish as if it had been saved.
        if (item.id == 0) {
            item.type = swType.isChecked() ? 1 : 0;
            if (item.type == 0) {
                if (TextUtils.isEmpty(txtTitle.getText())) {
                    return true;
                }
            } else {
                if (TextUtils.isEmpty(txtAmount.getText())) {
                    return true;
                }
            }
        }

        // Money items need a numeric amount; returning false keeps the screen open for correction.
        if (item.type == 1) {
            if (!NumHelper.checkIfNumber(txtAmount.getText().toString())) {
                Toast.makeText(getApplicationContext(),
                        R.string.toast_incorrectamount,
                        Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        DBAdapter da = IouApp.getDBAdapter();

        // A new item with no chosen date is stamped with now; an existing item keeps its date,
        // because setCreateDate refills it from item.startdate.
        if (item.id == 0 && !createDateSet) {
            item.startdate = System.currentTimeMillis();
        } else if (createDateSet) {
            item.startdate = calStartDate.getTimeInMillis();
        }

        item.contactname = txtContact.getText().toString();

        if (dueDateSet) {
            item.duedate = calDueDate.getTimeInMillis();
        } else {
            // A cleared due date is stored as 0.
            item.duedate = 0;
        }
        item.comment = txtComment.getText().toString();
        // Thing items leave currency untouched. For money, non-empty custom text wins; empty
        // custom text keeps the old currency or falls back to "$"; otherwise the spinner selection
        // is used. Named currencies are passed to Settings.addCurrency.
        if (item.type == 0) {
            item.name = txtTitle.getText().toString();
        } else if (customCurrency && !TextUtils.isEmpty(txtCurrency.getText())) {
            item.currency = txtCurrency.getText().toString().trim();
            IouApp.getSettings().addCurrency(item.currency);
        } else if (customCurrency && TextUtils.isEmpty(txtCurrency.getText()) && TextUtils.isEmpty(item.currency)) {
            item.currency = "$";
        } else if (!customCurrency) {
            item.currency = spinCurrency.getSelectedItem().toString();
            IouApp.getSettings().addCurrency(item.currency);
        }

        // The payment and the recurrence are stored only when both the flag and a non-zero spinner
        // position agree; any other case zeroes all their fields, so clearing either one removes
        // the schedule.
        double paymentAmount = NumHelper.strToDouble(txtPaymentAmount.getText().toString());
        if (paymentSet && spinPayment.getSelectedItemPosition() > 0) {
            item.payment = paymentAmount;
            item.paymentDue = calPayment.getTimeInMillis();
            item.paymentPeriod = getSpinnerValue(spinPayment);
        } else {
            item.payment = 0;
            item.paymentDue = 0;
            item.paymentPeriod = 0;
        }

        if (reoccurSet && spinReoccur.getSelectedItemPosition() > 0) {
            item.reoccurDate = calReoccur.getTimeInMillis();
            item.reoccurPeriod = getSpinnerValue(spinReoccur);
        } else {
            item.reoccurDate = 0;
            item.reoccurPeriod = 0;
        }

        // Only new items take their direction and starting amounts from the form; the amount
        // entered becomes both amount and curamount, while thing items store 0 for both.
        if (item.id == 0) {
            if (swDirection.isChecked()) {
                item.direction = 1;
            } else {
                item.direction = 0;
            }
            item.directioninit = item.direction;
            if (item.type == 0) {
                item.amount = 0;
                item.curamount = 0;
            }
            if (item.type == 1) {
                item.name = "";
                item.amount = NumHelper.strToDouble(txtAmount.getText().toString());
                item.curamount = item.amount;
            }
        } else {
            // For an existing money item, an edited amount is logged as a payment of the
            // difference. Example: curamount 100 edited to 60 gives payment.amount 40 for
            // direction 1 and -40 for direction 0.
            if (item.type == 1) {
                double newCurAmount = NumHelper.strToDouble(txtAmount.getText().toString());
                if (newCurAmount != item.curamount) {
                    // Record the changed amount as a payment
                    Payment payment = new Payment();
                    payment.itemid = item.id;
                    payment.date = System.currentTimeMillis();

                    payment.amount = item.curamount - newCurAmount;
                    payment.amountint = 0;
                    payment.type = 1;
                    if (item.direction == 0)
                        payment.amount *= -1;
                    payment.comment = "";

                    da.insertPayment(payment);
                    item.curamount = newCurAmount;
                    // Reaching 0 closes the item with status 2 and enddate set to now, and
                    // loadItem will then refuse to open it for editing.
                    if (item.curamount == 0) {
                        item.enddate = System.currentTimeMillis();
                        item.status = 2;
                    }
                }
            }
        }

        item.modified = System.currentTimeMillis();

        if (item.id == 0) {
            da.insertItem(item);
        } else {
            da.updateItem(item);
        }

        // Old notifications for the item are deleted and new ones built from the saved item, the
        // notification settings and calDueDate, then the alarm is set up again.
        NotificationController.deleteNotifsForItem(item.id);
        NotificationController.notifsForItem(item, settings.Notifs, settings.NotifsAdvance, settings.NotifsTime, calDueDate);
        NotificationController.reinitAlarm();

        // Marks the data as needing sync and broadcasts the change, the same broadcast sent after
        // a contacts grant.
        IouApp.getSettings().setNeedSync(true);
        IouApp.getInstance().sendBroadcastDataChanged();
        Toast.makeText(this, R.string.toast_debtsaved,
                Toast.LENGTH_SHORT).show();
        return true;
    }

    private void loadSpinner(Spinner spinner, boolean daily) {
        // The entry with value 1 and the daily label is inserted at index 1, right after the first
        // entry, which the listeners treat as no period.
        ArrayList<SpinnerModel> periodModels = SpinnerModel.loadPeriods(res);
        if (daily) {
            periodModels.add(1, new SpinnerModel(1, res.getString(R.string.other_daily)));
        }
        ArrayAdapter<SpinnerModel> periodAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, periodModels);
        periodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(periodAdapter);
    }

    private void setSpinnerSelection(Spinner spinner, int value) {
        // Linear scan on SpinnerModel.getIntValue; when nothing matches, the current selection is
        // left as it is.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            SpinnerModel model = (SpinnerModel) spinner.getAdapter().getItem(i);
            if (model.getIntValue() == value) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    private int getSpinnerValue(Spinner spinner) {
        // Reads the value of the selected entry, the same value setSpinnerSelection matches and
        // saveItem stores as a period.
        SpinnerModel model = (SpinnerModel) spinner.getSelectedItem();
        return (int) model.getIntValue();
    }

    /**
     * A non-zero value moves calReoccur to that date and sets reoccurSet; 0 clears the text and
     * the flag but leaves the calendar, which the focus listener recomputes once the text is
     * empty.
     */
    private void setReoccurDate(long millis) {
        if (millis != 0) {
            reoccurSet = true;
            calReoccur.setTimeInMillis(millis);
            DateFormat df = DateFormat.getDateInstance();
            String s = res.getString(R.string.edititem_reoccurdate) + ": "
                    + df.format(calReoccur.getTime());
            txtReoccurDate.setText(s);
        } else {
            reoccurSet = false;
            txtReoccurDate.setText("");
        }
    }

    /**
     * Same pattern for the payment date and paymentSet.
     */
    private void setPaymentDate(long millis) {
        if (millis != 0) {
            paymentSet = true;
            calPayment.setTimeInMillis(millis);
            DateFormat df = DateFormat.getDateInstance();
            String s = res.getString(R.string.list_payment) + " "
                    + df.format(calPayment.getTime());
            txtPaymentDate.setText(s);
        } else {
            paymentSet = false;
            txtPaymentDate.setText("");
        }
    }

    /**
     * Also shows the remove button only while a due date is set.
     */
    private void setDueDate(long millis) {
        if (millis != 0) {
            dueDateSet = true;
            calDueDate.setTimeInMillis(millis);
            DateFormat df = DateFormat.getDateInstance();
            String s = res.getString(R.string.list_due)
                    + " " + df.format(calDueDate.getTime());
            txtDueDate.setText(s);
            btnRemoveDueDate.setVisibility(View.VISIBLE);
        } else {
            dueDateSet = false;
            txtDueDate.setText("");
            btnRemoveDueDate.setVisibility(View.GONE);
        }
    }

    private void setCreateDate(long millis) {
        // An existing item cannot lose its start date, because 0 falls back to item.startdate and
        // the remove button appears only for new items. If that stored date is itself 0, the field
        // is cleared.
        if (millis == 0 && item.id != 0) {
            millis = item.startdate;
        }
        if (millis != 0) {
            createDateSet = true;
            calStartDate.setTimeInMillis(millis);
            DateFormat df = DateFormat.getDateInstance();
            String s = res.getString(R.string.list_created)
                    + " " + df.format(calStartDate.getTime());
            txtStartDate.setText(s);
            if (item.id == 0)
                btnRemoveStartDate.setVisibility(View.VISIBLE);
        } else {
            createDateSet = false;
            btnRemoveStartDate.setVisibility(View.GONE);
            txtStartDate.setText("");
        }
    }

    private void tryLoadingPic() {

        try {
            // The stored photo file is checked only once per screen; after state 2, later calls do
            // nothing.
            if (hasPhoto == 0) {
                File file = null;
                try {
                    // The file is named after the item id, so a new item looks for 0.jpg.
                    file = new File(Environment.getExternalStorageDirectory() + "/IOU/" + String.valueOf(item.id) + ".jpg");
                } catch (Throwable t) {
                }
                if (file != null && file.exists()) {
                    hasPhoto = 2;
                    Picasso.with(this).load(file).fit().centerCrop().into(imgPhoto);
                } else {
                    hasPhoto = 1;
                }
            }
            if (hasPhoto == 1) {
                // The contact is looked up by the trimmed text in the field; a match loads its
                // photo through Picasso with the person tile as placeholder, otherwise the tile
                // itself is shown.
                SimpleContact contact = ContactGetter.instance().lookup(cr, txtContact.getText().toString().trim(), true);
                if (contact != null) {
                    Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.contactId);
                    Picasso.with(this).load(uri).placeholder(R.drawable.tile_person_400).fit().centerCrop().into(imgPhoto);
                } else {
                    imgPhoto.setImageResource(R.drawable.tile_person_400);
                }
            }
        } catch (Exception ex) {
        }
    }

    @SuppressLint("NewApi")
    private void setDismissListener(AutoCompleteTextView txt) {
        // OnDismissListener exists from API 17; on older versions only focus loss refreshes the
        // photo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            txt.setOnDismissListener(new AutoCompleteTextView.OnDismissListener() {
                @Override
                public void onDismiss() {
                    tryLoadingPic();
                }
            });
        }
    }

}
