/*
 * Writes raw bytes to one file: the constructor opens an output stream on the given path,
 * replacing any existing contents, writeFileInByte adds each buffer in order, and closeFileOutput
 * closes the stream. An empty path or a failed open leaves the stream null, after which writes
 * only log a message.
 */
package com.galranix.auvilink.utils;

import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileHelper {
    
    private static final String TAG = FileHelper.class.getSimpleName();

    /**
     * Null when the path was empty or the file could not be opened.
     */
    private FileOutputStream mOutput;

    public FileHelper(String path) {
        openFileOutput(path);
    }

    private void openFileOutput(String path) {
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            try {
                mOutput = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                LogUtil.log(TAG, "open file failed");
                e.printStackTrace();
            }
        }
    }

    public void closeFileOutput() {
        if (mOutput != null) {
            try {
                mOutput.close();
            } catch (IOException e) {
                LogUtil.log(TAG, "close file failed");
                e.printStackTrace();
            }
        }
    }

    public void writeFileInByte(byte[] data) {
        if (mOutput != null) {
            try {
                // An IOException here is printed and not passed on, so callers get no sign that
                // the write failed.
                mOutput.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            LogUtil.log(TAG, "writeFileInByte mOutput is null");
        }
    }
}
