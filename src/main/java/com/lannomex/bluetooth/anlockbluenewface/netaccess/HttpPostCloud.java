/*
 * Sends one form-encoded POST and returns the reply text. The params map becomes the body, the
 * base url plus methodName the address, and optional headers are added after the form content
 * type. Connecting and reading each time out after 10 seconds, and the connection is disconnected
 * whether the call returns or throws.
 */
package com.lannomex.bluetooth.anlockbluenewface.netaccess;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Calls of the cloud key service: a form POST to url + methodName.
 */
public class HttpPostCloud {

    /**
     * Posts params as UTF-8 form fields, with the given request headers if any, and returns the
     * reply body. A reply other than 200 throws.
     */
    public static String doPostHttpClient(String url, String methodName, Map<String, String> params,
                                          Map<String, String> headers) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            // Keys and values are URL-encoded in the map's iteration order and joined with '&'.
            // For example, {a="1 2", b="x&y"} becomes a=1+2&b=x%26y, and an empty map sends an
            // empty body.
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        // This is plain concatenation, so url must end where methodName continues, for example a
        // base ending in '/' for methodName "Login".
        HttpURLConnection conn = (HttpURLConnection) new URL(url + methodName).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        // These are set after the content type, so a header named Content-Type replaces it. null
        // means no extra headers.
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        try {
            OutputStream os = conn.getOutputStream();
            os.write(body.toString().getBytes("UTF-8"));
            os.close();
            // A non-200 reply throws before the body is read, so its text is not returned.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + conn.getResponseCode() + " " + methodName);
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            is.close();
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
