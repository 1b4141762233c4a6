// Stand-in for xUtils' DbUtils (outside code, not served): a small SQLite ORM written from its callers.
package com.lidroid.xutils.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.db.sqlite.WhereBuilder;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Mapping: @Table(name) or the class name with '.' as '_'; the @Id field, or else a field "id" of an
 * integer type (INTEGER PRIMARY KEY AUTOINCREMENT, set back after save when 0); @Column(column)
 * renames; @Transient, static and transient fields and unsupported types are skipped. Tables are
 * created on first use and missing columns added. All values are bound as parameters.
 */
public class DbUtils {

    private static final Map<String, DbUtils> INSTANCES = new HashMap<String, DbUtils>();
    private static final Map<Class<?>, TableInfo> TABLES = new HashMap<Class<?>, TableInfo>();
    private static final Set<Class<?>> LONG_TYPES = new HashSet<Class<?>>(Arrays.<Class<?>>asList(
            int.class, Integer.class, long.class, Long.class, boolean.class, Boolean.class, Date.class));
    private static final Set<Class<?>> REAL_TYPES = new HashSet<Class<?>>(Arrays.<Class<?>>asList(
            float.class, Float.class, double.class, Double.class));

    private final SQLiteDatabase database;
    private final Set<String> checkedTables = new HashSet<String>();

    private DbUtils(Context context, String dbName) {
        database = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
    }

    /** One instance per database file. */
    public static synchronized DbUtils create(Context context, String dbName) {
        String key = context.getDatabasePath(dbName).getAbsolutePath();
        DbUtils db = INSTANCES.get(key);
        if (db == null || !db.database.isOpen()) {
            Context app = context.getApplicationContext();
            db = new DbUtils(app != null ? app : context, dbName);
            INSTANCES.put(key, db);
        }
        return db;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public void save(Object entity) throws DbException {
        TableInfo table = checkTable(entity.getClass());
        List<String> names = new ArrayList<String>();
        List<Object> values = new ArrayList<Object>();
        boolean assignId = false;
        for (ColumnInfo column : table.columns) {
            Object value = column.getDbValue(entity);
            // The id is left out only while it is zero or null, so a nonzero auto-increment id is
            // inserted as given; xUtils always leaves an auto-increment id out of the insert.
            if (column == table.id && table.autoId && isZeroId(value)) {
                assignId = true;
                continue;
            }
            names.add(quote(column.name));
            values.add(value);
        }
        String sql;
        if (names.isEmpty()) {
            sql = "INSERT INTO " + quote(table.name) + " DEFAULT VALUES";
        } else {
            StringBuilder marks = new StringBuilder();
            for (int i = 0; i < names.size(); i++) {
                marks.append(i == 0 ? "?" : ",?");
            }
            sql = "INSERT INTO " + quote(table.name) + " (" + join(names) + ") VALUES (" + marks + ")";
        }
        SQLiteStatement statement = null;
        try {
            statement = database.compileStatement(sql);
            bind(statement, values);
            long rowId = statement.executeInsert();
            if (rowId == -1) {
                throw new DbException("insert failed: " + table.name);
            }
            // The new row id is written back into the entity by save itself here, while xUtils'
            // save leaves the field alone and only its saveBindingId sets it.
            if (assignId) {
                table.id.setId(entity, rowId);
            }
        } catch (SQLException e) {
            throw new DbException(e.getMessage(), e);
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    /** Updates the row with the entity's id when there is one, else inserts it. */
    public void saveOrUpdate(Object entity) throws DbException {
        TableInfo table = checkTable(entity.getClass());
        if (table.id != null) {
            Object id = table.id.getDbValue(entity);
            if (!(table.autoId && isZeroId(id)) && id != null
                    && count(entity.getClass(), WhereBuilder.b(table.id.name, "=", id)) > 0) {
                update(entity);
                return;
            }
        }
        save(entity);
    }

    /** Updates the entity's row by id; with no columns given, every column but the id. */
    public void update(Object entity, String... columns) throws DbException {
        TableInfo table = checkTable(entity.getClass());
        update(entity, idWhere(table, entity), columns);
    }

    /** Sets the given columns (all but the id when none) from the entity on the rows matching where. */
    public void update(Object entity, WhereBuilder where, String... columns) throws DbException {
        TableInfo table = checkTable(entity.getClass());
        List<ColumnInfo> targets = new ArrayList<ColumnInfo>();
        if (columns == null || columns.length == 0) {
            for (ColumnInfo column : table.columns) {
                if (column != table.id) {
                    targets.add(column);
                }
            }
        } else {
            for (String name : columns) {
                ColumnInfo column = table.find(name);
                if (column == null) {
                    throw new DbException("no column " + name + " in " + table.name);
                }
                targets.add(column);
            }
        }
        if (targets.isEmpty()) {
            return;
        }
        List<String> sets = new ArrayList<String>();
        List<Object> values = new ArrayList<Object>();
        for (ColumnInfo column : targets) {
            sets.add(quote(column.name) + "=?");
            values.add(column.getDbValue(entity));
        }
        String sql = "UPDATE " + quote(table.name) + " SET " + join(sets);
        executeUpdateDelete(sql, where, values);
    }

    /** Deletes the entity's row by id. */
    public void delete(Object entity) throws DbException {
        TableInfo table = checkTable(entity.getClass());
        delete(entity.getClass(), idWhere(table, entity));
    }

    /** Deletes the rows matching where; all rows when where is null. */
    public void delete(Class<?> type, WhereBuilder where) throws DbException {
        // checkTable creates a missing table before the delete runs; xUtils returns without doing
        // anything when the table does not exist.
        TableInfo table = checkTable(type);
        executeUpdateDelete("DELETE FROM " + quote(table.name), where, new ArrayList<Object>());
    }

    public <T> T findById(Class<T> type, Object id) throws DbException {
        TableInfo table = checkTable(type);
        if (table.id == null) {
            throw new DbException("no id column in " + table.name);
        }
        return findFirst(type, WhereBuilder.b(table.id.name, "=", id));
    }

    public <T> T findFirst(Class<T> type, WhereBuilder where) throws DbException {
        List<T> list = findAll(type, where, null, 1);
        return list.isEmpty() ? null : list.get(0);
    }

    public <T> List<T> findAll(Class<T> type) throws DbException {
        return findAll(type, null, null, 0);
    }

    public <T> List<T> findAll(Class<T> type, WhereBuilder where) throws DbException {
        return findAll(type, where, null, 0);
    }

    /** orderBy is SQL from code (e.g. "sendTime DESC"), or null; limit <= 0 means no limit. */
    public <T> List<T> findAll(Class<T> type, WhereBuilder where, String orderBy, int limit) throws DbException {
        // Reads also go through checkTable, so a missing table is created and an empty list comes
        // back (null from findFirst and findById); xUtils' find methods return null for a table
        // that does not exist, without creating it.
        TableInfo table = checkTable(type);
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(quote(table.name));
        appendWhere(sql, where);
        if (orderBy != null && orderBy.length() > 0) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (limit > 0) {
            sql.append(" LIMIT ").append(limit);
        }
        List<T> result = new ArrayList<T>();
        Cursor cursor = null;
        try {
            cursor = query(sql.toString(), where == null ? Collections.emptyList() : where.getArgs());
            while (cursor.moveToNext()) {
                result.add(fromCursor(table, type, cursor));
            }
        } catch (SQLException e) {
            throw new DbException(e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public long count(Class<?> type, WhereBuilder where) throws DbException {
        // A missing table is created here and then counted as 0 rows; xUtils returns 0 without
        // creating the table.
        TableInfo table = checkTable(type);
        StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM ").append(quote(table.name));
        appendWhere(sql, where);
        SQLiteStatement statement = null;
        try {
            statement = database.compileStatement(sql.toString());
            if (where != null) {
                bind(statement, where.getArgs());
            }
            return statement.simpleQueryForLong();
        } catch (SQLException e) {
            throw new DbException(e.getMessage(), e);
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    /** Drops every table of this database (the file stays). */
    public void dropDb() throws DbException {
        List<String> names = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                    + " AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null);
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
            cursor.close();
            cursor = null;
            for (String name : names) {
                database.execSQL("DROP TABLE IF EXISTS " + quote(name));
            }
        } catch (SQLException e) {
            throw new DbException(e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        synchronized (checkedTables) {
            checkedTables.clear();
        }
    }

    private void executeUpdateDelete(String sql, WhereBuilder where, List<Object> values) throws DbException {
        StringBuilder full = new StringBuilder(sql);
        appendWhere(full, where);
        List<Object> args = new ArrayList<Object>(values);
        if (where != null) {
            args.addAll(where.getArgs());
        }
        SQLiteStatement statement = null;
        try {
            statement = database.compileStatement(full.toString());
            bind(statement, args);
            statement.executeUpdateDelete();
        } catch (SQLException e) {
            throw new DbException(e.getMessage(), e);
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    /** A query whose arguments are bound with their own types (rawQuery would bind only strings). */
    private Cursor query(String sql, final List<Object> args) {
        return database.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable,
                    SQLiteQuery query) {
                bind(query, args);
                return new SQLiteCursor(driver, editTable, query);
            }
        }, sql, null, null);
    }

    private static void bind(SQLiteProgram program, List<Object> args) {
        for (int i = 0; i < args.size(); i++) {
            Object value = args.get(i);
            int index = i + 1;
            if (value == null) {
                program.bindNull(index);
            } else if (value instanceof Float || value instanceof Double) {
                program.bindDouble(index, ((Number) value).doubleValue());
            } else if (value instanceof Number) {
                program.bindLong(index, ((Number) value).longValue());
            } else if (value instanceof Boolean) {
                program.bindLong(index, ((Boolean) value) ? 1 : 0);
            } else if (value instanceof Date) {
                program.bindLong(index, ((Date) value).getTime());
            } else if (value instanceof byte[]) {
                program.bindBlob(index, (byte[]) value);
            } else {
                program.bindString(index, value.toString());
            }
        }
    }

    private static void appendWhere(StringBuilder sql, WhereBuilder where) {
        if (where != null && where.toString().length() > 0) {
            sql.append(" WHERE ").append(where.toString());
        }
    }

    private static WhereBuilder idWhere(TableInfo table, Object entity) throws DbException {
        if (table.id == null) {
            throw new DbException("no id column in " + table.name);
        }
        Object id = table.id.getDbValue(entity);
        if (id == null) {
            throw new DbException("id is null: " + table.name);
        }
        return WhereBuilder.b(table.id.name, "=", id);
    }

    /** Maps the class, creating its table or adding missing columns on first use in this database. */
    private TableInfo checkTable(Class<?> type) throws DbException {
        TableInfo table = tableOf(type);
        synchronized (checkedTables) {
            if (table.columns.isEmpty()) {
                throw new DbException("no columns to store in " + type.getName());
            }
            Cursor cursor = null;
            try {
                // raw SQL elsewhere may have dropped it since
                if (checkedTables.contains(table.name) && DatabaseUtils.longForQuery(database,
                        "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
                        new String[] { table.name }) > 0) {
                    return table;
                }
                List<String> defs = new ArrayList<String>();
                for (ColumnInfo column : table.columns) {
                    String def = quote(column.name) + " " + column.sqlType();
                    if (column == table.id) {
                        def += table.autoId ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY";
                    }
                    defs.add(def);
                }
                database.execSQL("CREATE TABLE IF NOT EXISTS " + quote(table.name) + " (" + join(defs) + ")");
                Set<String> existing = new HashSet<String>();
                cursor = database.rawQuery("PRAGMA table_info(" + quote(table.name) + ")", null);
                int nameIndex = cursor.getColumnIndex("name");
                while (cursor.moveToNext()) {
                    existing.add(cursor.getString(nameIndex).toLowerCase(Locale.US));
                }
                // Columns for fields added to the class since the table was made are added with
                // ALTER TABLE; xUtils only creates a table and leaves later schema changes to its
                // database upgrade listener.
                for (ColumnInfo column : table.columns) {
                    if (!existing.contains(column.name.toLowerCase(Locale.US))) {
                        database.execSQL("ALTER TABLE " + quote(table.name) + " ADD COLUMN "
                                + quote(column.name) + " " + column.sqlType());
                    }
                }
            } catch (SQLException e) {
                throw new DbException(e.getMessage(), e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            checkedTables.add(table.name);
            return table;
        }
    }

    private static <T> T fromCursor(TableInfo table, Class<T> type, Cursor cursor) throws DbException {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T entity = constructor.newInstance();
            for (ColumnInfo column : table.columns) {
                int index = cursor.getColumnIndex(column.name);
                if (index >= 0) {
                    column.setFromCursor(entity, cursor, index);
                }
            }
            return entity;
        } catch (Exception e) {
            throw new DbException("cannot build " + type.getName() + ": " + e.getMessage(), e);
        }
    }

    private static synchronized TableInfo tableOf(Class<?> type) {
        TableInfo table = TABLES.get(type);
        if (table == null) {
            table = new TableInfo(type);
            TABLES.put(type, table);
        }
        return table;
    }

    private static boolean isZeroId(Object value) {
        return value == null || (value instanceof Number && ((Number) value).longValue() == 0);
    }

    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private static String join(List<String> parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(part);
        }
        return sb.toString();
    }

    private static final class TableInfo {
        final String name;
        final List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
        ColumnInfo id;
        boolean autoId;

        TableInfo(Class<?> type) {
            Table annotation = type.getAnnotation(Table.class);
            name = annotation != null && annotation.name().length() > 0
                    ? annotation.name() : type.getName().replace('.', '_');
            // superclass fields first; a name seen earlier is kept
            List<Class<?>> chain = new ArrayList<Class<?>>();
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                chain.add(0, c);
            }
            Map<String, ColumnInfo> byName = new LinkedHashMap<String, ColumnInfo>();
            ColumnInfo namedId = null;
            for (Class<?> c : chain) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    Class<?> fieldType = field.getType();
                    // Only String, int/long/boolean/Date and float/double fields (with their boxed
                    // forms) are mapped, so byte, short, char and byte[] fields are skipped here,
                    // while xUtils has column converters that store them.
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                            || field.isAnnotationPresent(Transient.class)
                            || !(fieldType == String.class || LONG_TYPES.contains(fieldType)
                                    || REAL_TYPES.contains(fieldType))) {
                        continue;
                    }
                    Id idAnnotation = field.getAnnotation(Id.class);
                    Column columnAnnotation = field.getAnnotation(Column.class);
                    String columnName = field.getName();
                    if (idAnnotation != null && idAnnotation.column().length() > 0) {
                        columnName = idAnnotation.column();
                    } else if (columnAnnotation != null && columnAnnotation.column().length() > 0) {
                        columnName = columnAnnotation.column();
                    }
                    if (byName.containsKey(columnName.toLowerCase(Locale.US))) {
                        continue;
                    }
                    field.setAccessible(true);
                    ColumnInfo column = new ColumnInfo(field, columnName);
                    byName.put(columnName.toLowerCase(Locale.US), column);
                    if (idAnnotation != null && id == null) {
                        id = column;
                    } else if (namedId == null && "id".equals(field.getName()) && isIntegerType(fieldType)) {
                        namedId = column;
                    }
                }
            }
            if (id == null) {
                id = namedId;
            }
            autoId = id != null && isIntegerType(id.field.getType());
            columns.addAll(byName.values());
        }

        /** By column name, then by field name. */
        ColumnInfo find(String name) {
            for (ColumnInfo column : columns) {
                if (column.name.equalsIgnoreCase(name)) {
                    return column;
                }
            }
            for (ColumnInfo column : columns) {
                if (column.field.getName().equals(name)) {
                    return column;
                }
            }
            return null;
        }

        private static boolean isIntegerType(Class<?> type) {
            return type == int.class || type == Integer.class || type == long.class || type == Long.class;
        }
    }

    private static final class ColumnInfo {
        final Field field;
        final String name;

        ColumnInfo(Field field, String name) {
            this.field = field;
            this.name = name;
        }

        String sqlType() {
            Class<?> type = field.getType();
            if (LONG_TYPES.contains(type)) {
                return "INTEGER";
            }
            return REAL_TYPES.contains(type) ? "REAL" : "TEXT";
        }

        /** The field's value as stored: booleans as 1/0, dates as millis. */
        Object getDbValue(Object entity) throws DbException {
            try {
                Object value = field.get(entity);
                if (value instanceof Boolean) {
                    return ((Boolean) value) ? 1 : 0;
                }
                if (value instanceof Date) {
                    return ((Date) value).getTime();
                }
                return value;
            } catch (IllegalAccessException e) {
                throw new DbException(e);
            }
        }

        void setId(Object entity, long rowId) throws DbException {
            try {
                Class<?> type = field.getType();
                if (type == int.class || type == Integer.class) {
                    field.set(entity, (int) rowId);
                } else {
                    field.set(entity, rowId);
                }
            } catch (IllegalAccessException e) {
                throw new DbException(e);
            }
        }

        void setFromCursor(Object entity, Cursor cursor, int index) throws IllegalAccessException {
            Class<?> type = field.getType();
            if (cursor.isNull(index)) {
                if (!type.isPrimitive()) {
                    field.set(entity, null);
                }
                return;
            }
            Object value;
            if (type == String.class) {
                value = cursor.getString(index);
            } else if (type == int.class || type == Integer.class) {
                value = cursor.getInt(index);
            } else if (type == long.class || type == Long.class) {
                value = cursor.getLong(index);
            } else if (type == boolean.class || type == Boolean.class) {
                value = cursor.getLong(index) != 0;
            } else if (type == float.class || type == Float.class) {
                value = cursor.getFloat(index);
            } else if (type == double.class || type == Double.class) {
                value = cursor.getDouble(index);
            } else {
                value = new Date(cursor.getLong(index));
            }
            field.set(entity, value);
        }
    }
}
