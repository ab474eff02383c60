/*
 * Stores saved devices in one SQLite table, Device, and replays them into CameraManager. Init
 * builds a process-wide instance reached through Instant. Its constructor opens and closes the
 * database once, so the helper creates or upgrades the table up front. Each data method gets a
 * database from the helper, and most close it before returning.
 */
package com.galranix.auvilink.network;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galranix.auvilink.utils.LogUtils;

public class DBCenter {
    public static final String TABLE_DEVICE = "Device";
    static DBCenter m_DBCenter = null;
    DatabaseHelper m_DbHelper;
    private Context m_context = null;

    /**
     * Returns null until Init has run.
     */
    public static DBCenter Instant() {
        return m_DBCenter;
    }

    public static int Init(Context context) {
        m_DBCenter = new DBCenter(context);
        return 0;
    }

    ;

    static int DeleteDatabase(Context context) {
        context.deleteDatabase(DatabaseHelper.DB_FILE);
        return 0;
    }

    /**
     * Any exception during the first open is swallowed, so a failed open only shows up on later
     * calls.
     */
    public DBCenter(Context context) {
        try {
            m_DbHelper = new DatabaseHelper(context);
            m_context = context;

            SQLiteDatabase db = m_DbHelper.getReadableDatabase();
            db.close();
        } catch (Exception e) {
        }
    }

    public long DeleteDevice() {

        return 0;
    }

    /**
     * insertOrThrow throws SQLException on failure; otherwise the new row ID is returned. DeviceID
     * has no unique constraint, so adding the same ID twice creates two rows. The photo may be
     * null because the column allows NULL.
     */
    public long AddDevice(String strDeviceName, String strDeviceID, String strUserName, String strUserPassword, byte[] dataPhoto, String strDeviceType) {
        String strTableName = TABLE_DEVICE;

        SQLiteDatabase db = m_DbHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("DeviceImage", dataPhoto);
        cv.put("DeviceName", strDeviceName);
        cv.put("DeviceID", strDeviceID);
        cv.put("UserName", strUserName);
        cv.put("UserPassword", strUserPassword);
        cv.put("deviceType", strDeviceType);

        long nRet = db.insertOrThrow(strTableName, null, cv);

        db.close();

        return nRet;
    }

    /**
     * If several rows share the ID, the loop keeps the image of the last row read. The result is
     * null when no row matches.
     */
    public byte[] getPhoto(String cID) {
        String strTableSelectSQL = "SELECT * FROM Device where DeviceID = ?";
        byte[] cameraSource = null;
        SQLiteDatabase db = m_DbHelper.getReadableDatabase();
        Cursor myCor = db.rawQuery(strTableSelectSQL, new String[]{cID});
        while (myCor.moveToNext()) {
            cameraSource = myCor.getBlob(myCor.getColumnIndex("DeviceImage"));
        }
        myCor.close();
        db.close();
        return cameraSource;
    }

    /**
     * Removes every row with that DeviceID and always returns 0, even when nothing matched.
     */
    public int DeleteDevice(String strDeviceID) {
        SQLiteDatabase db = m_DbHelper.getWritableDatabase();

        db.delete("Device", "DeviceID = ?", new String[]{strDeviceID});

        db.close();

        return 0;

    }

    public void updateDeviceName(String strDeviceID, String name) {
        SQLiteDatabase db = m_DbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("DeviceName", name);

        db.update("Device", cv, "DeviceID = ?", new String[]{strDeviceID});
    }

    public void updatePassword(String strDeviceID, String pwd) {
        SQLiteDatabase db = m_DbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("UserPassword", pwd);
        db.update("Device", cv, "DeviceID = ?", new String[]{strDeviceID});
    }

    /**
     * Each row becomes a CameraManager.AddCamera call with isShare false and an empty shareBy. For
     * rows that share a DeviceID, AddCamera rejects every one after the first, so only the first
     * becomes a camera.
     */
    public int LoadDeviceList() {
        String strTableName = TABLE_DEVICE;

        SQLiteDatabase db = m_DbHelper.getReadableDatabase();

        // The getLong and getString indices below follow this column order, 0 through 5.
        String[] columns = {"ID", "DeviceName", "DeviceID", "UserName", "UserPassword", "deviceType"};

        Cursor cursor = db.query(strTableName, columns, null, null, null, null, null);
        while (cursor.moveToNext()) {
            long nDeviceNo = cursor.getLong(0);
            String strDeviceName = cursor.getString(1);
            String strDeviceID = cursor.getString(2);
            String strUserName = cursor.getString(3);
            String strUserPassword = cursor.getString(4);
            String strDeviceType = cursor.getString(5);

            CameraManager.AddCamera(strDeviceID, strDeviceName, strUserPassword, strDeviceType, false, "");
            LogUtils.d("savebmp", "AddCamera");

        }
        cursor.close();

        db.close();

        return 0;
    }


    public class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DB_FILE = "DBCenter.db";
        private static final int DB_VERSION = 7;

        private static final String SQLCMD_DROP_TABLE_DEVICE =
                "DROP TABLE IF EXISTS Device;";

        private static final String SQLCMD_CREATE_TABLE_DEVICE =
                "CREATE TABLE Device(ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, DeviceImage BLOB NULL, DeviceName NVARCHAR(30) NULL, DeviceID VARCHAR(20) NULL, UserName NVARCHAR(30) NULL, UserPassword NVARCHAR(30) NULL, deviceType VARCHAR(30) NULL);";


        public DatabaseHelper(Context context) {
            super(context, DB_FILE, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQLCMD_CREATE_TABLE_DEVICE);
        }

        /**
         * Any version change drops and recreates the table, so every saved device is lost on
         * upgrade.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL(SQLCMD_DROP_TABLE_DEVICE);
            db.execSQL(SQLCMD_CREATE_TABLE_DEVICE);
        }
    }

}
