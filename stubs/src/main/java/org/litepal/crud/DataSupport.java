// Stand-in for LitePal's DataSupport (org.litepal.crud): save() inserts the model's fields as a
// row of the table named after its class; deleteAll deletes rows of a model's table.
package org.litepal.crud;

import android.content.ContentValues;

import org.litepal.tablemanager.Connector;

import java.lang.reflect.Field;
import java.util.Arrays;

public class DataSupport {

	/** Inserts this object as a new row; true when it was stored. */
	public synchronized boolean save() {
		ContentValues values = new ContentValues();
		try {
			for (Field f : Connector.columns(getClass())) {
				Object v = f.get(this);
				values.put(f.getName().toLowerCase(), v == null ? null : v.toString());
			}
		} catch (IllegalAccessException e) {
			return false;
		}
		return Connector.getDatabase().insert(getClass().getSimpleName(), null, values) != -1;
	}

	/**
	 * Deletes the rows of modelClass's table; conditions are a where clause and its arguments,
	 * none deletes every row. Returns the number of rows deleted.
	 */
	public static synchronized int deleteAll(Class<?> modelClass, String... conditions) {
		String where = conditions.length > 0 ? conditions[0] : null;
		String[] args = conditions.length > 1 ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
		return Connector.getDatabase().delete(modelClass.getSimpleName(), where, args);
	}
}
