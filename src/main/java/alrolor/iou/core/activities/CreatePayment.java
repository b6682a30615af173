/*
 * Creates or edits one payment on a debt item. onCreate takes an item id and an optional payment
 * id from the intent extras, loads both through the DB adapter, and fills the amount, comment,
 * date and one of three radio buttons. Saving deletes any old payment and creates a new one
 * through DebtController, so an edit is really a replace. The calendar c and the dateSet flag are
 * shared by the date picker, setDate and saveItem; c is passed on as the payment date only while
 * dateSet is true. Save and delete are offered only for items with status 1 and a shareType other
 * than 3 or 4, and the back key follows the same rule.
 */
package alrolor.iou.core.activities;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Calendar;

import alrolor.iou.core.IouApp;
import alrolor.iou.core.R;
import alrolor.iou.core.business.DebtController;
import alrolor.iou.core.data.DBAdapter;
import alrolor.iou.core.data.Item;
import alrolor.iou.core.data.Payment;
import alrolor.iou.core.data.Settings;
import alrolor.iou.core.helpers.NumHelper;
import alrolor.iou.core.views.AlertDialogBuilder;

public class CreatePayment extends LockAwareActivity {


    /**
     * Stays null when there are no extras or the item id is "0". Then no menu is inflated and back
     * does not save.
     */
    private Item item;
    private Payment payment;
    private EditText txtAmount;
    private EditText txtComment;
    private EditText txtDate;
    private RadioButton radioDecrease;
    private RadioButton radioIncrease;
    private RadioButton radioDontChange;
    private ImageButton btnRemoveDate;
    private LinearLayout llFocusDummy;
    /**
     * Starts at the current time and seeds the date picker. After a pick or a loaded date it holds
     * that day.
     */
    private Calendar c = Calendar.getInstance();
    /**
     * True only while txtDate shows a date. saveItem uses it to choose between sending c or null.
     */
    private boolean dateSet = false;
    Resources res;

    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                      int dayOfMonth) {

                    // Hour, minute and second are zeroed so a picked date means local midnight of
                    // that day.
                    c.set(year, monthOfYear, dayOfMonth, 0, 0, 0);

                    setDate(c.getTimeInMillis());
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.createpayment);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        res = getResources();

        txtAmount = (EditText) findViewById(R.id.payment_txt_amount);
        txtComment = (EditText) findViewById(R.id.payment_txt_comment);
        txtDate = (EditText) findViewById(R.id.payment_txt_date);
        btnRemoveDate = (ImageButton) findViewById(R.id.payment_btn_date_remove);
        llFocusDummy = (LinearLayout) findViewById(R.id.payment_ll_focus_dummy);

        radioDecrease = (RadioButton) findViewById(R.id.payment_radio_decrease);
        radioIncrease = (RadioButton) findViewById(R.id.payment_radio_increase);
        radioDontChange = (RadioButton) findViewById(R.id.payment_radio_dontchange);

        // New payments default to decreasing the debt.
        radioDecrease.setChecked(true);

        txtDate.setHint(res.getString(R.string.crpayment_date) + ": " +
                res.getString(R.string.edititem_today));

        btnRemoveDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDate(0);
            }
        });
        txtDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View sender, boolean focus) {
                if (focus) {
                    // Focus moves straight to the dummy layout, so the date field never keeps
                    // focus. Each later tap focuses it again and reopens the picker.
                    llFocusDummy.requestFocus();
                    DatePickerDialog dialogDate = new DatePickerDialog(
                            CreatePayment.this, IouApp.themeForDatepicker(), mDateSetListener,
                            c.get(Calendar.YEAR),
                            c.get(Calendar.MONTH),
                            c.get(Calendar.DAY_OF_MONTH));

                    dialogDate.show();
                }
            }
        });

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String itemId = extras.getString(IouApp.ns() + ".ItemId");
            // "0" marks a call with no existing item; everything stays empty.
            if (!itemId.equals("0")) {
                DBAdapter dbAdapter = IouApp.getDBAdapter();

                item = dbAdapter.getItem(Long.parseLong(itemId));
                if (extras.getString(IouApp.ns() + ".PaymentId") != null) {
                    payment = dbAdapter.getPayment(Long.parseLong(extras.getString(IouApp.ns() + ".PaymentId")));

                    double amount = payment.amount;
                    // The stored amount is signed. The field shows only its size, and the sign is
                    // carried by the radio buttons.
                    if (amount < 0) amount = -1 * amount;
                    txtAmount.setText(Settings.formatCurrencyForEdit(amount));
                    txtComment.setText(payment.comment);
                    setDate(payment.date);
                    if (payment.dontchangeamount == 1)
                        radioDontChange.setChecked(true);
                    else {
                        // The sign is read relative to item direction. With direction 1, a
                        // negative amount means Increase; with any other direction, a positive
                        // amount does. For example, direction 1 with amount -50 checks Increase
                        // and shows 50.
                        if (item.direction == 1)
                            if (payment.amount < 0) radioIncrease.setChecked(true);
                            else radioDecrease.setChecked(true);
                        else if (payment.amount > 0) radioIncrease.setChecked(true);
                        else radioDecrease.setChecked(true);
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        lockIfNeeded();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (item != null && item.status == 1 &&
                item.shareType != 3 &&
                item.shareType != 4) {
            // payment_menu is used for a new payment and paymentedit_menu when editing, where
            // payment_delete can be chosen.
            inflater.inflate(payment == null ? R.menu.payment_menu : R.menu.paymentedit_menu, menu);
        }
        return (true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mItem) {
        boolean result = true;
        int itemId = mItem.getItemId();
        if (itemId == R.id.payment_save) {
            if (saveItem()) finish();
        } else if (itemId == R.id.payment_delete) {
            AlertDialogBuilder.create(this, 0, R.string.dlg_deletepayment)
                    .setPositiveButton(R.string.btn_delete, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The delete runs only after confirmation. It is followed by the same
                            // sync flag and data-changed broadcast that saving uses.
                            DebtController.deletePayment(payment.id, item);
                            Toast.makeText(getApplicationContext(),
                                    R.string.toast_paymentdeleted,
                                    Toast.LENGTH_SHORT).show();
                            IouApp.getSettings().setNeedSync(true);
                            IouApp.getInstance().sendBroadcastDataChanged();
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, null)
                    .show();
        } else {
            // Any other item, such as Up, closes without saving.
            finish();
            result = false;
        }
        return result;
    }

    /**
     * Back saves first, but only where the menu offers saving. An invalid amount returns false and
     * keeps the screen open for correction.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && item != null && item.status == 1 &&
                item.shareType != 3 && item.shareType != 4)
            if (!saveItem()) return false;
        return super.onKeyDown(keyCode, event);
    }

    private boolean saveItem() {
        boolean saved = false;
        // An empty amount counts as saved without writing anything, so Save or Back just closes
        // the screen. Text that fails checkIfNumber shows a toast and returns false.
        if (TextUtils.isEmpty(txtAmount.getText()))
            saved = true;
        else if (!NumHelper.checkIfNumber(txtAmount.getText().toString()))
            Toast.makeText(getApplicationContext(),
                    res.getString(R.string.toast_incorrectamount),
                    Toast.LENGTH_SHORT).show();
        else {
            // The direction is captured before the old payment is deleted, because the check below
            // compares against it afterwards.
            int wasDir = item.direction;
            if (payment != null)
                DebtController.deletePayment(payment.id, item);
            double am = NumHelper.strToDouble(txtAmount.getText().toString());
            String comment = txtComment.getText().toString();
            boolean dontChange = radioDontChange.isChecked();
            if (radioIncrease.isChecked())
                am = -1 * am;
            // If the item's direction differs after the delete, the sign is flipped so it stays
            // relative to the direction the user saw. For example, 30 with Increase becomes -30,
            // then 30 again if the direction changed.
            if (wasDir != item.direction) am = -1 * am;
            // c is passed only when a date was set; otherwise null goes to DebtController.
            DebtController.createPayment(item, am, comment, dontChange, dateSet ? c : null, 0);
            Toast.makeText(getApplicationContext(),
                    res.getString(R.string.toast_paymentsaved),
                    Toast.LENGTH_SHORT).show();
            // Marks the data for sync and broadcasts the change, the same as after a delete.
            IouApp.getSettings().setNeedSync(true);
            IouApp.getInstance().sendBroadcastDataChanged();
            saved = true;
        }
        return saved;
    }

    private void setDate(long millis) {
        // For a saved payment, clearing (0) falls back to its stored date. For example, a payment
        // with id 7 reverts to payment.date, and only a stored date of 0 truly clears it.
        if (millis == 0 && payment != null && payment.id != 0)
            millis = payment.date;
        if (millis != 0) {
            dateSet = true;
            c.setTimeInMillis(millis);
            DateFormat dateFormat = DateFormat.getDateInstance();
            String dateString = dateFormat.format(c.getTime());
            txtDate.setText(dateString);
            // The remove button is shown only for new payments, so a saved payment's date can be
            // changed but not removed.
            if (payment == null || payment.id == 0)
                btnRemoveDate.setVisibility(View.VISIBLE);
        } else {
            // With no date, saveItem passes null and the hint text shows again.
            dateSet = false;
            btnRemoveDate.setVisibility(View.GONE);
            txtDate.setText("");
        }
    }
}
