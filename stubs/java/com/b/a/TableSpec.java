// Part of the replacement for the obfuscated xUtils 2 DbUtils (com.b.a.b_2): how a class maps to a
// SQLite table (table and column names from the annotations, simple-typed fields only); not the
// original library.
package com.b.a;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class TableSpec {
    private static final Map<Class<?>, TableSpec> CACHE = new ConcurrentHashMap<>();

    final Class<?> type;
    final String table;
    final Field idField;
    final String idColumn;
    final boolean autoId;
    final Map<String, Field> columns = new LinkedHashMap<>();

    private TableSpec(Class<?> type) throws com.b.a.d.b {
        this.type = type;
        com.b.a.c.a.h tableAnnotation = type.getAnnotation(com.b.a.c.a.h.class);
        this.table = tableAnnotation != null && tableAnnotation.a().length() > 0
                ? tableAnnotation.a() : type.getName().replace('.', '_').replace('$', '_');
        Field id = null;
        String idName = null;
        Field fallbackId = null;
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()
                        || !isSimpleType(field.getType())) {
                    continue;
                }
                field.setAccessible(true);
                com.b.a.c.a.e idAnnotation = field.getAnnotation(com.b.a.c.a.e.class);
                if (idAnnotation != null && id == null) {
                    id = field;
                    idName = idAnnotation.a().length() > 0 ? idAnnotation.a() : field.getName();
                    continue;
                }
                com.b.a.c.a.b column = field.getAnnotation(com.b.a.c.a.b.class);
                String name = column != null && column.a().length() > 0 ? column.a() : field.getName();
                if (!columns.containsKey(name)) {
                    columns.put(name, field);
                }
                if (fallbackId == null && ("id".equals(field.getName()) || "_id".equals(field.getName()))) {
                    fallbackId = field;
                }
            }
        }
        if (id == null && fallbackId != null) {
            id = fallbackId;
            idName = fallbackId.getName();
            columns.remove(idName);
        }
        if (id == null) {
            throw new com.b.a.d.b("no id field in " + type.getName());
        }
        this.idField = id;
        this.idColumn = idName;
        Class<?> idType = id.getType();
        this.autoId = idType == int.class || idType == Integer.class || idType == long.class || idType == Long.class;
    }

    static TableSpec of(Class<?> type) throws com.b.a.d.b {
        TableSpec spec = CACHE.get(type);
        if (spec == null) {
            spec = new TableSpec(type);
            CACHE.put(type, spec);
        }
        return spec;
    }

    static boolean isSimpleType(Class<?> t) {
        return t.isPrimitive() || t == String.class || t == Integer.class || t == Long.class
                || t == Short.class || t == Byte.class || t == Boolean.class || t == Float.class
                || t == Double.class || t == Character.class || Date.class.isAssignableFrom(t)
                || t == byte[].class;
    }

    private static String sqlType(Class<?> t) {
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
            return "REAL";
        }
        // A char or Character column is declared TEXT here, and the value is written as a
        // one-character string and read back from its first character; xUtils 2 keeps a char as
        // its INTEGER code instead.
        if (t == String.class || t == char.class || t == Character.class) {
            return "TEXT";
        }
        if (t == byte[].class) {
            return "BLOB";
        }
        return "INTEGER";
    }

    String createSql() {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(table).append("\" (\"")
                .append(idColumn).append('"');
        sb.append(autoId ? " INTEGER PRIMARY KEY AUTOINCREMENT" : " " + sqlType(idField.getType()) + " PRIMARY KEY");
        for (Map.Entry<String, Field> entry : columns.entrySet()) {
            sb.append(", \"").append(entry.getKey()).append("\" ").append(sqlType(entry.getValue().getType()));
        }
        return sb.append(')').toString();
    }

    /** The id of the entity; null, or 0 for a numeric id, means not saved yet. */
    Object idValue(Object entity) throws com.b.a.d.b {
        try {
            return idField.get(entity);
        } catch (IllegalAccessException e) {
            throw new com.b.a.d.b(e);
        }
    }

    boolean hasId(Object entity) throws com.b.a.d.b {
        Object id = idValue(entity);
        if (id == null) {
            return false;
        }
        return !(id instanceof Number) || ((Number) id).longValue() != 0;
    }

    void writeId(Object entity, long id) throws com.b.a.d.b {
        try {
            Class<?> t = idField.getType();
            if (t == int.class || t == Integer.class) {
                idField.set(entity, (int) id);
            } else if (t == long.class || t == Long.class) {
                idField.set(entity, id);
            }
        } catch (IllegalAccessException e) {
            throw new com.b.a.d.b(e);
        }
    }

    /** Values of the given columns (all when null), with the id column when includeId. */
    ContentValues values(Object entity, boolean includeId, Collection<String> only) throws com.b.a.d.b {
        ContentValues values = new ContentValues();
        try {
            if (includeId) {
                put(values, idColumn, idField.get(entity));
            }
            for (Map.Entry<String, Field> entry : columns.entrySet()) {
                if (only == null || only.contains(entry.getKey())) {
                    put(values, entry.getKey(), entry.getValue().get(entity));
                }
            }
        } catch (IllegalAccessException e) {
            throw new com.b.a.d.b(e);
        }
        return values;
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
        } else if (value instanceof byte[]) {
            values.put(key, (byte[]) value);
        } else {
            values.put(key, String.valueOf(value));
        }
    }

    <T> List<T> readAll(Cursor cursor) throws com.b.a.d.b {
        List<T> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            result.add(this.<T>read(cursor));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private <T> T read(Cursor cursor) throws com.b.a.d.b {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object entity = constructor.newInstance();
            readField(cursor, idColumn, idField, entity);
            for (Map.Entry<String, Field> entry : columns.entrySet()) {
                readField(cursor, entry.getKey(), entry.getValue(), entity);
            }
            return (T) entity;
        } catch (ReflectiveOperationException e) {
            throw new com.b.a.d.b(e);
        }
    }

    private static void readField(Cursor cursor, String column, Field field, Object entity)
            throws IllegalAccessException {
        int index = cursor.getColumnIndex(column);
        if (index < 0) {
            return;
        }
        Class<?> t = field.getType();
        if (cursor.isNull(index)) {
            if (!t.isPrimitive()) {
                field.set(entity, null);
            }
            return;
        }
        if (t == int.class || t == Integer.class) {
            field.set(entity, cursor.getInt(index));
        } else if (t == long.class || t == Long.class) {
            field.set(entity, cursor.getLong(index));
        } else if (t == short.class || t == Short.class) {
            field.set(entity, cursor.getShort(index));
        } else if (t == byte.class || t == Byte.class) {
            field.set(entity, (byte) cursor.getInt(index));
        } else if (t == boolean.class || t == Boolean.class) {
            field.set(entity, cursor.getInt(index) != 0);
        } else if (t == float.class || t == Float.class) {
            field.set(entity, cursor.getFloat(index));
        } else if (t == double.class || t == Double.class) {
            field.set(entity, cursor.getDouble(index));
        } else if (t == char.class || t == Character.class) {
            String s = cursor.getString(index);
            if (s != null && s.length() > 0) {
                field.set(entity, s.charAt(0));
            }
        } else if (t == String.class) {
            field.set(entity, cursor.getString(index));
        } else if (t == byte[].class) {
            field.set(entity, cursor.getBlob(index));
        } else if (t == java.sql.Date.class) {
            field.set(entity, new java.sql.Date(cursor.getLong(index)));
        } else if (Date.class.isAssignableFrom(t)) {
            field.set(entity, new Date(cursor.getLong(index)));
        }
    }
}
