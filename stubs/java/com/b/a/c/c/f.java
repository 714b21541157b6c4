// Replacement for the obfuscated xUtils 2 Selector (com.b.a.c.c.f): the table, WHERE clause and
// order of a query for com.b.a.b_2; not the original library.
package com.b.a.c.c;

import java.util.ArrayList;
import java.util.List;

public class f {
    private final Class<?> entityType;
    private i where;
    private final List<String> orderBy = new ArrayList<>();

    private f(Class<?> entityType) {
        this.entityType = entityType;
    }

    /** from(entityType) */
    public static f a(Class<?> entityType) {
        return new f(entityType);
    }

    /** where(column, op, value): replaces any earlier condition. */
    public f a(String column, String op, Object value) {
        where = i.a(column, op, value);
        return this;
    }

    /** and(column, op, value) */
    public f b(String column, String op, Object value) {
        if (where == null) {
            where = i.a(column, op, value);
        } else {
            where.and(column, op, value);
        }
        return this;
    }

    /** and(whereBuilder): the builder's conditions in brackets. */
    public f b(i builder) {
        if (where == null) {
            where = i.a();
        }
        where.and(builder);
        return this;
    }

    /** orderBy(column, desc) */
    public f a(String column, boolean desc) {
        orderBy.add('"' + column + '"' + (desc ? " DESC" : " ASC"));
        return this;
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    /** Null when no condition was given. */
    public i getWhereBuilder() {
        return where;
    }

    /** The ORDER BY list without the keywords; empty for none. */
    public String getOrderBy() {
        StringBuilder sb = new StringBuilder();
        for (String part : orderBy) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(part);
        }
        return sb.toString();
    }
}
