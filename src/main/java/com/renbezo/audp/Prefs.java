/*
 * Keeps app settings in one shared preferences file keyed by string resources and saves a record
 * as JSON in a private app file through Gson. Missing preference keys read back as an empty
 * trimmed string, and a missing or unreadable record reads as null, while a failed write throws an
 * Error.
 */
package com.renbezo.audp;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.UUID;

public class Prefs {
	/**
	 * Gson maps these fields to JSON by their names; fileName also names the file the record is
	 * written to.
	 */
	public static class StoredData {
		public String fileName;
		public String userName;
		public List<String> entries;
	}
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static SharedPreferences getPrefs(Context context) {
        // Every accessor goes through this one fixed file name.
        return context.getSharedPreferences("com.renbezo.audp_preferences",
        		Context.MODE_MULTI_PROCESS);
	}
	public static StoredData readStoredData(Context context, String fileName) {
		try (FileInputStream fin = context.openFileInput(fileName)) {
		    StringBuffer json = new StringBuffer("");
	        byte[] buf = new byte[1024];
	        int read;
	        while((read = fin.read(buf))!= -1) {
	            json.append(new String(buf, 0, read));
	        }
	        Gson gson = new Gson();
	        return gson.fromJson(json.toString(), StoredData.class);
		} catch (Exception e) {
			// Any failure, including a file that does not exist yet, returns null rather than
			// throwing.
			return null;
		}
	}
	public static String getPrefString(Context context, int id) {
		String prefKey = context.getString(id);
        // A missing key reads as "", which is what hasUsername's length check relies on.
        return getPrefs(context)
        		.getString(prefKey, "").trim();
	}
	public static void putPrefString(Context context, int id, String value) {
        SharedPreferences sp = getPrefs(context);
        SharedPreferences.Editor se = sp.edit();
        String prefKey = context.getString(id);
        se.putString(prefKey, value);
        // commit writes synchronously, so the value is stored before this method returns.
        se.commit();
	}
	public static void writeStoredData(Context context, StoredData storedData) {
		try (FileOutputStream fout = context.openFileOutput(storedData.fileName, Context.MODE_PRIVATE)) {
			Gson gson = new Gson();
			String json = gson.toJson(storedData);
			// getBytes uses the default charset, the same one the reader decodes with.
			fout.write(json.getBytes());
		} catch (Exception e) {
			throw new Error(e);
		}
	}
	public static void saveCredentials(Context context, String user, String password) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putString(context.getString(R.string.prefs_username), user);
		editor.putString(context.getString(R.string.prefs_password), password);
		editor.commit();
	}
	public static String getUsername(Context context) {
		return getPrefString(context, R.string.prefs_username);
	}
	public static void saveRegId(Context context, String rid) {
		putPrefString(context, R.string.prefs_reg_id, rid);
	}
	public static String getUuid(Context context) {
		return getPrefString(context, R.string.prefs_uuid);
	}
	public static boolean hasUsername(Context context) {
		return getPrefString(context, R.string.prefs_username).length() > 0;
	}
	public static void resetUuid(Context context) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		// A new random uuid replaces the stored one; later logins and OAuth polls send the new
		// value.
		editor.putString(context.getString(R.string.prefs_uuid), UUID.randomUUID().toString());
		editor.commit();
	}
}
