/*
 * A scheduled notification read from one database row by column position. Columns 6 and 7 may be
 * SQL NULL and are stored as "" instead. backupPassed and skipBackup are not read from the row, so
 * they keep their defaults of false and true.
 */
package alrolor.iou.core.data;

import android.database.Cursor;

public class Notification {
   public long id = 0;
   public long itemid = 0;
   public long nexttime = 0;
   public int repeat = 0;
   public int type = 0;
   public String message = "";
   public String recreatePeriod = "";
   public String data = "";

   public boolean backupPassed = false;
   public boolean skipBackup = true;

   public static Notification fromCursor(Cursor cursor) {
      Notification result = new Notification();
      result.id = cursor.getLong(0);
      result.itemid = cursor.getLong(1);
      result.nexttime = cursor.getLong(2);
      result.repeat = cursor.getInt(3);
      result.type = cursor.getInt(4);
      result.message = cursor.getString(5);
      result.recreatePeriod =  cursor.isNull(6) ? "" : cursor.getString(6);
      result.data =  cursor.isNull(7) ? "" : cursor.getString(7);
      return result;
   }
}
