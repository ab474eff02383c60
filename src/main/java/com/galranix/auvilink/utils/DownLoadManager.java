/*
 * Streams the HTTP body into a file in external storage, named after the last segment of the URL
 * path, and returns that file, reporting the bytes written so far to the dialog. A non-200 reply
 * throws.
 */
package com.galranix.auvilink.utils;

import android.app.ProgressDialog;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the update APK named by the version check into external storage, showing the progress
 * in the given horizontal ProgressDialog. Runs on a worker thread.
 */
public class DownLoadManager {

    public static File getFileFromServer(String path, ProgressDialog pd) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
        conn.setConnectTimeout(5000);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("download failed: HTTP " + conn.getResponseCode());
            }
            // getContentLength returns -1 when the server sends no length.
            pd.setMax(conn.getContentLength());
            String name = new File(new URL(path).getPath()).getName();
            // A URL with no path or with the path "/" has an empty name and falls back to
            // update.apk; a file that already has the name is overwritten.
            if (name.length() == 0) {
                name = "update.apk";
            }
            File file = new File(Environment.getExternalStorageDirectory(), name);
            InputStream is = conn.getInputStream();
            FileOutputStream fos = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int len;
                int total = 0;
                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                    total += len;
                    pd.setProgress(total);
                }
            } finally {
                fos.close();
                is.close();
            }
            return file;
        } finally {
            conn.disconnect();
        }
    }
}
