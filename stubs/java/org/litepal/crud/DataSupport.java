// Small working replacement of LitePal's API (outside library not served by any registry here):
// one SQLite table per model class in "litepal.db", named after the class and its fields in
// lower case. A field named id (any case) is the auto-increment row id. Stored fields are the
// non-static, non-transient ones of supported types not marked @Column(ignore = true); values
// are read and written through the fields, not through getters or setters.
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePalApplication;
import org.litepal.annotation.Column;
import org.litepal.crud.async.SaveExecutor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

public class DataSupport {
    private static SQLiteDatabase sDb;
    private static Context sDbContext;
    private static final Set<String> sTables = new HashSet<>();

    /** Row id once this object was saved or loaded (0: not stored yet). */
    private transient long baseObjId;

    public static ClusterQuery where(String... conditions) {
        return new ClusterQuery().where(conditions);
    }

    public static ClusterQuery order(String column) {
        return new ClusterQuery().order(column);
    }

    /** The row with the lowest id, or null. */
    public static <T> T findFirst(Class<T> modelClass) {
        List<T> list = query(modelClass, null, "id", "1");
        return list.isEmpty() ? null : list.get(0);
    }

    public static int delete(Class<?> modelClass, long id) {
        return db(modelClass).delete(table(modelClass), "id = ?", new String[]{String.valueOf(id)});
    }

    /** conditions: SQL condition then its bound values; none deletes every row. */
    public static int deleteAll(Class<?> modelClass, String... conditions) {
        return db(modelClass).delete(table(modelClass), clause(conditions), args(conditions));
    }

    /** Saves all in one transaction; false (and nothing stored) if one fails. */
    public static <T extends DataSupport> boolean saveAll(Collection<T> collection) {
        SQLiteDatabase db = db(null);
        db.beginTransaction();
        try {
            for (T model : collection) {
                if (!model.save()) {
                    return false;
                }
            }
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    /** Saves on a background thread once listen(..) is called. */
    public static <T extends DataSupport> SaveExecutor saveAllAsync(Collection<T> collection) {
        return new SaveExecutor(collection);
    }

    /** Inserts a new row (the id field gets the new row id); an object already stored is updated in full. */
    public boolean save() {
        try {
            SQLiteDatabase db = db(getClass());
            ContentValues values = values(this, false);
            if (baseObjId > 0) {
                db.update(table(getClass()), values, "id = ?", new String[]{String.valueOf(baseObjId)});
                return true;
            }
            long id = db.insert(table(getClass()), "id", values);
            if (id == -1) {
                return false;
            }
            baseObjId = id;
            for (Field f : fields(getClass())) {
                if (isId(f)) {
                    f.set(this, f.getType() == long.class || f.getType() == Long.class ? (Object) id : (Object) (int) id);
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Writes the fields whose values differ from a new instance's into row id. */
    public int update(long id) {
        return updateAll("id = ?", String.valueOf(id));
    }

    /** Like update(id), for the rows matching the condition (none: every row). */
    public int updateAll(String... conditions) {
        ContentValues values = values(this, true);
        if (values.size() == 0) {
            return 0;
        }
        return db(getClass()).update(table(getClass()), values, clause(conditions), args(conditions));
    }

    static <T> List<T> query(Class<T> modelClass, String[] conditions, String orderBy, String limit) {
        List<T> list = new ArrayList<>();
        Cursor cursor = db(modelClass).query(table(modelClass), null, clause(conditions), args(conditions),
                null, null, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                T model = modelClass.newInstance();
                for (Field f : fields(modelClass)) {
                    int i = cursor.getColumnIndex(column(f));
                    if (i >= 0) {
                        read(model, f, cursor, i);
                    }
                }
                if (model instanceof DataSupport) {
                    ((DataSupport) model).baseObjId = cursor.getLong(cursor.getColumnIndex("id"));
                }
                list.add(model);
            }
            return list;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
    }

    /** The database of the current app context, with modelClass's table created on first use. */
    private static synchronized SQLiteDatabase db(Class<?> modelClass) {
        Context context = LitePalApplication.getContext();
        if (sDb == null || !sDb.isOpen() || sDbContext != context) {
            sDb = context.openOrCreateDatabase("litepal.db", Context.MODE_PRIVATE, null);
            sDbContext = context;
            sTables.clear();
        }
        // A table is created once, from the fields the class has at that time. A field added later
        // gets no column, since the table is never altered. LitePal instead upgrades its tables
        // when the version in litepal.xml rises.
        if (modelClass != null && sTables.add(table(modelClass))) {
            StringBuilder sql = new StringBuilder("create table if not exists ").append(table(modelClass))
                    .append(" (id integer primary key autoincrement");
            for (Field f : fields(modelClass)) {
                if (!isId(f)) {
                    sql.append(", ").append(column(f)).append(' ').append(sqlType(f.getType()));
                }
            }
            sDb.execSQL(sql.append(')').toString());
        }
        return sDb;
    }

    private static String table(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase(Locale.US);
    }

    private static String column(Field f) {
        return isId(f) ? "id" : f.getName().toLowerCase(Locale.US);
    }

    private static boolean isId(Field f) {
        return "id".equalsIgnoreCase(f.getName());
    }

    private static String clause(String[] conditions) {
        return conditions == null || conditions.length == 0 ? null : conditions[0];
    }

    private static String[] args(String[] conditions) {
        return conditions == null || conditions.length < 2 ? null : Arrays.copyOfRange(conditions, 1, conditions.length);
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class) {
            return "text";
        }
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
            return "real";
        }
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == short.class || t == Short.class || t == boolean.class || t == Boolean.class) {
            return "integer";
        }
        return null;
    }

    /** Stored fields: not static or transient, of a supported type, not @Column(ignore = true). */
    private static List<Field> fields(Class<?> modelClass) {
        List<Field> list = new ArrayList<>();
        for (Field f : modelClass.getDeclaredFields()) {
            Column column = f.getAnnotation(Column.class);
            if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && sqlType(f.getType()) != null
                    && (column == null || !column.ignore())) {
                f.setAccessible(true);
                list.add(f);
            }
        }
        return list;
    }

    /** Non-id field values; onlyChanged keeps only those differing from a new instance. */
    private static ContentValues values(DataSupport model, boolean onlyChanged) {
        try {
            Object blank = onlyChanged ? model.getClass().newInstance() : null;
            ContentValues values = new ContentValues();
            for (Field f : fields(model.getClass())) {
                Object v = f.get(model);
                if (isId(f) || onlyChanged && Objects.equals(v, f.get(blank))) {
                    continue;
                }
                String column = column(f);
                if (v == null) {
                    values.putNull(column);
                } else if (v instanceof Boolean) {
                    values.put(column, (Boolean) v ? 1 : 0);
                } else if (v instanceof Float || v instanceof Double) {
                    values.put(column, ((Number) v).doubleValue());
                } else if (v instanceof Number) {
                    values.put(column, ((Number) v).longValue());
                } else {
                    values.put(column, (String) v);
                }
            }
            return values;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static void read(Object model, Field f, Cursor cursor, int i) throws IllegalAccessException {
        Class<?> t = f.getType();
        if (cursor.isNull(i)) {
            if (!t.isPrimitive()) {
                f.set(model, null);
            }
        } else if (t == String.class) {
            f.set(model, cursor.getString(i));
        } else if (t == int.class || t == Integer.class) {
            f.set(model, cursor.getInt(i));
        } else if (t == long.class || t == Long.class) {
            f.set(model, cursor.getLong(i));
        } else if (t == short.class || t == Short.class) {
            f.set(model, cursor.getShort(i));
        } else if (t == boolean.class || t == Boolean.class) {
            f.set(model, cursor.getInt(i) != 0);
        } else if (t == float.class || t == Float.class) {
            f.set(model, cursor.getFloat(i));
        } else {
            f.set(model, cursor.getDouble(i));
        }
    }
}
