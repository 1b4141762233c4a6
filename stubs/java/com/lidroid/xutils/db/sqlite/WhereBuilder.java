// Stand-in for xUtils' WhereBuilder (outside code, not served): a WHERE clause with ? placeholders and its bound values.
package com.lidroid.xutils.db.sqlite;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class WhereBuilder {

    private static final Set<String> OPERATORS = new HashSet<String>(Arrays.asList("=", "!=", "<>", ">", ">=",
            "<", "<=", "LIKE", "NOT LIKE", "IN", "NOT IN", "BETWEEN", "IS", "IS NOT"));

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> args = new ArrayList<Object>();

    private WhereBuilder() {
    }

    /** op is one of = != <> > >= < <= LIKE, NOT LIKE, IN, NOT IN (collection or array), BETWEEN (two values), IS, IS NOT. */
    public static WhereBuilder b(String column, String op, Object value) {
        return new WhereBuilder().append("AND", column, op, value);
    }

    public WhereBuilder and(String column, String op, Object value) {
        return append("AND", column, op, value);
    }

    public WhereBuilder or(String column, String op, Object value) {
        return append("OR", column, op, value);
    }

    /** Appends "AND (group)". */
    public WhereBuilder and(WhereBuilder group) {
        if (group != null && group.sql.length() > 0) {
            join("AND");
            sql.append('(').append(group.sql).append(')');
            args.addAll(group.args);
        }
        return this;
    }

    /** Values for the ? placeholders, in order (booleans as 1/0, dates as millis). */
    public List<Object> getArgs() {
        return Collections.unmodifiableList(args);
    }

    /** The SQL of the clause, without "WHERE"; empty when nothing was added. */
    @Override
    public String toString() {
        return sql.toString();
    }

    private void join(String joiner) {
        if (sql.length() > 0) {
            sql.append(' ').append(joiner).append(' ');
        }
    }

    /**
     * Values are kept in args behind ? placeholders and read back through getArgs, whereas xUtils'
     * WhereBuilder writes each value into the SQL text as a literal, with strings quoted. A caller
     * of this stub therefore has to bind getArgs() in order, or the ? marks stay unbound.
     */
    private WhereBuilder append(String joiner, String column, String op, Object value) {
        String operator = op == null ? "" : op.trim().toUpperCase(Locale.US).replaceAll("\\s+", " ");
        if (!OPERATORS.contains(operator)) {
            throw new IllegalArgumentException("unsupported operator: " + op);
        }
        join(joiner);
        sql.append(quoteColumn(column)).append(' ');
        if (value == null) {
            if ("=".equals(operator) || "IS".equals(operator)) {
                sql.append("IS NULL");
            } else if ("!=".equals(operator) || "<>".equals(operator) || "IS NOT".equals(operator)) {
                sql.append("IS NOT NULL");
            } else {
                throw new IllegalArgumentException("null value for operator " + op);
            }
        } else if ("IN".equals(operator) || "NOT IN".equals(operator)) {
            List<Object> values = toList(value);
            if (values.isEmpty()) {
                throw new IllegalArgumentException(operator + " needs at least one value");
            }
            sql.append(operator).append(" (");
            for (int i = 0; i < values.size(); i++) {
                sql.append(i == 0 ? "?" : ",?");
                args.add(toDbValue(values.get(i)));
            }
            sql.append(')');
        } else if ("BETWEEN".equals(operator)) {
            List<Object> values = toList(value);
            if (values.size() != 2) {
                throw new IllegalArgumentException("BETWEEN needs two values");
            }
            sql.append("BETWEEN ? AND ?");
            args.add(toDbValue(values.get(0)));
            args.add(toDbValue(values.get(1)));
        } else {
            sql.append(operator).append(" ?");
            args.add(toDbValue(value));
        }
        return this;
    }

    /** Plain names are quoted; anything else (e.g. an expression) is used as given by the code. */
    private static String quoteColumn(String column) {
        if (column != null && column.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            return "\"" + column + "\"";
        }
        return column;
    }

    private static List<Object> toList(Object value) {
        List<Object> list = new ArrayList<Object>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value.getClass().isArray()) {
            for (int i = 0, n = Array.getLength(value); i < n; i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private static Object toDbValue(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return value;
    }
}
