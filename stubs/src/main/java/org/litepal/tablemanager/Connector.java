// Stand-in for LitePal's Connector (org.litepal.tablemanager): opens the app's SQLite database
// through SQLiteOpenHelper and makes a table for each mapped model class from its declared fields.
package org.litepal.tablemanager;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.litepal.LitePal;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class Connector {
	private static SQLiteOpenHelper helper;

	/** Forgets the open helper; LitePal.initialize calls it with a new context. */
	public static synchronized void reset() {
		helper = null;
	}

	public static synchronized SQLiteDatabase getDatabase() {
		if (helper == null) {
			helper = new SQLiteOpenHelper(LitePal.context, LitePal.dbName + ".db", null, LitePal.version) {
				@Override
				public void onCreate(SQLiteDatabase db) {
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}

				@Override
				public void onOpen(SQLiteDatabase db) {
					for (String name : LitePal.classes) {
						try {
							db.execSQL(createTableSql(Class.forName(name)));
						} catch (ClassNotFoundException e) {
							throw new IllegalStateException(e);
						}
					}
				}
			};
		}
		return helper.getWritableDatabase();
	}

	/** create table if not exists Name (id integer primary key autoincrement, field type, ...) */
	static String createTableSql(Class<?> model) {
		StringBuilder sql = new StringBuilder("create table if not exists " + model.getSimpleName()
				+ " (id integer primary key autoincrement");
		for (Field f : columns(model)) {
			Class<?> t = f.getType();
			String type = (t == int.class || t == long.class || t == short.class || t == boolean.class
					|| t == Integer.class || t == Long.class) ? "integer"
					: (t == float.class || t == double.class) ? "real" : "text";
			sql.append(", ").append(f.getName().toLowerCase()).append(' ').append(type);
		}
		return sql.append(')').toString();
	}

	/** The model's own instance fields, each a column. */
	public static List<Field> columns(Class<?> model) {
		List<Field> list = new ArrayList<Field>();
		for (Field f : model.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) {
				f.setAccessible(true);
				list.add(f);
			}
		}
		return list;
	}
}
