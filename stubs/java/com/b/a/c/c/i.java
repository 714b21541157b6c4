// Replacement for the obfuscated xUtils 2 WhereBuilder (com.b.a.c.c.i): builds a WHERE clause whose
// values go to SQLite as bound parameters (booleans as 1/0, dates as milliseconds); not the
// original library.
package com.b.a.c.c;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class i {
    private final StringBuilder sql = new StringBuilder();
    private final List<String> args = new ArrayList<>();

    private i() {
    }

    /** An empty clause (matches every row). */
    public static i a() {
        return new i();
    }

    /** A clause with one condition, e.g. a("msgtype", "=", 1). */
    public static i a(String column, String op, Object value) {
        i where = new i();
        where.append(null, column, op, value);
        return where;
    }

    /** OR another condition. */
    public i c(String column, String op, Object value) {
        append("OR", column, op, value);
        return this;
    }

    /** AND another condition. */
    i and(String column, String op, Object value) {
        append("AND", column, op, value);
        return this;
    }

    /** AND a whole clause, in brackets. */
    i and(i other) {
        if (other == null || other.sql.length() == 0) {
            return this;
        }
        if (sql.length() > 0) {
            sql.append(" AND ");
        }
        sql.append('(').append(other.sql).append(')');
        args.addAll(other.args);
        return this;
    }

    /** The clause without the WHERE keyword; empty when there is no condition. */
    public String getWhereSql() {
        return sql.toString();
    }

    public String[] getWhereArgs() {
        return args.toArray(new String[0]);
    }

    private void append(String joiner, String column, String op, Object value) {
        if (sql.length() > 0 && joiner != null) {
            sql.append(' ').append(joiner).append(' ');
        }
        String operator = op.trim().toUpperCase();
        sql.append('"').append(column).append('"');
        if (value == null) {
            if ("=".equals(operator) || "IS".equals(operator)) {
                sql.append(" IS NULL");
            } else if ("!=".equals(operator) || "<>".equals(operator) || "IS NOT".equals(operator)) {
                sql.append(" IS NOT NULL");
            } else {
                throw new IllegalArgumentException("null value for operator " + op);
            }
            return;
        }
        if ("IN".equals(operator) || "NOT IN".equals(operator)) {
            Collection<?> values = asCollection(value);
            sql.append(' ').append(operator).append(" (");
            Iterator<?> it = values.iterator();
            while (it.hasNext()) {
                sql.append('?');
                args.add(bindValue(it.next()));
                if (it.hasNext()) {
                    sql.append(',');
                }
            }
            sql.append(')');
        } else if ("BETWEEN".equals(operator)) {
            Object[] pair = asCollection(value).toArray();
            sql.append(" BETWEEN ? AND ?");
            args.add(bindValue(pair[0]));
            args.add(bindValue(pair[1]));
        } else {
            sql.append(' ').append(operator).append(" ?");
            args.add(bindValue(value));
        }
    }

    private static Collection<?> asCollection(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            int n = java.lang.reflect.Array.getLength(value);
            for (int k = 0; k < n; k++) {
                list.add(java.lang.reflect.Array.get(value, k));
            }
            return list;
        }
        return java.util.Collections.singletonList(value);
    }

    /** The text SQLite receives for a value; a column's numeric affinity turns it back into a number. */
    public static String bindValue(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "1" : "0";
        }
        if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        }
        return String.valueOf(value);
    }

    @Override
    public String toString() {
        return sql + " " + args;
    }
}
