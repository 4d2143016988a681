// Replacement for the OpenUDID library, which no registry serves: one random id a device,
// made on the first sync and kept in the app's SharedPreferences.
package org.OpenUDID;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class OpenUDID_manager {
	private static String openUDID;

	public static void sync(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
		openUDID = prefs.getString("openudid", null);
		if (openUDID == null) {
			openUDID = UUID.randomUUID().toString();
			prefs.edit().putString("openudid", openUDID).commit();
		}
	}

	public static String getOpenUDID() {
		return openUDID;
	}
}
