/*
 * Posts a body with the given headers to a URL on a new thread for each call, then hands the reply
 * to a callback that runs on that same worker thread, not the caller's. sendRequest opens the
 * connection, writes the UTF-8 body, and picks the input or error stream by status. It drains that
 * stream through read into a string. IOExceptions and non-2xx answers both end in onFailure, and
 * the connection is released in finally.
 */
package com.meltevia.layagame.modulebase.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends HTTP requests on a background thread and reports the answer to a callback on that thread.
 */
public class HttpRequestHelper {
    public interface HttpRequestCallback {
        void onSuccess(String result);

        void onFailure(Exception error);
    }

    public enum METHOD {
        POST
    }

    public static void sendRequest(String url, METHOD method, Map<String, String> headers, String body, HttpRequestCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    // METHOD has only POST, so every request is a POST.
                    connection.setRequestMethod(method.name());
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                    // Every call writes a body: an empty body is fine, but a null one throws
                    // before any callback runs.
                    connection.setDoOutput(true);
                    OutputStream out = connection.getOutputStream();
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                    out.close();
                    int status = connection.getResponseCode();
                    // Integer division keeps the hundreds digit: 201 / 100 = 2 counts as success,
                    // while 404 / 100 = 4 does not.
                    boolean success = status / 100 == 2;
                    // The error stream can be null when the server sent no body; read turns that
                    // into an empty string.
                    String answer = read(success ? connection.getInputStream() : connection.getErrorStream());
                    if (success) {
                        callback.onSuccess(answer);
                    } else {
                        // A 401 with the body "denied" becomes the message "HTTP 401: denied".
                        callback.onFailure(new IOException("HTTP " + status + ": " + answer));
                    }
                } catch (IOException e) {
                    callback.onFailure(e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * Reads in 4096-byte chunks until read returns -1, then decodes the whole buffer as UTF-8 at
     * once, so a multibyte character split across two chunks still decodes correctly.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            answer.write(buffer, 0, n);
        }
        in.close();
        return answer.toString("UTF-8");
    }
}
