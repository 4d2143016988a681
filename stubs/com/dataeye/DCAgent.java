// Stand-in for the DataEye analytics service, which is not rebuilt: each call logs itself.
package com.dataeye;

import android.content.Context;
import android.util.Log;

public class DCAgent {
	private static final String TAG = "DCAgent";

	public static void setReportMode(int mode) {
		Log.i(TAG, "setReportMode " + mode);
	}

	public static void setDebugMode(boolean debug) {
		Log.i(TAG, "setDebugMode " + debug);
	}

	public static void setVersion(String version) {
		Log.i(TAG, "setVersion " + version);
	}

	public static void onResume(Context context) {
		Log.i(TAG, "onResume");
	}

	public static void onPause(Context context) {
		Log.i(TAG, "onPause");
	}

	public static void onKillProcessOrExit() {
		Log.i(TAG, "onKillProcessOrExit");
	}
}
