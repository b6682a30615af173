/*
 * A debt record that mirrors one database row and one sync JSON object field for field. fromCursor
 * reads 24 columns by position, fromJson reads the same fields by lowercase key, and fillJson
 * writes them as a JavaScript-style object literal with unquoted keys and single-quoted strings.
 * loadContact attaches the phone contact whose name matches contactname exactly, and fillJson can
 * then include that contact's email.
 */
package alrolor.iou.core.data;

import android.content.ContentResolver;
import android.database.Cursor;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Item {
   public long id = 0;
   public String contactname = "";
   public long startdate = 0;
   public long duedate = 0;
   public long enddate = 0;
   public int status = 1;
   public String comment = "";
   public int direction = 0;
   public int directioninit = 0;
   public int type = 0;
   public String name = "";
   public double amount = 0d;
   public double curamount = 0d;
   public String currency = "";
   public long modified = 0;
   public double payment = 0d;
   public int paymentPeriod = 0;
   public long paymentDue = 0;
   public int reoccurPeriod = 0;
   public long reoccurDate = 0;
   public int reoccured = 0;
   public String uid = "";
   public String parentUid = "";
   public int shareType = 0;
   public SimpleContact contact = null;
   public File attachedPic = null;

   /**
    * history selects amount; otherwise curamount is returned.
    */
   public double getAmount(boolean history) {
      return history ? amount : curamount;
   }

   /**
    * Column order must match the query's projection: 0 id through 23 shareType. contact and
    * attachedPic are not filled here.
    */
   public static Item fromCursor(Cursor cursor) {
      Item result = new Item();
      result.id = cursor.getLong(0);
      result.contactname = cursor.getString(1);
      result.startdate = cursor.getLong(2);
      result.duedate = cursor.getLong(3);
      result.enddate = cursor.getLong(4);
      result.status = cursor.getInt(5);
      result.comment = cursor.getString(6);
      result.direction = cursor.getInt(7);
      result.directioninit = cursor.getInt(8);
      result.type = cursor.getInt(9);
      result.name = cursor.getString(10);
      result.amount = cursor.getDouble(11);
      result.curamount = cursor.getDouble(12);
      result.currency = cursor.getString(13);
      result.modified = cursor.getLong(14);
      result.payment = cursor.getDouble(15);
      result.paymentPeriod = cursor.getInt(16);
      result.paymentDue = cursor.getLong(17);
      result.reoccurPeriod = cursor.getInt(18);
      result.reoccurDate = cursor.getLong(19);
      result.reoccured = cursor.getInt(20);
      result.uid = cursor.getString(21);
      result.parentUid = cursor.getString(22);
      result.shareType = cursor.getInt(23);
      return result;
   }

   /**
    * Uses a strict lookup, so the contact name must equal contactname as typed, lowercased or
    * word-capitalized. The result comes from ContactGetter's cache when present, and contact is
    * null when nothing matches.
    */
   public void loadContact(ContentResolver resolver) {
      contact = ContactGetter.instance().lookup(resolver, contactname, true);
   }

   /**
    * Backslashes are escaped before quotes so the added escapes are not doubled: O'Neil\ becomes
    * 'O\'Neil\\'.
    */
   public void fillJson(StringBuilder sb, Payment[] pmts, boolean email, long lastSync) {
      sb.append("{id:'").append(id).append("'");
      sb.append(",modified:").append(modified);
      sb.append(",uid:'").append(uid).append("'");
      sb.append(",parentuid:'").append(parentUid).append("'");

      // The full body is written only for items modified after lastSync, shared items, or items
      // with reoccured equal to 1. Any other item is sent as id, modified, uid and parentuid only.
      if (modified > lastSync || shareType > 0 || reoccured == 1) {
         sb.append(",contactname:'").append(contactname.replace("\\", "\\\\").replace("'", "\\'")).append("'");
         // Email is written only when the caller asks for it and loadContact found a contact that
         // has an email.
         if (email && contact != null && contact.email != null) {
            sb.append(",email:'").append(contact.email.replace("\\", "\\\\").replace("'", "\\'")).append("'");
         }
         sb.append(",startdate:").append(startdate);
         sb.append(",duedate:").append(duedate);
         sb.append(",enddate:").append(enddate);
         sb.append(",status:").append(status);
         sb.append(",comment:'").append(comment.replace("\\", "\\\\").replace("'", "\\'")).append("'");
         sb.append(",direction:").append(direction);
         sb.append(",directioninit:").append(directioninit);
         sb.append(",type:").append(type);
         sb.append(",name:'").append(name.replace("\\", "\\\\").replace("'", "\\'")).append("'");
         // Amounts are formatted by Settings.formatDoubleSync and sent as quoted strings.
         sb.append(",amount:'").append(Settings.formatDoubleSync(amount)).append("'");
         sb.append(",curamount:'").append(Settings.formatDoubleSync(curamount)).append("'");
         sb.append(",currency:'").append(currency.replace("\\", "\\\\").replace("'", "\\'")).append("'");
         sb.append(",payment:'").append(Settings.formatDoubleSync(payment)).append("'");
         sb.append(",paymentperiod:").append(paymentPeriod);
         sb.append(",paymentdue:").append(paymentDue);
         sb.append(",reoccurperiod:").append(reoccurPeriod);
         sb.append(",reoccurdate:").append(reoccurDate);
         sb.append(",reoccured:").append(reoccured);
         sb.append(",sharetype:").append(shareType);
         sb.append(",payments:[");

         // Payments are joined with ", ", and an empty array gives "payments:[]". pmts must be
         // non-null whenever the full body is written.
         for (int i = 0; i < pmts.length; i++) {
            pmts[i].fillJson(sb);
            if (i != pmts.length - 1) {
               sb.append(", ");
            }
         }
         sb.append("]");
      }

      sb.append("}");
   }

   /**
    * Every key is required; a missing key makes the JSONObject getter throw JSONException. contact
    * and attachedPic stay null.
    */
   static public Item fromJson(JSONObject jDebt) throws JSONException {
      Item result = new Item();
      result.id = jDebt.getLong("id");
      result.contactname = jDebt.getString("contactname");
      result.startdate = jDebt.getLong("startdate");
      result.duedate = jDebt.getLong("duedate");
      result.enddate = jDebt.getLong("enddate");
      result.status = jDebt.getInt("status");
      result.comment = jDebt.getString("comment");
      result.direction = jDebt.getInt("direction");
      result.directioninit = jDebt.getInt("directioninit");
      result.type = jDebt.getInt("type");
      result.name = jDebt.getString("name");
      result.amount = jDebt.getDouble("amount");
      result.curamount = jDebt.getDouble("curamount");
      result.currency = jDebt.getString("currency");
      result.modified = jDebt.getLong("modified");
      result.payment = jDebt.getDouble("payment");
      result.paymentPeriod = jDebt.getInt("paymentperiod");
      result.paymentDue = jDebt.getLong("paymentdue");
      result.reoccurPeriod = jDebt.getInt("reoccurperiod");
      result.reoccurDate = jDebt.getLong("reoccurdate");
      result.reoccured = jDebt.getInt("reoccured");
      result.uid = jDebt.getString("uid");
      result.parentUid = jDebt.getString("parentuid");
      result.shareType = jDebt.getInt("sharetype");
      return result;
   }
}
