/*
 * Application subclass that prepares process-wide state before any activity runs: multidex,
 * locale, vector drawable support, StrictMode policies and ACRA crash reporting. It keeps the
 * application context in a static field. The static getSetting and setSetting helpers use that
 * field to read and write string values in the default shared preferences without a Context
 * argument.
 */
package com.lantarel.chinesechess;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StrictMode;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;
import androidx.preference.PreferenceManager;

import com.csgroup.chinesechess.BuildConfig;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

import unnamed.GameUtils;

@ReportsCrashes(formUri = "http://crashreports.example/android_log/arca/acra.php", formUriBasicAuthLogin = "YOUR_ACRA_LOGIN",
formUriBasicAuthPassword = "", reportType = HttpSender.Type.JSON, sendReportsAtShutdown = false, buildConfigClass = BuildConfig.class)
public class ChessApplication extends MultiDexApplication{
	private static Context context;

	@Override
	public void onCreate() {
        MultiDex.install(this);

		GameUtils.applyLocale(this);

		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // GINGERBREAD is API 9, so this branch runs on API 10 and above. It replaces the thread
        // policy with one that permits every operation, including disk and network access on the
        // main thread.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        // Together the two conditions reduce to API 24 and above, where the VM policy is reset to
        // one built with no checks set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }

		try {
			Class.forName("android.os.AsyncTask");
		} catch (Throwable ignore) {
            // loading AsyncTask early is best effort only
		}
        try {
            ACRA.DEV_LOGGING = true;
			ACRA.init(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onCreate();
		// context stays null until this line runs, so getSetting and setSetting must not be called
		// before onCreate completes.
		context = getApplicationContext();

	}

	public static Context getAppContext() {
		return ChessApplication.context;
	}

	public static String getSetting(String key, String strdefault) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString(key, strdefault);
	}

	public static void setSetting(String key, String value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor spEdit = sp.edit();
		spEdit.putString(key, value);
		spEdit.commit();
	}

}
