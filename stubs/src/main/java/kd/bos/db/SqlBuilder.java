// Stands in for the ERP platform's SQL builder: SQL text with ? placeholders and their values.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        if (values != null) {
            params.addAll(Arrays.asList(values));
        }
        return this;
    }

    /** Appends " field in (?,?,...)" with one placeholder per value. */
    public SqlBuilder appendIn(String field, Object[] values) {
        sql.append(' ').append(field).append(" in (");
        for (int i = 0; i < values.length; i++) {
            sql.append(i == 0 ? "?" : ",?");
            params.add(values[i]);
        }
        sql.append(')');
        return this;
    }

    String getSql() {
        return sql.toString();
    }

    List<Object> getParams() {
        return params;
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
