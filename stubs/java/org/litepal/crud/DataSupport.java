// Replacement for LitePal 1.x's DataSupport (superclass of the app's models): a table per model class
// (the simple class name) with an "id" key and one column per simple-typed field, created or
// widened on first use; save() inserts or updates, delete() removes the row; not the original library.
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.litepal.LitePal;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Unlike LitePal 1.x, which creates tables only for the classes listed under the mapping list in
 * litepal.xml, this class gives any subclass a table the first time ready() sees it.
 */
public class DataSupport {
    /** Model classes whose table is ready in readyDatabase. */
    private static final Set<Class<?>> READY = new HashSet<>();
    private static SQLiteDatabase readyDatabase;

    /** The row id once saved, 0 before. */
    private long baseObjId;

    protected DataSupport() {
    }

    /** where("col = ?", value, ...): the SQL condition and its values. */
    public static ClusterQuery where(String... conditions) {
        return new ClusterQuery(conditions);
    }

    public long getBaseObjId() {
        return baseObjId;
    }

    public boolean isSaved() {
        return baseObjId > 0;
    }

    /** Inserts the model, or updates its row when it was saved or read before; false on a database error. */
    public synchronized boolean save() {
        try {
            SQLiteDatabase db = ready(getClass());
            ContentValues values = new ContentValues();
            for (Field field : columns(getClass())) {
                put(values, field.getName(), field.get(this));
            }
            String table = table(getClass());
            if (baseObjId > 0) {
                int rows = db.update(table, values, "id = ?", new String[]{String.valueOf(baseObjId)});
                if (rows > 0) {
                    return true;
                }
            }
            long id = db.insertOrThrow(table, null, values);
            baseObjId = id;
            return id > 0;
        } catch (Exception e) {
            Log.e("LitePal", "save failed", e);
            return false;
        }
    }

    /** Deletes the model's row; the number of rows deleted (0 when it was never saved). */
    public synchronized int delete() {
        if (baseObjId <= 0) {
            return 0;
        }
        SQLiteDatabase db = ready(getClass());
        int rows = db.delete(table(getClass()), "id = ?", new String[]{String.valueOf(baseObjId)});
        baseObjId = 0;
        return rows;
    }

    static <T> List<T> query(Class<T> modelClass, String[] conditions, String orderBy) {
        SQLiteDatabase db = ready(modelClass);
        String where = conditions != null && conditions.length > 0 ? conditions[0] : null;
        String[] args = conditions != null && conditions.length > 1
                ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
        List<T> result = new ArrayList<>();
        Cursor cursor = db.query(table(modelClass), null, where, args, null, null, orderBy);
        try {
            List<Field> fields = columns(modelClass);
            while (cursor.moveToNext()) {
                result.add(read(modelClass, fields, cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    private static <T> T read(Class<T> modelClass, List<Field> fields, Cursor cursor) {
        try {
            Constructor<T> constructor = modelClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            T model = constructor.newInstance();
            for (Field field : fields) {
                int index = cursor.getColumnIndex(field.getName());
                if (index >= 0 && !cursor.isNull(index)) {
                    field.set(model, value(field.getType(), cursor, index));
                }
            }
            ((DataSupport) model).baseObjId = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot build " + modelClass.getName(), e);
        }
    }

    private static Object value(Class<?> t, Cursor cursor, int index) {
        if (t == int.class || t == Integer.class) {
            return cursor.getInt(index);
        } else if (t == long.class || t == Long.class) {
            return cursor.getLong(index);
        } else if (t == short.class || t == Short.class) {
            return cursor.getShort(index);
        } else if (t == float.class || t == Float.class) {
            return cursor.getFloat(index);
        } else if (t == double.class || t == Double.class) {
            return cursor.getDouble(index);
        } else if (t == boolean.class || t == Boolean.class) {
            return cursor.getInt(index) != 0;
        } else if (t == char.class || t == Character.class) {
            String s = cursor.getString(index);
            return s == null || s.isEmpty() ? '\0' : s.charAt(0);
        } else if (t == Date.class) {
            return new Date(cursor.getLong(index));
        }
        return cursor.getString(index);
    }

    private static void put(ContentValues values, String key, Object value) {
        if (value == null) {
            values.putNull(key);
        } else if (value instanceof Boolean) {
            values.put(key, ((Boolean) value) ? 1 : 0);
        } else if (value instanceof Date) {
            values.put(key, ((Date) value).getTime());
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            values.put(key, ((Number) value).intValue());
        } else if (value instanceof Long) {
            values.put(key, (Long) value);
        } else if (value instanceof Float || value instanceof Double) {
            values.put(key, ((Number) value).doubleValue());
        } else {
            values.put(key, String.valueOf(value));
        }
    }

    private static String table(Class<?> modelClass) {
        return modelClass.getSimpleName();
    }

    /** Fields stored as columns: non-static, non-transient, of a simple type, below DataSupport. */
    private static List<Field> columns(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = modelClass; c != null && c != DataSupport.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                // Fields that hold other models or collections get no column here, while LitePal
                // 1.x maps them as associations. A field named id is skipped and never filled,
                // while LitePal 1.x fills it with the row id.
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()
                        || sqlType(field.getType()) == null || "id".equalsIgnoreCase(field.getName())) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static String sqlType(Class<?> t) {
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == short.class
                || t == Short.class || t == boolean.class || t == Boolean.class || t == Date.class) {
            return "INTEGER";
        }
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
            return "REAL";
        }
        if (t == String.class || t == char.class || t == Character.class) {
            return "TEXT";
        }
        return null;
    }

    /** The database, with the model's table created or given its missing columns. */
    private static SQLiteDatabase ready(Class<?> modelClass) {
        SQLiteDatabase db = LitePal.getDatabase();
        synchronized (READY) {
            if (db != readyDatabase) {
                READY.clear();
                readyDatabase = db;
            }
            if (READY.contains(modelClass)) {
                return db;
            }
            String table = table(modelClass);
            db.execSQL("CREATE TABLE IF NOT EXISTS \"" + table + "\" (id INTEGER PRIMARY KEY AUTOINCREMENT)");
            Set<String> existing = new HashSet<>();
            Cursor cursor = db.rawQuery("PRAGMA table_info(\"" + table + "\")", null);
            try {
                while (cursor.moveToNext()) {
                    existing.add(cursor.getString(cursor.getColumnIndexOrThrow("name")).toLowerCase(Locale.US));
                }
            } finally {
                cursor.close();
            }
            // Columns are only ever added here, never dropped or retyped. LitePal 1.x instead
            // rebuilds its tables to match the mapped fields when the version in litepal.xml
            // rises.
            for (Field field : columns(modelClass)) {
                if (!existing.contains(field.getName().toLowerCase(Locale.US))) {
                    db.execSQL("ALTER TABLE \"" + table + "\" ADD COLUMN \"" + field.getName() + "\" "
                            + sqlType(field.getType()));
                }
            }
            READY.add(modelClass);
        }
        return db;
    }
}
