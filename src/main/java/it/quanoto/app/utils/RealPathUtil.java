package it.quanoto.app.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * File path of an image picked from the gallery, read from the media store's DATA column.
 */
public class RealPathUtil {

	/** A document Uri ("image:<id>") names a row of the external images table. */
	public static String getRealPathFromURI_API19(Context context, Uri uri) {
		String id = DocumentsContract.getDocumentId(uri);
		id = id.substring(id.indexOf(':') + 1);
		return query(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Images.Media._ID + " = ?", new String[] { id });
	}

	public static String getRealPathFromURI_API11to18(Context context, Uri uri) {
		return query(context, uri, null, null);
	}

	public static String getRealPathFromURI_BelowAPI11(Context context, Uri uri) {
		return query(context, uri, null, null);
	}

	private static String query(Context context, Uri uri, String selection, String[] args) {
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, selection, args, null);
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)) : null;
		} finally {
			cursor.close();
		}
	}
}
