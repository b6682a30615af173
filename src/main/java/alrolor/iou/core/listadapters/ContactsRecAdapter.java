/*
 * Lists people with their totals in a RecyclerView. updateDataset replaces the array, and
 * onBindViewHolder shows each person's name or a fallback string, the total line from PersonItem
 * and an avatar loaded by Picasso. Tapping a row starts PersonItems for that person.
 */
package alrolor.iou.core.listadapters;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import alrolor.iou.core.IouApp;
import alrolor.iou.core.R;
import alrolor.iou.core.activities.PersonItems;
import alrolor.iou.core.data.PersonItem;

public class ContactsRecAdapter extends RecyclerView.Adapter<ContactsRecAdapter.ViewHolder> {
    /**
     * Public and, through updateDataset, never null; the array passed in is held by reference.
     */
    public PersonItem[] dataset = new PersonItem[0];
    private Activity context;
    private Resources res;
    private Bitmap contactPic;


    public ContactsRecAdapter(final Activity activity) {
        context = activity;
        res = activity.getResources();
    }
    
    public void updateDataset(final PersonItem[] newDataset) {
        dataset = (newDataset == null ? new PersonItem[0] : newDataset);
        notifyDataSetChanged();
    }
    
    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contactslist, parent, false);
        return new ViewHolder(v, context);
    }
    
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final PersonItem pi = dataset[position];
        holder.content = pi;
        // An empty or null name shows the R.string.Someone text; the stored name is left
        // unchanged.
        holder.txtName.setText(TextUtils.isEmpty(pi.name) ? res.getString(R.string.Someone) : pi.name);
        holder.txtTotal.setText(pi.getTotalLine()); 
        // Only a linked contact with an id other than -1 gets its provider photo; Picasso loads
        // the contact URI, shows the tile meanwhile and crops to fill the view.
        if (pi.contact != null && pi.contact.contactId != -1) {
            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, pi.contact.contactId);
            Picasso.with(context)
                .load(uri)
                .placeholder(R.drawable.tile_person_400)
                .fit()
                .centerCrop()
                .into(holder.imgAvatar);
        } else {
            // Loading the tile explicitly also replaces any photo left in, or still pending for, a
            // recycled row.
            Picasso.with(context)
                .load(R.drawable.tile_person_400)
                .into(holder.imgAvatar);
        }
    }

    @Override
    public int getItemCount() {
        return dataset.length;

    }
    
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public View viewRoot;
        public ImageView imgAvatar;
        public TextView txtName;
        public TextView txtTotal;
        private PersonItem content;
        /**
         * Activity used to start PersonItems, held by each holder.
         */
        private Activity cnt;

        public ViewHolder(final View v, final Activity context) {
            super(v);
            cnt = context;
            viewRoot = v;
            imgAvatar = (ImageView)v.findViewById(R.id.icl_avatar);
            txtName = (TextView)v.findViewById(R.id.icl_txt_name);            
            txtTotal = (TextView)v.findViewById(R.id.icl_txt_total);
            viewRoot.setOnClickListener(this);
        }
        
        @Override
        public void onClick(final View v) {
            if (content != null) {
                Intent intent = new Intent();
                IouApp.setIntentClass(intent, PersonItems.class.getSimpleName());
                // The person is passed to PersonItems by name only, under the namespace plus
                // ".CntName".
                intent.putExtra(IouApp.ns() + ".CntName", String.valueOf(content.name));
                cnt.startActivity(intent);
            }           
        }
        

                
    }    
    
    
}
