/*
 * Parses typed numbers leniently and converts between pixels and density-independent pixels for an
 * activity's display.
 */
package alrolor.iou.core.helpers;

import android.app.Activity;
import android.util.DisplayMetrics;

public class NumHelper { 

    public static boolean checkIfNumber(final String val) {
    	// Commas become dots and spaces and apostrophes are dropped, so "1'234,5" parses as
    	// 1234.5, while "1.234,5" becomes "1.234.5" and fails.
    	final String normalized = val.trim().replace(",", ".").replace(" ", "").replace("'", "");
        boolean result = false;
        try {
          Double.parseDouble(normalized);
          result = true;
        } catch(Exception e) {
            
        }
        return result;
   }

    public static double strToDouble(final String val) {
    	final String normalized = val.trim().replace(",", ".").replace(" ", "").replace("'", "");
        // Unparseable input yields 0, so callers can't tell it from a real zero without
        // checkIfNumber.
        Double result = 0d;
        try {
          result = Double.parseDouble(normalized);
        } catch(Exception e) {
            
        }
        return result;
   }

    public static int pxToDp(final int px, final Activity context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Adding 0.5 before the int cast rounds to nearest for positive values: 100 px at density
        // 1.5 is 66.67, plus 0.5 gives 67.
        int dp = (int) ((px /displayMetrics.density) + 0.5);
        return dp;
    }

    public static int dpToPx(final int dp, final Activity context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int px = (int) ((dp * displayMetrics.density) + 0.5);
        return px;
    }

}
