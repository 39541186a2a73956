/*
 * Static wrappers that send debug and error lines to Android's Log under the caller's tag.
 */
package unnamed;

import android.util.Log;

/** Writes the app's log lines. */
public class Logger {
	public static void log(String tag, String message) {
		Log.d(tag, message);
	}

	public static void logError(String tag, String message, Throwable error) {
		Log.e(tag, message, error);
	}
}
