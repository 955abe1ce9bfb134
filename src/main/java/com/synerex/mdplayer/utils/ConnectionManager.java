package com.synerex.mdplayer.utils;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ConnectionManager {

    /**
     * Timeouts are in seconds, -1 for the default. Returns the body as a String, the HTTP code as
     * an Integer for an answer that is not 2xx, or null when the server can't be reached.
     */
    public static Object connectToServer(String url, int connectTimeout, int readTimeout) {
        HttpURLConnection conn = null;
        try {
            conn = open(url, connectTimeout, readTimeout);
            int code = conn.getResponseCode();
            if (code / 100 != 2) {
                return code;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(conn.getInputStream(), out, -1, null);
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Saves the body of url at localPath and reports the percent done to the task (may be null).
     * Returns whether the whole body was saved.
     */
    public static boolean downloadFile(String url, String localPath, AsyncTask task) {
        HttpURLConnection conn = null;
        try {
            conn = open(url, 30, 60);
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(localPath);
            try {
                copy(in, out, conn.getContentLength(), task);
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static HttpURLConnection open(String url, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (connectTimeout > 0) {
            conn.setConnectTimeout(connectTimeout * 1000);
        }
        if (readTimeout > 0) {
            conn.setReadTimeout(readTimeout * 1000);
        }
        return conn;
    }

    public static void copy(InputStream in, OutputStream out, long total, AsyncTask task) throws IOException {
        byte[] buffer = new byte[8192];
        long done = 0;
        int n;
        try {
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                if (task != null && total > 0) {
                    task.setProgress((int) (done * 100 / total));
                }
            }
        } finally {
            in.close();
        }
    }
}
