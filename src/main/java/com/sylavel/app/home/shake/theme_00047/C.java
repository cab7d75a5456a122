/*
 * Holds shared constants for the launcher package, its activity and action, a launcher version
 * code, and relative download and temp folders, plus logging helpers. Each helper logs under the
 * one fixed tag, prefixing the caller's tag as "tag::msg". It logs only while BuildConfig.DEBUG is
 * true, so every call is silent once that flag is false.
 */
package com.sylavel.app.home.shake.theme_00047;

import android.util.Log;

public class C {
	public static final String TAG = "ShakeTheme";
	
	public static final int AVAILABLE_LAUNCHER_VERSION_CODE = 14;
	public static final String LAUNCHER_ACTIVITY = "com.sylavel.app.home.MLauncher";
	public static final String LAUNCHER_PACKAGE = "com.sylavel.app.home";
	public static final String VIKINI_ACTION = "com.sylavel.app.home.action.MLAUNCHER";
	
	/**
	 * Both paths are relative and end in a slash, so a file name can be appended directly.
	 */
	public static final String DOWNLOAD_PATH = ".shake/download/";
	public static final String TEMP_PATH = ".shake/temp/";
	
	/**
	 * Example: dLog("Decompress", "done") logs "Decompress::done" at debug level under the tag
	 * ShakeTheme.
	 */
	public static void dLog(String tag, String msg) {
		if(BuildConfig.DEBUG) {
		Log.d(TAG, tag + "::" + msg);
		}
	}

	public static void dLog(String tag, String msg, Throwable tr) {
		if(BuildConfig.DEBUG) {
		Log.d(TAG, tag + "::" + msg, tr);
		}
	}

	public static void vLog(String tag, String msg) {
		if(BuildConfig.DEBUG) {
		Log.v(TAG, tag + "::" + msg);
		}
	}

	public static void vLog(String tag, String msg, Throwable tr) {
		if(BuildConfig.DEBUG) {
		Log.v(TAG, tag + "::" + msg, tr);
		}
	}

	public static void iLog(String tag, String msg) {
		if(BuildConfig.DEBUG) {
		Log.i(TAG, tag + "::" + msg);
		}
	}

	public static void iLog(String tag, String msg, Throwable tr) {
		if(BuildConfig.DEBUG) {
		Log.i(TAG, tag + "::" + msg, tr);
		}
	}
	
	public static void eLog(String tag, String msg) {
		if(BuildConfig.DEBUG) {
		Log.e(TAG, tag + "::" + msg);
		}
	}

	public static void eLog(String tag, String msg, Throwable tr) {
		if(BuildConfig.DEBUG) {
		Log.e(TAG, tag + "::" + msg, tr);
		}
	}

	public static void wLog(String tag, String msg) {
		if(BuildConfig.DEBUG) {
		Log.w(TAG, tag + "::" + msg);
		}
	}

	public static void wLog(String tag, String msg, Throwable tr) {
		if(BuildConfig.DEBUG) {
		Log.w(TAG, tag + "::" + msg, tr);
		}
	}

}
