/*
 * Reads and writes string records keyed by name in the provider at CONTENT_URI. The int overloads
 * convert through decimal text. A write updates the matching row, and adds a row only when no row
 * matched.
 */
package ime.extsdk.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * 设备设置库（name/value 记录）的读写
 */
public class DbUtils {
	public static final Uri CONTENT_URI = Uri.parse("content://com.ime.settings/settings");
	private static final String NAME = "name";
	private static final String VALUE = "value";
	private static final String WHERE_NAME = NAME + "=?";
	
	public static int getRecord(Context context, String name, int def) {
		String value = getRecord(context, name, (String) null);
		// A missing row or a null value gives def; text that is not a decimal int makes parseInt
		// throw NumberFormatException.
		return value == null ? def : Integer.parseInt(value);
	}
	
	public static String getRecord(Context context, String name, String def) {
		Cursor cursor = context.getContentResolver().query(CONTENT_URI, new String[] { VALUE }, WHERE_NAME, new String[] { name }, null);
		// ContentResolver.query returns null when no provider answers the URI; that case falls
		// back to def, just as an absent record does.
		if (cursor == null) {
			return def;
		}
		try {
			// Only the first matching row is read, and the finally block closes the cursor on
			// every path, including an exception from getString.
			return cursor.moveToFirst() ? cursor.getString(0) : def;
		} finally {
			cursor.close();
		}
	}
	
	public static void updateRecord(Context context, String name, int value) {
		updateRecord(context, name, String.valueOf(value));
	}
	
	public static void updateRecord(Context context, String name, String value) {
		ContentValues values = new ContentValues();
		values.put(VALUE, value);
		// update returns the number of rows it matched; 0 means no record of that name exists yet,
		// so the name is added and the row is inserted instead.
		if (context.getContentResolver().update(CONTENT_URI, values, WHERE_NAME, new String[] { name }) == 0) {
			values.put(NAME, name);
			context.getContentResolver().insert(CONTENT_URI, values);
		}
	}
}
