/*
 * Parses the item, notification and payment sections of a backup, with one subclass per format.
 * create chooses the subclass from the prefix of the version line; for example, a line starting
 * with "v3.1." gets Restore31. It returns null for any other prefix, so callers must check the
 * result before parsing.
 */
package alrolor.iou.core.data;

import java.io.BufferedReader;
import java.io.IOException;

public abstract class Restore {

   public abstract Item[] parseItems(BufferedReader input) throws IOException;

   public abstract Notification[] parseNotifications(BufferedReader input) throws IOException;

   public abstract Payment[] parsePayments(BufferedReader input) throws IOException;

   static public Restore create(String versionLine) {
      if (versionLine.startsWith("v2.0.")) {
         return new Restore20();
      } else if (versionLine.startsWith("v2.7.")) {
         return new Restore27();
      } else if (versionLine.startsWith("v2.8.")) {
         return new Restore28();
      } else if (versionLine.startsWith("v3.0.")) {
         return new Restore30();
      } else if (versionLine.startsWith("v3.1.")) {
         return new Restore31();
      }
      return null;
   }
}
