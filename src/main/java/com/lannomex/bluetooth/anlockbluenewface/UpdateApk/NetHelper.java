/*
 * Fetches a URL with an HTTP GET and returns the whole body as a UTF-8 string. Connecting and
 * reading each time out after 10 seconds, and the connection is disconnected whether the call
 * returns or throws.
 */
package com.lannomex.bluetooth.anlockbluenewface.UpdateApk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetHelper {

    /**
     * HTTP GET; returns the body as UTF-8 text. A reply other than 200 throws.
     */
    public static String httpStringGet(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        try {
            // A non-200 reply throws before the body is read, so its text is not returned.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " " + url);
            }
            return readString(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }

    private static String readString(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            // The body is collected in memory in 1024-byte reads until end of stream, then decoded
            // once, so multi-byte chars split across reads stay intact.
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString("UTF-8");
        } finally {
            is.close();
        }
    }
}
