package com.galranix.auvilink.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

/**
 * Local file helpers: delete one file, read a text asset.
 */
public class FileUtils {

    /**
     * Deletes the file at path; false when it is not there or cannot be deleted.
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        return file.isFile() && file.delete();
    }

    /**
     * The whole text (UTF-8) of an asset; "" when it cannot be read.
     */
    public static String getFileFromAssets(Context context, String fileName) {
        try {
            InputStream in = context.getResources().getAssets().open(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
