// Replacement for the obfuscated xUtils 2 DbUtils (com.b.a.b_2): a small ORM on Android's
// SQLiteDatabase (one handle per database name; tables from com.b.a.c.a annotations; values bound
// as parameters; SQLite errors as com.b.a.d.b). Method letters follow the obfuscated original, see
// each method's comment; not the original library.
package com.b.a;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.b.a.c.c.f;
import com.b.a.c.c.i;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class b_2 {

    /** DaoConfig: database name (default "xUtils.db"), version (default 1) and upgrade listener. */
    public static class a {
        private final Context context;
        private String dbName = "xUtils.db";
        private int dbVersion = 1;
        private b upgradeListener;

        public a(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        /** setDbName */
        public void a(String dbName) {
            if (dbName != null && dbName.length() > 0) {
                this.dbName = dbName;
            }
        }

        /** setDbVersion */
        public void a(int dbVersion) {
            this.dbVersion = dbVersion;
        }

        /** setDbUpgradeListener */
        public void a(b upgradeListener) {
            this.upgradeListener = upgradeListener;
        }
    }

    /** DbUpgradeListener: onUpgrade(db, oldVersion, newVersion). */
    public interface b {
        void a(b_2 db, int oldVersion, int newVersion);
    }

    private static final Map<String, b_2> INSTANCES = new HashMap<>();

    private final Context context;
    private final SQLiteDatabase database;

    private b_2(a config) {
        context = config.context;
        database = config.context.openOrCreateDatabase(config.dbName, Context.MODE_PRIVATE, null);
    }

    /**
     * create(DaoConfig): one instance per database name. A new database gets the version; an older
     * one is handed to the upgrade listener (all tables are dropped when there is none).
     */
    public static synchronized b_2 a(a config) {
        b_2 db = INSTANCES.get(config.dbName);
        if (db == null || db.context != config.context || !db.database.isOpen()) {
            db = new b_2(config);
            INSTANCES.put(config.dbName, db);
        }
        int oldVersion = db.database.getVersion();
        if (oldVersion != config.dbVersion) {
            if (oldVersion != 0) {
                if (config.upgradeListener != null) {
                    config.upgradeListener.a(db, oldVersion, config.dbVersion);
                } else {
                    try {
                        db.dropAllTables();
                    } catch (com.b.a.d.b e) {
                        e.printStackTrace();
                    }
                }
            }
            db.database.setVersion(config.dbVersion);
        }
        return db;
    }

    // ---- save ----

    /** saveOrUpdate(entity); a List argument saves each element. */
    public synchronized void a(Object entity) throws com.b.a.d.b {
        if (entity instanceof List) {
            a((List<?>) entity);
            return;
        }
        try {
            TableSpec spec = TableSpec.of(entity.getClass());
            createTable(spec);
            if (spec.autoId) {
                if (spec.hasId(entity)) {
                    int rows = database.update(quote(spec.table), spec.values(entity, false, null),
                            quote(spec.idColumn) + " = ?", new String[]{i.bindValue(spec.idValue(entity))});
                    if (rows == 0) {
                        database.insertOrThrow(quote(spec.table), null, spec.values(entity, true, null));
                    }
                } else {
                    long id = database.insertOrThrow(quote(spec.table), null, spec.values(entity, false, null));
                    spec.writeId(entity, id);
                }
            } else {
                database.replaceOrThrow(quote(spec.table), null, spec.values(entity, true, null));
            }
        } catch (android.database.SQLException e) {
            throw new com.b.a.d.b(e);
        }
    }

    /** saveOrUpdateAll(entities) */
    public synchronized void a(List<?> entities) throws com.b.a.d.b {
        if (entities == null) {
            return;
        }
        // Unlike xUtils 2 DbUtils, which only opens a transaction after
        // configAllowTransaction(true), this stub always wraps the whole list in one transaction,
        // and so do saveAll and deleteAll below. Rows written before a failing element are rolled
        // back, because setTransactionSuccessful is then never reached.
        database.beginTransaction();
        try {
            for (Object entity : entities) {
                a(entity);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /** saveAll(entities): inserts each; a numeric id is left to AUTOINCREMENT. */
    public synchronized void c(List<?> entities) throws com.b.a.d.b {
        if (entities == null || entities.isEmpty()) {
            return;
        }
        database.beginTransaction();
        try {
            for (Object entity : entities) {
                TableSpec spec = TableSpec.of(entity.getClass());
                createTable(spec);
                database.insertOrThrow(quote(spec.table), null, spec.values(entity, !spec.autoId, null));
            }
            database.setTransactionSuccessful();
        } catch (android.database.SQLException e) {
            throw new com.b.a.d.b(e);
        } finally {
            database.endTransaction();
        }
    }

    /** update(entity, columns...): the given columns, all when none, of the row with the entity's id. */
    public synchronized void a(Object entity, String... columns) throws com.b.a.d.b {
        TableSpec spec = TableSpec.of(entity.getClass());
        if (!tableExists(spec)) {
            return;
        }
        List<String> only = columns == null || columns.length == 0 ? null : Arrays.asList(columns);
        ContentValues values = spec.values(entity, false, only);
        if (values.size() == 0) {
            return;
        }
        try {
            database.update(quote(spec.table), values, quote(spec.idColumn) + " = ?",
                    new String[]{i.bindValue(spec.idValue(entity))});
        } catch (android.database.SQLException e) {
            throw new com.b.a.d.b(e);
        }
    }

    // ---- delete ----

    /** delete(entity): the row with the entity's id. */
    public synchronized void e(Object entity) throws com.b.a.d.b {
        TableSpec spec = TableSpec.of(entity.getClass());
        deleteById(spec, spec.idValue(entity));
    }

    /** deleteAll(entities): the rows with the entities' ids. */
    public synchronized void e(List<?> entities) throws com.b.a.d.b {
        if (entities == null) {
            return;
        }
        database.beginTransaction();
        try {
            for (Object entity : entities) {
                e(entity);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /** deleteById(entityType, id) */
    public synchronized void a(Class<?> entityType, Object id) throws com.b.a.d.b {
        deleteById(TableSpec.of(entityType), id);
    }

    /** delete(entityType, whereBuilder): an empty builder deletes every row. */
    public synchronized void a(Class<?> entityType, i where) throws com.b.a.d.b {
        TableSpec spec = TableSpec.of(entityType);
        if (!tableExists(spec)) {
            return;
        }
        String sql = where == null ? "" : where.getWhereSql();
        try {
            database.delete(quote(spec.table), sql.isEmpty() ? null : sql,
                    sql.isEmpty() ? null : where.getWhereArgs());
        } catch (android.database.SQLException e) {
            throw new com.b.a.d.b(e);
        }
    }

    /** deleteAll(entityType) */
    public synchronized void a(Class<?> entityType) throws com.b.a.d.b {
        a(entityType, (i) null);
    }

    private void deleteById(TableSpec spec, Object id) throws com.b.a.d.b {
        if (id == null) {
            throw new com.b.a.d.b("id is null");
        }
        if (!tableExists(spec)) {
            return;
        }
        try {
            database.delete(quote(spec.table), quote(spec.idColumn) + " = ?", new String[]{i.bindValue(id)});
        } catch (android.database.SQLException e) {
            throw new com.b.a.d.b(e);
        }
    }

    // ---- find ----

    /** findById(entityType, id): null when there is no such row. */
    public synchronized <T> T b(Class<T> entityType, Object id) throws com.b.a.d.b {
        TableSpec spec = TableSpec.of(entityType);
        if (id == null || !tableExists(spec)) {
            return null;
        }
        List<T> rows = query(spec, quote(spec.idColumn) + " = ?", new String[]{i.bindValue(id)}, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** findFirst(selector): null when nothing matches. */
    public synchronized <T> T a(f selector) throws com.b.a.d.b {
        List<T> rows = find(selector, 1);
        return rows == null || rows.isEmpty() ? null : rows.get(0);
    }

    /** findAll(selector): null when the table does not exist. */
    public synchronized <T> List<T> b(f selector) throws com.b.a.d.b {
        return find(selector, 0);
    }

    /** findAll(entityType): null when the table does not exist. */
    public synchronized <T> List<T> c(Class<T> entityType) throws com.b.a.d.b {
        return b(f.a(entityType));
    }

    /** count(selector) */
    public synchronized long c(f selector) throws com.b.a.d.b {
        TableSpec spec = TableSpec.of(selector.getEntityType());
        if (!tableExists(spec)) {
            return 0;
        }
        i where = selector.getWhereBuilder();
        String sql = "SELECT COUNT(*) FROM " + quote(spec.table);
        String[] args = null;
        if (where != null && !where.getWhereSql().isEmpty()) {
            sql += " WHERE " + where.getWhereSql();
            args = where.getWhereArgs();
        }
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, args);
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } catch (android.database.SQLException e) {
            throw new com.b.a.d.b(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private <T> List<T> find(f selector, int limit) throws com.b.a.d.b {
        TableSpec spec = TableSpec.of(selector.getEntityType());
        if (!tableExists(spec)) {
            return null;
        }
        i where = selector.getWhereBuilder();
        boolean hasWhere = where != null && !where.getWhereSql().isEmpty();
        String order = selector.getOrderBy();
        return query(spec, hasWhere ? where.getWhereSql() : null, hasWhere ? where.getWhereArgs() : null,
                order.isEmpty() ? null : order, limit);
    }

    private <T> List<T> query(TableSpec spec, String where, String[] args, String orderBy, int limit)
            throws com.b.a.d.b {
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(quote(spec.table));
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (limit > 0) {
            sql.append(" LIMIT ").append(limit);
        }
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql.toString(), args);
            return spec.readAll(cursor);
        } catch (android.database.SQLException e) {
            throw new com.b.a.d.b(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // ---- tables ----

    /** createTableIfNotExist(entityType) */
    public synchronized void e(Class<?> entityType) throws com.b.a.d.b {
        createTable(TableSpec.of(entityType));
    }

    /** dropTable(entityType) */
    public synchronized void g(Class<?> entityType) throws com.b.a.d.b {
        TableSpec spec = TableSpec.of(entityType);
        try {
            database.execSQL("DROP TABLE IF EXISTS " + quote(spec.table));
        } catch (android.database.SQLException e) {
            throw new com.b.a.d.b(e);
        }
    }

    private void createTable(TableSpec spec) throws com.b.a.d.b {
        try {
            database.execSQL(spec.createSql());
        } catch (android.database.SQLException e) {
            throw new com.b.a.d.b(e);
        }
    }

    private boolean tableExists(TableSpec spec) throws com.b.a.d.b {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
                    new String[]{spec.table});
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } catch (android.database.SQLException e) {
            throw new com.b.a.d.b(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void dropAllTables() throws com.b.a.d.b {
        List<String> tables = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name != 'android_metadata'", null);
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
            for (String table : tables) {
                database.execSQL("DROP TABLE IF EXISTS " + quote(table));
            }
        } catch (android.database.SQLException e) {
            throw new com.b.a.d.b(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static String quote(String identifier) {
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }
}
