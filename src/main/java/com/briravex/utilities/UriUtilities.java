package com.briravex.utilities;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

public class UriUtilities {
	private static final String EXTERNAL_STORAGE_DOCUMENTS_AUTHORITY = "com.android.externalstorage.documents";

	/**
	 * The file-system path of a document of the primary external storage ("primary:Scripts" is
	 * the folder Scripts of the external storage directory), null for any other URI.
	 */
	public static String getPath(Context context, Uri uri) {
		try {
			if (EXTERNAL_STORAGE_DOCUMENTS_AUTHORITY.equals(uri.getAuthority())) {
				String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
				if ((split.length == 2) && "primary".equalsIgnoreCase(split[0])) return Environment.getExternalStorageDirectory() + "/" + split[1];
			}
		} catch (Exception e) {
			LogUtilities.show(UriUtilities.class, e);
		}
		return null;
	}
}
