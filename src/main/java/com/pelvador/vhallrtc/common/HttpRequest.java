/*
 * Sends report URLs as HTTP GETs on one shared background thread, so requests go out one after
 * another in the order queued and the caller never waits. Failures are only logged and nothing
 * comes back to the caller.
 */
package com.pelvador.vhallrtc.common;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fire-and-forget GET requests for the reports, sent one at a time off the caller's thread.
 */
public class HttpRequest {
    private static final String mTag = "HttpRequest";
    private static final int kTimeoutMs = 10 * 1000;
    /**
     * A single thread, so one slow server delays every later report by up to the 10 s connect plus
     * 10 s read timeouts.
     */
    private static final ExecutorService mRequestThread = Executors.newSingleThreadExecutor();

    public static void httpGetAsyncRequest(final String url) {
        if (null == url) {
            return;
        }
        mRequestThread.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(kTimeoutMs);
                    connection.setReadTimeout(kTimeoutMs);
                    // getResponseCode is what sends the request and waits for the reply; the body
                    // is never read.
                    LogManager.d(mTag, "GET " + url + " -> " + connection.getResponseCode());
                } catch (Exception e) {
                    LogManager.e(mTag, "GET failed: " + e.getMessage());
                } finally {
                    if (null != connection) {
                        // Closes the connection whether the request succeeded or threw.
                        connection.disconnect();
                    }
                }
            }
        });
    }
}
