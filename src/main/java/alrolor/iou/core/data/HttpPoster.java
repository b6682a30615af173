package alrolor.iou.core.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a request body to the sync service. It blocks, so it runs off the UI thread.
 */
public class HttpPoster {

    /**
     * The body is sent as given, in UTF-8. ResultCode is 0 with the answer in Content on a 2xx
     * answer, the HTTP status on any other answer, and 11 when no answer comes (SignIn reads 10
     * from a sign-up as a short password, so 10 is not used here).
     */
    public static HttpPosterResult post(String url, String body) {
        HttpPosterResult result = new HttpPosterResult();
        HttpURLConnection conn = null;
        try {
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(60000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.connect();
            } catch (IOException e) {
                result.ResultCode = 11;
                return result;
            }
            try {
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();

                int status = conn.getResponseCode();
                if (status < 200 || status > 299) {
                    result.ResultCode = status == -1 ? 11 : status;
                    return result;
                }
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1)
                    content.write(buffer, 0, n);
                in.close();
                result.Content = content.toString("UTF-8");
            } catch (IOException e) {
                result.ResultCode = 11;
            }
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        return result;
    }
}
