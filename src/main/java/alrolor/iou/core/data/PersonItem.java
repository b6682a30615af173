/*
 * A person's row in a summary: a contact, a name, per-key totals and item text. getTotalLine
 * renders the totals with TotalsCounter on the first call and adds ", " and items when both parts
 * are non-empty. The result is cached in totalLine, so later changes to totals or items show only
 * after totalLine is set back to null.
 */
package alrolor.iou.core.data;

import android.text.TextUtils;

import java.util.Hashtable;

import alrolor.iou.core.business.TotalsCounter;

public class PersonItem {
   public SimpleContact contact = null;
   public String name = "";
   public String items = "";
   public Hashtable<String, Double> totals = new Hashtable<>();
   public String totalLine;

   public PersonItem() {
   }

   public String getTotalLine() {
      if (totalLine == null) {
         totalLine = TotalsCounter.render(totals, false);
         if (!TextUtils.isEmpty(totalLine) && !TextUtils.isEmpty(items)) {
            totalLine += ", ";
         }
         totalLine += items;
      }
      return totalLine;
   }
}
