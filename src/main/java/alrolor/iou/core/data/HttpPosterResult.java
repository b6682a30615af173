/*
 * A result code and a content string, defaulting to 0 and "".
 */
package alrolor.iou.core.data;

public class HttpPosterResult {
    public int ResultCode = 0;
    public String Content = "";
}
