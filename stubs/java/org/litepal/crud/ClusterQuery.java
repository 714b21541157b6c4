// Replacement for LitePal 1.x's ClusterQuery: the conditions and order of a query, run by find on
// the table of the model class; not the original library.
package org.litepal.crud;

import java.util.List;

public class ClusterQuery {
    final String[] conditions;
    String orderBy;

    ClusterQuery(String[] conditions) {
        this.conditions = conditions;
    }

    public ClusterQuery order(String column) {
        this.orderBy = column;
        return this;
    }

    /** The matching rows as saved models; an empty list when none match. */
    public <T> List<T> find(Class<T> modelClass) {
        return DataSupport.query(modelClass, conditions, orderBy);
    }
}
