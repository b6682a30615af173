/*
 * Shows one debt's details as a RecyclerView list: position 0 is a header built from the debt Item
 * and positions 1 to n are its Payment rows, so every payment index is shifted by one.
 * updateDataset stores the debt and its payment list and rebinds everything; with no debt the list
 * is empty, and with a null payment list only the header appears. The header shows or hides
 * sections for comment, initial amount, due date, end date, recurrence and periodic payment, and
 * forwards its add-payment and share buttons to ViewItem when the hosting activity is one. Payment
 * rows show a signed amount and a type icon, and a tap opens CreatePayment unless the debt's
 * shareType is 3 or 4.
 */
package alrolor.iou.core.listadapters;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import alrolor.iou.core.IouApp;
import alrolor.iou.core.R;
import alrolor.iou.core.activities.CreatePayment;
import alrolor.iou.core.activities.ViewItem;
import alrolor.iou.core.business.NotificationController;
import alrolor.iou.core.data.Item;
import alrolor.iou.core.data.Payment;
import alrolor.iou.core.data.Settings;

public class PaymentsRecAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private DateFormat dateFormat = DateFormat.getDateInstance();
    private ArrayList<Payment> payments = new ArrayList<>();
    /**
     * Defaults to plain red but is replaced in the constructor by the app's red color; both holder
     * types read it through their adapter reference.
     */
    private int colorRed = Color.RED;
    private Item debt;
    private Activity context;
    private Resources res;

    public PaymentsRecAdapter(Activity activity) {
        context = activity;
        res = activity.getResources();
        colorRed = ContextCompat.getColor(context, R.color.iou_red);
        setHasStableIds(true);
    }

    public void updateDataset(Item debt_, ArrayList<Payment> payments_) {
        debt = debt_;
        // Both values are stored as given; a null payment list is allowed because getItemCount and
        // getItemId check for it.
        payments = payments_;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder holder;

        if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_paymentslist, parent, false);
            holder = new ViewHolderItem(v, this);
        } else if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewitemheader, parent, false);
            holder = new ViewHolderHeader(v, this);
        } else {
            // Only the two view types returned by getItemViewType exist, so any other value means
            // the types are used wrongly.
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolderItem) {
            // A row counts as closing only when the debt has status 2, it is the last payment row
            // and its dontchangeamount is 0. With 3 payments the rows sit at positions 1 to 3, and
            // position 3 equals payments.size(), so only that row qualifies.
            Payment p = getItem(position);
            ((ViewHolderItem)holder).bindView(p, debt, (debt.status == 2 && position == payments.size() && p.dontchangeamount == 0), res, dateFormat);
        } else {
            ((ViewHolderHeader)holder).bindView(debt, (payments != null && payments.size() > 0), dateFormat, res);
        }
    }

    @Override
    public int getItemCount() {
        // The header adds one row to the payments: a debt with 2 payments yields 3 rows, a null
        // list yields 1, and no debt yields 0.
        return (debt == null ? 0 : (payments == null ? 1 : payments.size() + 1));
    }

    @Override
    public int getItemViewType(int position) {
        return isPositionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    private Payment getItem(int position) {
        // Maps an adapter position to a payment index by subtracting the header row; position 0
        // must never reach here.
        return payments.get(position-1);
    }

    /**
     * The check uses >= because payment positions run from 1 to payments.size() inclusive.
     */
    @Override
    public long getItemId(int position) {
        // The header and any out-of-range position return NO_ID, so only payment rows carry
        // stable ids.
        return (position > 0 && payments != null && payments.size() >= position ? getItem(position).id : RecyclerView.NO_ID);
    }

    // --------- VIEWHOLDER

    static class ViewHolderHeader extends RecyclerView.ViewHolder {
        public RelativeLayout rlComment, rlInitial, rlDue, rlEnd, rlReoccur, rlPayment;
        public LinearLayout llPaymentsDivider;
        public TextView txtStartDate, txtContact, txtDirection, txtShare;
        public ImageButton btnAddPayment, btnShare;
        private PaymentsRecAdapter adapter;

        public ViewHolderHeader(View v, PaymentsRecAdapter adapter_) {
            super(v);
            adapter = adapter_;
            rlComment = (RelativeLayout) v.findViewById(R.id.vi_comment);
            rlInitial = (RelativeLayout) v.findViewById(R.id.vi_initial);
            rlDue = (RelativeLayout) v.findViewById(R.id.vi_duedate);
            rlEnd = (RelativeLayout) v.findViewById(R.id.vi_enddate);
            rlReoccur = (RelativeLayout) v.findViewById(R.id.vi_reoccur);
            rlPayment = (RelativeLayout) v.findViewById(R.id.vi_payment);
            llPaymentsDivider = (LinearLayout) v.findViewById(R.id.vi_divider_payments);
            txtStartDate = (TextView) v.findViewById(R.id.vi_startdate_txt_value);
            txtContact = (TextView) v.findViewById(R.id.vi_contact_txt_value);
            txtDirection = (TextView) v.findViewById(R.id.vi_contact_txt_dir);
            txtShare = (TextView) v.findViewById(R.id.vi_contact_txt_share);
            btnAddPayment = (ImageButton) v.findViewById(R.id.vi_btn_payment);
            btnShare = (ImageButton) v.findViewById(R.id.vi_btn_share);
        }

        /**
         * A null debt leaves the header views exactly as they were last bound.
         */
        public void bindView(Item debt, boolean hasPayments, DateFormat dateFormat, Resources res) {
            if (debt == null) return ;
            Calendar c = Calendar.getInstance();

            // An empty contact name falls back to the "someone" string.
            txtContact.setText(TextUtils.isEmpty(debt.contactname) ? res.getString(R.string.someone) : debt.contactname);

            // direction and status together pick one of four phrasings; status 1 picks the
            // present-tense string for either direction.
            if (debt.direction == 0) {
                txtDirection.setText(debt.status == 1 ? R.string.list_you_owe : R.string.list_you_owed);
            } else {
                txtDirection.setText(debt.status == 1 ? R.string.list_you_are_owed : R.string.list_you_were_owed);
            }

            if (debt.shareType != 0) {
                // shareType 3 or 4 is labeled shared with you and any other nonzero value shared
                // by you, lowercased and wrapped in parentheses.
                String sh = "(" + res.getString(debt.shareType == 3 || debt.shareType == 4 ? R.string.viewdebt_sharedwithyou : R.string.viewdebt_sharedbyyou).toLowerCase() + ")";
                txtShare.setText(sh);
            } else {
                txtShare.setText("");
            }

            // Every optional section is explicitly shown or set to GONE on each bind, so a rebind
            // with other debt data leaves no stale section visible.
            if (!TextUtils.isEmpty(debt.comment)) {
                rlComment.setVisibility(View.VISIBLE);
                ((TextView)rlComment.findViewById(R.id.vi_comment_txt_value)).setText(debt.comment);
            } else {
                rlComment.setVisibility(View.GONE);
            }

            c.setTimeInMillis(debt.startdate);
            txtStartDate.setText(dateFormat.format(c.getTime()));

            // The initial amount appears only for type 1 debts that have payments or status 2.
            if (debt.type == 1 && (hasPayments || debt.status == 2)) {
                rlInitial.setVisibility(View.VISIBLE);
                String sAmount = Settings.formatCurrency(debt.amount, debt.currency);
                ((TextView)rlInitial.findViewById(R.id.vi_initial_txt_value)).setText(sAmount);
            } else {
                rlInitial.setVisibility(View.GONE);
            }

            if (debt.duedate != 0) {
                rlDue.setVisibility(View.VISIBLE);
                c.setTimeInMillis(debt.duedate);
                ((TextView) rlDue.findViewById(R.id.vi_duedate_txt_value)).setText(dateFormat.format(c.getTime()));
                // The due icon is tinted red only while the due date is past and the status is not
                // 2; the filter is cleared otherwise so an earlier red tint does not remain.
                if (debt.duedate < System.currentTimeMillis() && debt.status != 2) {
                    ((ImageView) rlDue.findViewById(R.id.vi_duedate_icon)).setColorFilter(adapter.colorRed);
                } else {
                    ((ImageView) rlDue.findViewById(R.id.vi_duedate_icon)).clearColorFilter();
                }
            } else {
                rlDue.setVisibility(View.GONE);
            }

            if (debt.status == 2 && debt.enddate != 0) {
                rlEnd.setVisibility(View.VISIBLE);
                c.setTimeInMillis(debt.enddate);
                ((TextView)rlEnd.findViewById(R.id.vi_enddate_txt_value)).setText(dateFormat.format(c.getTime()));
            } else {
                rlEnd.setVisibility(View.GONE);
            }

            // Recurrence needs a positive reoccurDate and reoccured still 0; the text reads as the
            // period followed by the date.
            if (debt.reoccurDate > 0 && debt.reoccured == 0) {
                rlReoccur.setVisibility(View.VISIBLE);
                String period = NotificationController.reoccurPeriodToString(debt.reoccurPeriod, res);
                c.setTimeInMillis(debt.reoccurDate);
                ((TextView) rlReoccur.findViewById(R.id.vi_reoccur_txt_value)).setText(period + ", " + dateFormat.format(c.getTime()));
            } else {
                rlReoccur.setVisibility(View.GONE);
            }

            // The periodic payment line reads as amount, next due date and period, and its icon is
            // tinted red by the same overdue rule as the due date.
            if (debt.paymentPeriod != 0) {
                rlPayment.setVisibility(View.VISIBLE);
                c.setTimeInMillis(debt.paymentDue);
                String sAmount = Settings.formatCurrency(debt.payment, debt.currency);
                String sPeriod = NotificationController.reoccurPeriodToString(debt.paymentPeriod, res);
                String sDate = dateFormat.format(c.getTime());
                ((TextView) rlPayment.findViewById(R.id.vi_payment_txt_value)).setText(sAmount + ", " + sDate + ", " + sPeriod);
                if (debt.paymentDue < System.currentTimeMillis() && debt.status != 2) {
                    ((ImageView) rlPayment.findViewById(R.id.vi_payment_icon)).setColorFilter(adapter.colorRed);
                } else {
                    ((ImageView) rlPayment.findViewById(R.id.vi_payment_icon)).clearColorFilter();
                }
                // The add-payment button needs status other than 2 and a shareType other than 3 or
                // 4; its listener is set again on each bind.
                if (debt.status != 2 && debt.shareType != 3 && debt.shareType != 4) {
                    btnAddPayment.setVisibility(View.VISIBLE);
                    btnAddPayment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The action exists only on ViewItem, so in any other host activity
                            // the tap does nothing.
                            if (adapter.context instanceof ViewItem) {
                                ((ViewItem)(adapter.context)).addPeriodicPayment();
                            }
                        }
                    });
                } else {
                    btnAddPayment.setVisibility(View.GONE);
                }
            } else {
                rlPayment.setVisibility(View.GONE);
            }

            // Sharing needs a non-empty contact name and is hidden for shareType 3 or 4.
            if (!TextUtils.isEmpty(debt.contactname) && debt.shareType != 3 && debt.shareType != 4) {
                btnShare.setVisibility(View.VISIBLE);
                btnShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (adapter.context instanceof ViewItem) {
                            ((ViewItem)(adapter.context)).share();
                        }
                    }
                });
            } else {
                btnShare.setVisibility(View.GONE);
            }

            // The divider above the payment rows appears only when there is at least one payment.
            if (hasPayments) {
                llPaymentsDivider.setVisibility(View.VISIBLE);
            } else {
                llPaymentsDivider.setVisibility(View.GONE);
            }
        }
    }

    public static class ViewHolderItem extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public View viewRoot;
        public TextView txtAmount, txtComment, txtDate;
        private Payment p;
        public ImageView imgIcon;
        private Calendar cal = Calendar.getInstance();
        private PaymentsRecAdapter adapter;

        public ViewHolderItem(View v, PaymentsRecAdapter a) {
            super(v);
            adapter = a;
            viewRoot = v;
            txtAmount = (TextView) v.findViewById(R.id.ipl_txt_amount);
            txtComment = (TextView) v.findViewById(R.id.ipl_txt_comment);
            txtDate = (TextView) v.findViewById(R.id.ipl_txt_date);
            imgIcon = (ImageView) v.findViewById(R.id.ipl_icon);

            viewRoot.setOnClickListener(this);
            viewRoot.setOnLongClickListener(this);
        }

        /**
         * A null debt returns before p is set, so the holder keeps its previous payment.
         */
        public void bindView(Payment payment, Item debt, boolean closing, Resources res, DateFormat dateFormat) {
            if (debt == null) return ;
            p = payment;
            double am = p.amount;
            // Direction 0 negates the amount, so a payment of 50 is shown as -50 and, below, tints
            // the icon red.
            if (debt.direction == 0) am = -1 * am;
            txtAmount.setText(Settings.formatCurrency(am, debt.currency));
            String comment = p.comment;
            // An empty comment is replaced with an automatic text for types 1 and 2; other types
            // keep it empty.
            if (TextUtils.isEmpty(comment)) {
                if (p.type == 1) {
                    comment = res.getString(R.string.auto_curamounteditedcomment);
                } else if (p.type == 2) {
                    comment = res.getString(R.string.auto_periodicpayment);
                }
            }
            txtComment.setText(comment);
            cal.setTimeInMillis(p.date);
            txtDate.setText(dateFormat.format(cal.getTime()));

            // Icon priority is closing row, then type 1, then type 2, then dontchangeamount 1, and
            // else the default money icon.
            if (closing) {
                imgIcon.setImageResource(R.drawable.ic_done_grey600_24dp);
            } else if (p.type == 1) {
                imgIcon.setImageResource(R.drawable.ic_edit_grey600_24dp);
            } else if (p.type == 2) {
                imgIcon.setImageResource(R.drawable.ic_payment_grey600_24dp);
            } else if (p.dontchangeamount == 1) {
                imgIcon.setImageResource(R.drawable.ic_radio_button_off_grey600_24dp);
            } else {
                imgIcon.setImageResource(R.drawable.ic_attach_money_grey600_24dp);
            }

            // The tint follows the sign of the displayed amount, not of the stored one.
            if (am < 0) {
                imgIcon.setColorFilter(adapter.colorRed);
            } else {
                imgIcon.clearColorFilter();
            }
        }

        @Override
        public void onClick(View v) {
            // The debt's shareType is read from the adapter; values 3 and 4 block opening the
            // payment.
            if (adapter.debt.shareType == 3 || adapter.debt.shareType == 4) return ; //Can't edit anything in here
            if (p != null) {
                Intent intent = new Intent();
                IouApp.setIntentClass(intent, CreatePayment.class.getSimpleName());
                // Both ids are passed as strings under keys prefixed with the app namespace.
                intent.putExtra(IouApp.ns() + ".ItemId", String.valueOf(p.itemid));
                intent.putExtra(IouApp.ns() + ".PaymentId", String.valueOf(p.id));
                adapter.context.startActivity(intent);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // The long press is consumed without any action, so it never turns into a click.
            return true;
        }
    }
}
