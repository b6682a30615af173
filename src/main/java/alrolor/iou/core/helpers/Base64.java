package alrolor.iou.core.helpers;

/**
 * Base64 encoding without line breaks.
 */
public class Base64 {
    /**
     * A null source throws NullPointerException.
     */
    public static byte[] encodeBytesToBytes(byte[] source) {
        return android.util.Base64.encode(source, android.util.Base64.NO_WRAP);
    }
}
