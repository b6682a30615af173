/*
 * Orders files in descending order of a key built from their names: any path is stripped, every
 * "iou_" substring is removed, the rest is split on underscores, the third and fourth parts are
 * zero-padded and the first seven parts are joined.
 */
package alrolor.iou.core.helpers;

import java.io.File;
import java.util.Comparator;

public class ComparatorFilenameDesc implements Comparator<File>{
    @Override
    public int compare(final File s1, final File s2) {
        String n1 = s1.getName();
        String n2 = s2.getName();
        if (n1.contains("/")) n1 = n1.substring(n1.lastIndexOf("/") + 1);
        if (n2.contains("/")) n2 = n2.substring(n2.lastIndexOf("/") + 1);

        n1 = n1.replace("iou_", "");
        n2 = n2.replace("iou_", "");
        // pad single-digit fields so the joined parts compare in the right order
        final String[] spl1 = n1.split("_");
        // A part "7" becomes "07", so it sorts below "12" instead of above it as plain string
        // order would put it.
        if (spl1[2].length() == 1) spl1[2] = "0" + spl1[2];
        if (spl1[3].length() == 1) spl1[3] = "0" + spl1[3];
        final String[] spl2 = n2.split("_");
        if (spl2[2].length() == 1) spl2[2] = "0" + spl2[2];
        if (spl2[3].length() == 1) spl2[3] = "0" + spl2[3];
        // Names must split into at least seven parts, or the indexing throws; parts after the
        // seventh take no part in the order.
        n1 = spl1[0] + spl1[1] + spl1[2] + spl1[3] + spl1[4] + spl1[5] + spl1[6];
        n2 = spl2[0] + spl2[1] + spl2[2] + spl2[3] + spl2[4] + spl2[5] + spl2[6];
        // The larger key gets -1 and so sorts first; equal keys also give 1.
        return ( n1.compareTo(n2) > 0 ? -1 : 1 );
    }
}
