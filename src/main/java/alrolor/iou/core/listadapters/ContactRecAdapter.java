/*
 * Shows one person's items in a RecyclerView for the PersonItems activity. updateDataset swaps the
 * list, and onBindViewHolder fills each row with a title (the name for type 0, otherwise a
 * formatted amount), a direction line, one date chosen by status and deadlines, an avatar loaded
 * through Picasso and an optional share or repeat icon. Each ViewHolder keeps its bound item, so a
 * tap opens ViewItem for that item's id and a long press opens a ContextMenuDebt. Stable ids come
 * from the item ids.
 */
package alrolor.iou.core.listadapters;

import android.content.Intent;
import android.content.res.Resources;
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
import alrolor.iou.core.activities.PersonItems;
import alrolor.iou.core.activities.ViewItem;
import alrolor.iou.core.data.Item;
import alrolor.iou.core.data.Settings;
import alrolor.iou.core.fragments.ContextMenuDebt;

public class ContactRecAdapter extends RecyclerView.Adapter<ContactRecAdapter.ViewHolder> {
    /**
     * Never null, since updateDataset swaps a null list for an empty one; the list given is kept
     * by reference.
     */
    private ArrayList<Item> dataset = new ArrayList<Item>();
    private PersonItems context;
    /**
     * Default-locale date format shared by every row.
     */
    private DateFormat df = DateFormat.getDateInstance();
    /**
     * Row prefixes are read once from resources in the constructor.
     */
    private String sDue;
    private String sPayment;
    private String sEnd;

    public ContactRecAdapter(final PersonItems activity) {
        context = activity;
        final Resources res = activity.getResources();
        sDue = res.getString(R.string.list_due); 
        sPayment = res.getString(R.string.list_payment); 
        sEnd = res.getString(R.string.list_repaid); 
        // Stable ids let RecyclerView match rows across notifyDataSetChanged; getItemId supplies
        // the item ids.
        this.setHasStableIds(true);
    }

    public void updateDataset(final ArrayList<Item> newDataset) {
        dataset = (newDataset == null) ? new ArrayList<Item>() : newDataset;
        // Full refresh: no per-row change events are sent.
        this.notifyDataSetChanged();
    }
        
    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_debtslist, parent, false);
        return new ViewHolder(v, this);
    }
    
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        Settings s = IouApp.getSettings();
        int imgId;
        // Rows are recycled, so icon visibility, date text and date color are reset on every bind;
        // without this a reused row could keep a red date or an icon from its previous item.
        holder.imgIcon.setVisibility(View.GONE);
        holder.txtDate.setText("");
        holder.txtDate.setTextColor(s.TextColorSecondary);
        holder.content = dataset.get(position);
        
        if (holder.content.type == 0) {
            holder.txtTitle.setText(holder.content.name);
        } else {
            // Status 2 items show the original amount; every other status shows curamount.
            double amount = (holder.content.status == 2 ? holder.content.amount : holder.content.curamount); 
            holder.txtTitle.setText(Settings.formatCurrency(amount, holder.content.currency));
        }
        holder.txtComment.setText(holder.content.comment);
        imgId = (holder.content.type == 0 ? R.drawable.ic_work_white_24dp : R.drawable.coins);
        // The rounded background is set on every bind and is removed only once an attached picture
        // loads.
        holder.imgAvatar.setBackgroundResource(R.drawable.rounded_bkg_40);
        // With an attached picture the type icon serves as placeholder; on success the background
        // is cleared, and load errors are ignored.
        if (holder.content.attachedPic != null) {
            Picasso.with(context)
                    .load(holder.content.attachedPic)
                    .placeholder(imgId)
                    .fit()
                    .into(holder.imgAvatar, new Callback() {
                        @Override 
                        public void onSuccess() {
                            holder.imgAvatar.setBackgroundResource(0);
                        } 

                        @Override 
                        public void onError() {}
                    });
        } else {
            Picasso.with(context).load(imgId).into(holder.imgAvatar);
        }
         
        // Direction and status pick one of four strings: status 1 gives the present wording, any
        // other status the past one.
        if (holder.content.direction == 0) {
            holder.txtDir.setText(holder.content.status == 1 ? R.string.list_you_owe : R.string.list_you_owed);
        } else {
            holder.txtDir.setText(holder.content.status == 1 ? R.string.list_you_are_owed : R.string.list_you_were_owed);
        }
        
        // Date priority: status 2 shows enddate; otherwise paymentDue, then duedate, each turned
        // red once passed; with neither, the plain startdate. A paymentDue a day before now shows
        // the payment prefix in red.
        if (holder.content.status == 2) {
            holder.cal.setTimeInMillis(holder.content.enddate);
            holder.txtDate.setText(sEnd + " " + df.format(holder.cal.getTime()));
        } else if (holder.content.paymentDue != 0) {
            bindDateField(holder.cal, holder.content.paymentDue, sPayment, holder.txtDate, s.TextColorRed);
        } else if (holder.content.duedate != 0) { 
            bindDateField(holder.cal, holder.content.duedate, sDue, holder.txtDate, s.TextColorRed);
        } else {
            holder.cal.setTimeInMillis(holder.content.startdate);
            holder.txtDate.setText(df.format(holder.cal.getTime()));
        }
        
        // The share icon wins over the repeat icon, which shows only for a repeating item whose
        // reoccured flag is 0.
        if (holder.content.shareType != 0) {
            holder.imgIcon.setImageResource(R.drawable.ic_share_grey600_24dp);
            holder.imgIcon.setVisibility(View.VISIBLE);
        } else if (holder.content.reoccurPeriod != 0 && holder.content.reoccured == 0) {
            holder.imgIcon.setImageResource(R.drawable.ic_refresh_grey600_24dp);
            holder.imgIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Serves the payment and due branches: writes prefix plus formatted date and turns the text
     * red only when the date is before now; otherwise the reset color from onBindViewHolder stays.
     */
    private void bindDateField(final Calendar cal, final long date, final String prefix, final TextView txt, final int colorRed) {
        cal.setTimeInMillis(date);
        txt.setText(prefix + " " + df.format(cal.getTime()));
        if (date < System.currentTimeMillis()) {
            txt.setTextColor(colorRed);
        }
    }
    
    
    
    @Override
    public int getItemCount() {
        return dataset.size();
    }
    
    @Override
    public long getItemId(final int position) {
        // Returns -1 for a position past the end instead of throwing.
        return (dataset != null && dataset.size() > position ? dataset.get(position).id : -1);
    }
    


    /**
     * Holds one row's views and its bound item; clicks are handled here and reach the activity
     * through the adapter.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public View viewRoot;
        public ImageView imgAvatar;
        public ImageView imgIcon;
        public TextView txtTitle;
        public TextView txtDir;
        public TextView txtDate;
        private TextView txtComment;
        private Item content;
        private ContactRecAdapter adapter;
        /**
         * One Calendar per holder, reused on each bind so binding doesn't create one every time.
         */
        private Calendar cal = Calendar.getInstance();

        public ViewHolder(final View v, final ContactRecAdapter a) {
            super(v);
            adapter = a;
            viewRoot = v;
            imgAvatar = (ImageView)v.findViewById(R.id.idl_avatar);
            imgIcon = (ImageView)v.findViewById(R.id.idl_icon);
            txtTitle = (TextView)v.findViewById(R.id.idl_txt_title);
            txtDir = (TextView)v.findViewById(R.id.idl_txt_contact);
            txtDate = (TextView)v.findViewById(R.id.idl_txt_date);
            txtComment = (TextView)v.findViewById(R.id.idl_txt_comment);
            viewRoot.setOnClickListener(this);
            viewRoot.setOnLongClickListener(this);
        }
        
        @Override
        public void onClick(final View v) {
            // content is null only until the holder's first bind.
            if (content != null) {
                Intent intent = new Intent();
                IouApp.setIntentClass(intent, ViewItem.class.getSimpleName());
                // The id travels as a string extra under the app namespace plus ".ItemId".
                intent.putExtra(IouApp.ns() + ".ItemId", String.valueOf(content.id));
                adapter.context.startActivity(intent);
            }           
        }
        
        @Override
        public boolean onLongClick(final View v) {
            // Share types 3 and 4 get no menu, but the press is still consumed by returning true.
            if (content != null && content.shareType != 3 
                    && content.shareType != 4) {
                ContextMenuDebt menu = new ContextMenuDebt(content, adapter.context, imgAvatar);
                menu.show();
            }
            return true;
        }
                
    }    
}
