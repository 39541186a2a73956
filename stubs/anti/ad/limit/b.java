/*
 * Stand-in for the ad network's limit switch (not the real ad SDK): it says which of the two ad
 * networks may show ads, and e() turns both off or on again for the app.
 */
package anti.ad.limit;

import android.content.Context;

public class b {
	private static final b instance = new b(null);
	private static boolean limited;

	public b(Context context) {
	}

	public static b b() {
		return instance;
	}

	/** Turns the ads off (true) or on (false). */
	public void e(Context context, boolean limit) {
		limited = limit;
	}

	/** Whether the first network's ads may show. */
	public boolean c() {
		return !limited;
	}

	/** Whether the second network's ads may show: this stand-in has only the first. */
	public boolean d() {
		return false;
	}
}
