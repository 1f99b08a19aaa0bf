/*
 * Logs info messages through android.util.Log, tagged with the simple name of the given class.
 */
package ime.extsdk.utils;

import android.util.Log;

public class Logger {
	private final String mTag;
	
	public Logger(Class<?> clazz) {
		mTag = clazz.getSimpleName();
	}
	
	public void info(String msg) {
		Log.i(mTag, msg);
	}
}
