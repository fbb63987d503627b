/*
 * Resolves a Uri to a file path in three cases. Null input and schemes other than file and content
 * give null. A file Uri gives its own path. A content Uri is queried for the MediaStore data
 * column, and the first row of the result is read.
 */
package com.renbezo.audp;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Turns a shared Uri into a file path: a file Uri's own path, or the file path that a content
 * provider gives in its data column. Null when there is none.
 */
public class UriUtils {
	public static String getPath(Context context, Uri uri) {
		if (uri == null)
			return null;
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
			return uri.getPath();
		if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
			return null;
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (cursor == null)
			return null;
		try {
			int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
			// The result is null when the provider has no data column or returns no rows, and the
			// finally block closes the cursor either way.
			return column >= 0 && cursor.moveToFirst() ? cursor.getString(column) : null;
		} finally {
			cursor.close();
		}
	}
}
