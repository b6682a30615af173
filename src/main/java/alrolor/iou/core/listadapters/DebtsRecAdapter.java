/*
 * Fills a RecyclerView list of debt Item rows for a MainBase activity. updateDataset replaces the
 * list and triggers a full rebind, and onBindViewHolder then chooses for each row a title (the
 * name or a formatted amount), one date line picked by priority, a small status icon and an avatar
 * loaded through Picasso. Each ViewHolder keeps the Item it was last bound to, so a tap opens
 * ViewItem with that item's id and a long press opens a ContextMenuDebt. Item ids are reported as
 * stable ids, so they should be unique within the dataset.
 */
package alrolor.iou.core.listadapters;

import android.content.ContentUris;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import alrolor.iou.core.IouApp;
import alrolor.iou.core.R;
import alrolor.iou.core.activities.MainBase;
import alrolor.iou.core.activities.ViewItem;
import alrolor.iou.core.data.Item;
import alrolor.iou.core.data.Settings;
import alrolor.iou.core.fragments.ContextMenuDebt;
import alrolor.iou.core.views.RoundedImageView;

public class DebtsRecAdapter extends RecyclerView.Adapter<DebtsRecAdapter.ViewHolder>
{
    private MainBase context;
    /**
     * Holds the rows to display; it starts empty and is stored by reference, not copied, when
     * updateDataset replaces it.
     */
    public ArrayList<Item> dataset = new ArrayList<>();
    private DateFormat df = DateFormat.getDateInstance();
    /**
     * Label prefixes read once from resources in the constructor, so each bind only concatenates
     * them with a formatted date.
     */
    private String sEnd, sDue, sPayment;

    public DebtsRecAdapter(MainBase activity) {
        this.context = activity;
        Resources res = activity.getResources();
        sDue = res.getString(R.string.list_due);
        sPayment = res.getString(R.string.list_payment);
        sEnd = res.getString(R.string.list_repaid);
        // Stable ids let RecyclerView match rows across notifyDataSetChanged calls through
        // getItemId.
        setHasStableIds(true);
    }

    public void updateDataset(ArrayList<Item> myDataset)
    {
        // A null list becomes an empty one, so getItemCount and onBindViewHolder never meet null
        // through this path.
        dataset = (myDataset == null ? new ArrayList<Item>() : myDataset);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_debtslist, parent, false);
        return new ViewHolder(v, this);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position)
    {
        final Settings s = IouApp.getSettings();
        int imgResourceId;
        // Holders are recycled, so the icon, date text and date color are reset first; otherwise a
        // previous row's icon or red overdue color would carry over.
        holder.imgIcon.setVisibility(View.GONE);
        holder.txtDate.setText("");
        holder.txtDate.setTextColor(s.TextColorSecondary);
        holder.content = dataset.get(position);
        Item item = holder.content;

        if (item.type == 0) {
            holder.txtTitle.setText(item.name);
        } else {
            // Rows with status 2 show the original amount, all others show the current amount.
            double amount = (item.status == 2 ? item.amount : item.curamount);
            holder.txtTitle.setText(Settings.formatCurrency(amount, item.currency));
        }

        holder.txtContact.setText(item.contactname);
        holder.txtComment.setText(item.comment);

        // Only one date is shown, by priority: status 2 shows the end date with the repaid label,
        // then paymentDue, then duedate, and else the unlabeled start date. An item with both
        // paymentDue and duedate set shows only the payment date.
        if (item.status == 2) {
            holder.cal.setTimeInMillis(item.enddate);
            holder.txtDate.setText(sEnd + " " + df.format(holder.cal.getTime()));
        } else if (item.paymentDue != 0) {
            bindDateField(holder.cal, item.paymentDue, sPayment, holder.txtDate, s.TextColorRed);
        } else if (item.duedate != 0) {
            bindDateField(holder.cal, item.duedate, sDue, holder.txtDate, s.TextColorRed);
        } else {
            holder.cal.setTimeInMillis(item.startdate);
            holder.txtDate.setText(df.format(holder.cal.getTime()));
        }

        // The share icon wins over the recurrence icon; the recurrence icon needs a nonzero
        // reoccurPeriod and reoccured still 0. With neither, the icon stays GONE from the reset
        // above.
        if (item.shareType != 0) {
            holder.imgIcon.setImageResource(R.drawable.ic_share_grey600_24dp);
            holder.imgIcon.setVisibility(View.VISIBLE);
        } else if (item.reoccurPeriod != 0 && item.reoccured == 0) {
            holder.imgIcon.setImageResource(R.drawable.ic_refresh_grey600_24dp);
            holder.imgIcon.setVisibility(View.VISIBLE);
        }

        if (item.type == 0) {
            imgResourceId = R.drawable.ic_work_white_24dp;
        } else {
            imgResourceId = R.drawable.coins;
        }
        // The rounded background is set again on every bind because a successful image load clears
        // it to 0.
        holder.imgAvatar.setBackgroundResource(R.drawable.rounded_bkg_40);

        if (item.attachedPic != null) {
            // An attached picture has priority over a contact photo; it skips Picasso's memory
            // cache and is fitted to the view, with the type drawable as placeholder.
            Picasso.with(context)
                    .load(item.attachedPic)
                    .placeholder(imgResourceId)
                    .skipMemoryCache()
                    .fit()
                    .into(holder.imgAvatar, new Callback() {
                        @Override
                        public void onSuccess() {
                            holder.imgAvatar.setBackgroundResource(0);
                        }

                        @Override
                        public void onError() {
                        }
                    });
        } else if (item.contact == null || item.contact.contactId == -1) {
            // Without a contact, or with contactId -1, only the type drawable is shown.
            Picasso.with(context).load(imgResourceId).into(holder.imgAvatar);
        } else {
            // The contact photo is loaded from the Contacts content URI for that contact id and
            // resized to 120 by 120 pixels.
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, item.contact.contactId);
            Picasso.with(context)
                    .load(contactUri)
                    .placeholder(imgResourceId)
                    .resize(120, 120)
                    .into(holder.imgAvatar, new Callback() {
                        @Override
                        public void onSuccess() {
                            holder.imgAvatar.setBackgroundResource(0);
                        }

                        @Override
                        public void onError() {
                        }
                    });
        }
    }

    /**
     * Writes the prefix and the formatted date, and turns the text red only when the date is
     * before now; it relies on onBindViewHolder having reset the color to the secondary color
     * beforehand.
     */
    private void bindDateField(Calendar cal, long date, String prefix, TextView txt, int colorRed) {
        cal.setTimeInMillis(date);
        txt.setText(prefix + " " + df.format(cal.getTime()));
        if (date < System.currentTimeMillis()) {
            txt.setTextColor(colorRed);
        }
    }

    @Override
    public int getItemCount()
    {
        return dataset.size();
    }

    @Override
    public long getItemId(int position) {
        // An out-of-range position returns -1, the value of RecyclerView.NO_ID.
        return (dataset != null && dataset.size() > position ? dataset.get(position).id : -1);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
    {
        public View viewRoot;
        public TextView txtTitle, txtContact, txtDate, txtComment;
        private Item content;
        public RoundedImageView imgAvatar;
        public ImageView imgIcon;
        /**
         * One Calendar per holder is reused to format dates on every bind.
         */
        private Calendar cal = Calendar.getInstance();
        private DebtsRecAdapter adapter;

        public ViewHolder(View v, DebtsRecAdapter adapter_) {
            super(v);
            adapter = adapter_;
            viewRoot = v;
            txtTitle = (TextView) v.findViewById(R.id.idl_txt_title);
            txtContact = (TextView) v.findViewById(R.id.idl_txt_contact);
            txtDate = (TextView) v.findViewById(R.id.idl_txt_date);
            txtComment = (TextView) v.findViewById(R.id.idl_txt_comment);
            imgAvatar = (RoundedImageView) v.findViewById(R.id.idl_avatar);
            imgIcon = (ImageView) v.findViewById(R.id.idl_icon);

            viewRoot.setOnClickListener(this);
            viewRoot.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // content is null until the holder is first bound, so early taps do nothing.
            if (content != null) {
                Intent intent = new Intent();
                IouApp.setIntentClass(intent, ViewItem.class.getSimpleName());
                intent.putExtra(IouApp.ns() + ".ItemId", String.valueOf(content.id));
                adapter.context.startActivity(intent);
            }
        }

        @Override
        public boolean onLongClick(View view)
        {
            // Items with shareType 3 or 4 get no context menu; returning true still consumes the
            // long press so no click follows it.
            if (content != null && content.shareType != 3 && content.shareType != 4) {
                ContextMenuDebt menu = new ContextMenuDebt(content, adapter.context, imgAvatar);
                menu.show();
            }
            return true;
        }
    }
}
