/*
 * Imitates the xUtils 2 ORM. create keeps one instance per database path, save and saveAll create
 * the bean's table on first use and insert rows by reflection, and the find and delete methods
 * read or remove rows chosen by a Selector or a WhereBuilder. Unlike the library, it reads no
 * @Table, @Column, @Id or @Transient annotations. Table and column names always come from class
 * and field names, and a field is skipped only when it is static, transient, synthetic or of an
 * unmapped type.
 */
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the xUtils 2 ORM (com.lidroid.xutils.DbUtils, not served by any registry), over
 * Android's SQLite. The table of a bean class is its full name with '.' replaced by '_'; its
 * columns are the non-static, non-transient fields of simple types (superclasses included); the
 * field "id" (or "_id") is the auto-increment primary key. Values always go as parameters.
 */
public class DbUtils {

    private static final String TAG = "DbUtils";
    private static final HashMap<String, DbUtils> instances = new HashMap<String, DbUtils>();

    private final SQLiteDatabase database;
    private final Set<String> knownTables = new HashSet<String>();
    private boolean allowTransaction;
    private boolean debug;

    private DbUtils(SQLiteDatabase database) {
        this.database = database;
    }

    /** One instance per database file (version 1), created in the app's database folder. */
    public static synchronized DbUtils create(Context context, String dbName) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String path = app.getDatabasePath(dbName).getAbsolutePath();
        DbUtils dbUtils = instances.get(path);
        if (dbUtils == null || !dbUtils.database.isOpen()) {
            SQLiteDatabase db = app.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            if (db.getVersion() == 0) {
                db.setVersion(1);
            }
            dbUtils = new DbUtils(db);
            instances.put(path, dbUtils);
        }
        return dbUtils;
    }

    public DbUtils configAllowTransaction(boolean allowTransaction) {
        this.allowTransaction = allowTransaction;
        return this;
    }

    public DbUtils configDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public synchronized void save(Object entity) throws DbException {
        try {
            createTableIfNotExist(entity.getClass());
            insert(entity);
        } catch (DbException e) {
            throw e;
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public synchronized void saveAll(List<?> entities) throws DbException {
        if (entities == null || entities.isEmpty()) {
            return;
        }
        try {
            createTableIfNotExist(entities.get(0).getClass());
            if (allowTransaction) {
                database.beginTransaction();
            }
            try {
                for (Object entity : entities) {
                    insert(entity);
                }
                if (allowTransaction) {
                    database.setTransactionSuccessful();
                }
            } finally {
                if (allowTransaction) {
                    database.endTransaction();
                }
            }
        } catch (DbException e) {
            throw e;
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    /** Deletes the row of this entity, found by its primary key. */
    public synchronized void delete(Object entity) throws DbException {
        Class<?> type = entity.getClass();
        if (!tableIsExist(type)) {
            return;
        }
        Field idField = idField(type);
        if (idField == null) {
            throw new DbException("no id column in " + type.getName());
        }
        try {
            String sql = "\"" + idField.getName() + "\" = ?";
            debugSql("DELETE " + tableName(type) + " WHERE " + sql);
            database.delete(quotedTable(type), sql, new String[]{String.valueOf(idField.get(entity))});
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public synchronized void delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
        if (!tableIsExist(entityType)) {
            return;
        }
        try {
            String where = whereBuilder == null ? null : whereBuilder.getSql();
            debugSql("DELETE " + tableName(entityType) + (where == null ? "" : " WHERE " + where));
            database.delete(quotedTable(entityType), where, whereBuilder == null ? null : whereBuilder.getArgs());
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public void deleteAll(Class<?> entityType) throws DbException {
        delete(entityType, null);
    }

    /** The first matching row, or null when there is none or the table does not exist yet. */
    @SuppressWarnings("unchecked")
    public synchronized <T> T findFirst(Selector selector) throws DbException {
        List<T> list = query(selector.getEntityType(), selector.getWhereBuilder(), "1");
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    /** All matching rows, or null when the table does not exist yet. */
    public synchronized <T> List<T> findAll(Selector selector) throws DbException {
        return query(selector.getEntityType(), selector.getWhereBuilder(), null);
    }

    public synchronized <T> List<T> findAll(Class<T> entityType) throws DbException {
        return query(entityType, null, null);
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> query(Class<?> type, WhereBuilder whereBuilder, String limit) throws DbException {
        if (!tableIsExist(type)) {
            return null;
        }
        Cursor cursor = null;
        try {
            String where = whereBuilder == null ? null : whereBuilder.getSql();
            debugSql("SELECT " + tableName(type) + (where == null ? "" : " WHERE " + where));
            cursor = database.query(quotedTable(type), null, where,
                    whereBuilder == null ? null : whereBuilder.getArgs(), null, null, null, limit);
            List<T> result = new ArrayList<T>();
            List<Field> fields = columnFields(type);
            while (cursor.moveToNext()) {
                Object entity = type.getDeclaredConstructor().newInstance();
                for (Field field : fields) {
                    int index = cursor.getColumnIndex(field.getName());
                    if (index >= 0 && !cursor.isNull(index)) {
                        field.set(entity, readValue(cursor, index, field.getType()));
                    }
                }
                result.add((T) entity);
            }
            return result;
        } catch (Exception e) {
            throw new DbException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void insert(Object entity) throws Exception {
        Class<?> type = entity.getClass();
        ContentValues values = new ContentValues();
        Field idField = idField(type);
        for (Field field : columnFields(type)) {
            Object value = field.get(entity);
            if (field == idField && isAutoIncrement(field) && ((Number) value).longValue() == 0) {
                continue;
            }
            putValue(values, field.getName(), value);
        }
        debugSql("INSERT " + tableName(type) + " " + values.keySet());
        // The generated row id is written back into an int or long id field on every insert,
        // including a plain save. In xUtils 2, save leaves the id alone and only saveBindingId
        // sets it.
        long rowId = database.insertOrThrow(quotedTable(type), null, values);
        if (idField != null && isAutoIncrement(idField)) {
            if (idField.getType() == long.class || idField.getType() == Long.class) {
                idField.set(entity, rowId);
            } else {
                idField.set(entity, (int) rowId);
            }
        }
    }

    private void createTableIfNotExist(Class<?> type) {
        if (tableIsExist(type)) {
            return;
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quotedTable(type)).append(" (");
        Field idField = idField(type);
        boolean first = true;
        for (Field field : columnFields(type)) {
            if (!first) {
                sql.append(", ");
            }
            first = false;
            sql.append('"').append(field.getName()).append("\" ").append(sqlType(field.getType()));
            if (field == idField) {
                sql.append(isAutoIncrement(field) ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
            }
        }
        sql.append(")");
        debugSql(sql.toString());
        database.execSQL(sql.toString());
        knownTables.add(tableName(type));
    }

    private boolean tableIsExist(Class<?> type) {
        String table = tableName(type);
        if (knownTables.contains(table)) {
            return true;
        }
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[]{table});
        try {
            if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
                knownTables.add(table);
                return true;
            }
            return false;
        } finally {
            cursor.close();
        }
    }

    private void debugSql(String sql) {
        if (debug) {
            Log.d(TAG, sql);
        }
    }

    private static String tableName(Class<?> type) {
        return type.getName().replace('.', '_');
    }

    private static String quotedTable(Class<?> type) {
        return "\"" + tableName(type) + "\"";
    }

    private static List<Field> columnFields(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()
                        || sqlType(field.getType()) == null) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static Field idField(Class<?> type) {
        for (Field field : columnFields(type)) {
            // xUtils 2 first looks for a field annotated @Id. Here only the names count, and the
            // first match wins, searching the class itself before its superclasses.
            if ("id".equals(field.getName()) || "_id".equals(field.getName())) {
                return field;
            }
        }
        return null;
    }

    private static boolean isAutoIncrement(Field field) {
        Class<?> t = field.getType();
        return t == int.class || t == Integer.class || t == long.class || t == Long.class;
    }

    private static String sqlType(Class<?> t) {
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == short.class
                || t == Short.class || t == byte.class || t == Byte.class || t == boolean.class
                || t == Boolean.class || t == Date.class) {
            return "INTEGER";
        }
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
            return "REAL";
        }
        if (t == String.class || t == char.class || t == Character.class) {
            return "TEXT";
        }
        if (t == byte[].class) {
            return "BLOB";
        }
        return null;
    }

    private static void putValue(ContentValues values, String key, Object value) {
        if (value == null) {
            values.putNull(key);
        } else if (value instanceof Boolean) {
            values.put(key, ((Boolean) value) ? 1 : 0);
        } else if (value instanceof Date) {
            values.put(key, ((Date) value).getTime());
        } else if (value instanceof Long || value instanceof Integer || value instanceof Short
                || value instanceof Byte) {
            values.put(key, ((Number) value).longValue());
        } else if (value instanceof Float || value instanceof Double) {
            values.put(key, ((Number) value).doubleValue());
        } else if (value instanceof byte[]) {
            values.put(key, (byte[]) value);
        } else {
            values.put(key, value.toString());
        }
    }

    private static Object readValue(Cursor cursor, int index, Class<?> t) {
        if (t == int.class || t == Integer.class) {
            return cursor.getInt(index);
        } else if (t == long.class || t == Long.class) {
            return cursor.getLong(index);
        } else if (t == short.class || t == Short.class) {
            return cursor.getShort(index);
        } else if (t == byte.class || t == Byte.class) {
            return (byte) cursor.getInt(index);
        } else if (t == boolean.class || t == Boolean.class) {
            return cursor.getInt(index) != 0;
        } else if (t == Date.class) {
            return new Date(cursor.getLong(index));
        } else if (t == float.class || t == Float.class) {
            return cursor.getFloat(index);
        } else if (t == double.class || t == Double.class) {
            return cursor.getDouble(index);
        } else if (t == byte[].class) {
            return cursor.getBlob(index);
        } else if (t == char.class || t == Character.class) {
            String s = cursor.getString(index);
            return s.isEmpty() ? (char) 0 : s.charAt(0);
        }
        return cursor.getString(index);
    }
}
