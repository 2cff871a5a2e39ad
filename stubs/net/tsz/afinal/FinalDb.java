/*
 * Stand-in for the afinal library's FinalDb ORM (net.tsz.afinal.FinalDb), which no
 * registry serves: a small working ORM over android.database.sqlite with only the
 * members the app calls. Written from the app's callers, not from afinal's source.
 *
 * Database "afinal.db"; one table per entity class, named after the class name with
 * '.' replaced by '_'; one column per non-static, non-transient declared field
 * (String -> TEXT, integral types and boolean -> INTEGER, float/double -> REAL);
 * the field "id" (or "_id") is INTEGER PRIMARY KEY AUTOINCREMENT and save() sets
 * the new row id back on the object. A table is created on first use if missing.
 */
package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FinalDb {
	private static final String DB_NAME = "afinal.db";

	/** 每个数据库文件一个实例 */
	private static final Map<String, FinalDb> instances = new HashMap<String, FinalDb>();

	private final SQLiteDatabase db;
	/** 已确认存在的表 */
	private final Set<String> checkedTables = new HashSet<String>();

	private FinalDb(SQLiteDatabase db) {
		this.db = db;
	}

	public static synchronized FinalDb create(Context context) {
		Context appContext = context.getApplicationContext();
		if (appContext == null) {
			appContext = context;
		}
		String path = appContext.getDatabasePath(DB_NAME).getAbsolutePath();
		FinalDb finalDb = instances.get(path);
		if (finalDb == null || !finalDb.db.isOpen()) {
			SQLiteDatabase db = appContext.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
			finalDb = new FinalDb(db);
			instances.put(path, finalDb);
		}
		return finalDb;
	}

	public synchronized <T> List<T> findAll(Class<T> clazz) {
		return query(clazz, null, null);
	}

	public synchronized <T> List<T> findAllByWhere(Class<T> clazz, String strWhere) {
		return query(clazz, strWhere, null);
	}

	public synchronized <T> List<T> findAllByWhere(Class<T> clazz, String strWhere, String orderBy) {
		return query(clazz, strWhere, orderBy);
	}

	/** 插入一行, 并把自增id写回对象 */
	public synchronized void save(Object entity) {
		Class<?> clazz = entity.getClass();
		checkTable(clazz);
		ContentValues values = toContentValues(entity);
		long rowId = db.insertOrThrow(tableName(clazz), null, values);
		// Writing the row id back goes beyond afinal's save(), which only inserts; afinal does
		// this in saveBindId().
		Field idField = idField(clazz);
		if (idField != null) {
			try {
				Class<?> type = idField.getType();
				if (type == int.class || type == Integer.class) {
					idField.set(entity, Integer.valueOf((int) rowId));
				} else if (type == long.class || type == Long.class) {
					idField.set(entity, Long.valueOf(rowId));
				}
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** 按条件更新(id列不更新) */
	public synchronized void update(Object entity, String strWhere) {
		Class<?> clazz = entity.getClass();
		checkTable(clazz);
		db.update(tableName(clazz), toContentValues(entity), emptyToNull(strWhere), null);
	}

	public synchronized void deleteByWhere(Class<?> clazz, String strWhere) {
		checkTable(clazz);
		db.delete(tableName(clazz), emptyToNull(strWhere), null);
	}

	private <T> List<T> query(Class<T> clazz, String strWhere, String orderBy) {
		checkTable(clazz);
		List<T> result = new ArrayList<T>();
		Cursor cursor = db.query(tableName(clazz), null, emptyToNull(strWhere), null, null, null,
				emptyToNull(orderBy));
		try {
			List<Field> fields = columnFields(clazz);
			Constructor<T> constructor = clazz.getDeclaredConstructor();
			constructor.setAccessible(true);
			while (cursor.moveToNext()) {
				T entity = constructor.newInstance();
				for (Field field : fields) {
					int index = cursor.getColumnIndex(field.getName());
					if (index >= 0) {
						readColumn(cursor, index, field, entity);
					}
				}
				result.add(entity);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		} finally {
			cursor.close();
		}
		return result;
	}

	private void checkTable(Class<?> clazz) {
		String table = tableName(clazz);
		if (checkedTables.contains(table)) {
			return;
		}
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE IF NOT EXISTS \"").append(table).append("\" (");
		Field idField = idField(clazz);
		boolean first = true;
		// Here only an int or long field named id or _id becomes the key, and a class without one
		// gets a table with no primary key, whereas afinal throws when an entity has no id field.
		if (idField != null) {
			sql.append('"').append(idField.getName()).append("\" INTEGER PRIMARY KEY AUTOINCREMENT");
			first = false;
		}
		for (Field field : columnFields(clazz)) {
			if (field.equals(idField)) {
				continue;
			}
			if (!first) {
				sql.append(", ");
			}
			sql.append('"').append(field.getName()).append("\" ").append(columnType(field.getType()));
			first = false;
		}
		sql.append(')');
		db.execSQL(sql.toString());
		checkedTables.add(table);
	}

	private static String tableName(Class<?> clazz) {
		return clazz.getName().replace('.', '_');
	}

	private static String emptyToNull(String str) {
		return (str == null || str.trim().length() == 0) ? null : str;
	}

	/** 非static、非transient、类型受支持的字段 */
	private static List<Field> columnFields(Class<?> clazz) {
		List<Field> fields = new ArrayList<Field>();
		for (Field field : clazz.getDeclaredFields()) {
			int modifiers = field.getModifiers();
			if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
				continue;
			}
			if (columnType(field.getType()) == null) {
				continue;
			}
			field.setAccessible(true);
			fields.add(field);
		}
		return fields;
	}

	private static Field idField(Class<?> clazz) {
		Field found = null;
		for (Field field : columnFields(clazz)) {
			Class<?> type = field.getType();
			boolean integral = type == int.class || type == Integer.class
					|| type == long.class || type == Long.class;
			if (!integral) {
				continue;
			}
			if (field.getName().equals("id")) {
				return field;
			}
			if (field.getName().equals("_id")) {
				found = field;
			}
		}
		return found;
	}

	private static String columnType(Class<?> type) {
		if (type == String.class) {
			return "TEXT";
		}
		if (type == int.class || type == Integer.class || type == long.class || type == Long.class
				|| type == short.class || type == Short.class || type == byte.class || type == Byte.class
				|| type == boolean.class || type == Boolean.class) {
			return "INTEGER";
		}
		if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
			return "REAL";
		}
		return null;
	}

	private static ContentValues toContentValues(Object entity) {
		Class<?> clazz = entity.getClass();
		Field idField = idField(clazz);
		ContentValues values = new ContentValues();
		try {
			for (Field field : columnFields(clazz)) {
				if (field.equals(idField)) {
					continue;
				}
				String name = field.getName();
				Object value = field.get(entity);
				if (value == null) {
					values.putNull(name);
				} else if (value instanceof String) {
					values.put(name, (String) value);
				} else if (value instanceof Integer) {
					values.put(name, (Integer) value);
				} else if (value instanceof Long) {
					values.put(name, (Long) value);
				} else if (value instanceof Short) {
					values.put(name, (Short) value);
				} else if (value instanceof Byte) {
					values.put(name, (Byte) value);
				} else if (value instanceof Boolean) {
					values.put(name, ((Boolean) value) ? 1 : 0);
				} else if (value instanceof Double) {
					values.put(name, (Double) value);
				} else if (value instanceof Float) {
					values.put(name, (Float) value);
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		return values;
	}

	private static void readColumn(Cursor cursor, int index, Field field, Object entity)
			throws IllegalAccessException {
		Class<?> type = field.getType();
		if (cursor.isNull(index)) {
			if (!type.isPrimitive()) {
				field.set(entity, null);
			}
			return;
		}
		if (type == String.class) {
			field.set(entity, cursor.getString(index));
		} else if (type == int.class || type == Integer.class) {
			field.set(entity, Integer.valueOf(cursor.getInt(index)));
		} else if (type == long.class || type == Long.class) {
			field.set(entity, Long.valueOf(cursor.getLong(index)));
		} else if (type == short.class || type == Short.class) {
			field.set(entity, Short.valueOf(cursor.getShort(index)));
		} else if (type == byte.class || type == Byte.class) {
			field.set(entity, Byte.valueOf((byte) cursor.getInt(index)));
		} else if (type == boolean.class || type == Boolean.class) {
			field.set(entity, Boolean.valueOf(cursor.getInt(index) != 0));
		} else if (type == double.class || type == Double.class) {
			field.set(entity, Double.valueOf(cursor.getDouble(index)));
		} else if (type == float.class || type == Float.class) {
			field.set(entity, Float.valueOf(cursor.getFloat(index)));
		}
	}
}
