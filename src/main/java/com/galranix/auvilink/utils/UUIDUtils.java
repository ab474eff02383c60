package com.galranix.auvilink.utils;

import android.content.Context;
import android.text.TextUtils;

import com.galranix.auvilink.spfs.SharedPrefHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * The phone's id for this install: made once, then kept, so that the push client id derived from
 * it never changes.
 */
public class UUIDUtils {

    private static final String INSTALLATION = "INSTALLATION";
    private static String sID = null;

    /**
     * The id of this install, kept in a private file; made on the first call.
     */
    public synchronized static String id(Context context) {
        if (sID == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists()) {
                    writeInstallationFile(installation);
                }
                sID = readInstallationFile(installation);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return sID;
    }

    /**
     * The phone token stored in the settings (pushDeviceId); on the first call it is set to id().
     */
    public static String getId(SharedPrefHelper spfs, Context context) {
        String id = spfs.getPushDeviceId();
        if (TextUtils.isEmpty(id)) {
            id = id(context);
            spfs.setPushDeviceId(id);
        }
        return id;
    }

    private static String readInstallationFile(File installation) throws java.io.IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private static void writeInstallationFile(File installation) throws java.io.IOException {
        FileOutputStream out = new FileOutputStream(installation);
        out.write(UUID.randomUUID().toString().getBytes());
        out.close();
    }
}
