/*
 * Builds WHERE text with each value bound as a ? parameter, whereas xUtils 2 writes the values
 * into the SQL text itself.
 */
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the xUtils 2 WHERE clause builder (the library is not served): conditions
 * "column op value", joined by AND, turned into SQL with the values as bound parameters.
 */
public class WhereBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<String> args = new ArrayList<String>();

    private WhereBuilder() {
    }

    public static WhereBuilder b(String columnName, String op, Object value) {
        WhereBuilder builder = new WhereBuilder();
        builder.append(columnName, op, value);
        return builder;
    }

    public WhereBuilder and(String columnName, String op, Object value) {
        sql.append(" AND ");
        append(columnName, op, value);
        return this;
    }

    private void append(String columnName, String op, Object value) {
        String sqlOp = op.trim();
        if ("==".equals(sqlOp)) {
            sqlOp = "=";
        } else if ("!=".equals(sqlOp)) {
            sqlOp = "<>";
        }
        sql.append('"').append(columnName).append('"');
        if (value == null) {
            sql.append("=".equals(sqlOp) ? " IS NULL" : " IS NOT NULL");
        } else {
            sql.append(' ').append(sqlOp).append(" ?");
            args.add(value instanceof Boolean ? (((Boolean) value) ? "1" : "0") : String.valueOf(value));
        }
    }

    public String getSql() {
        return sql.toString();
    }

    public String[] getArgs() {
        return args.toArray(new String[0]);
    }
}
