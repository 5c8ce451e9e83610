package com.briravex.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtilities {

	/**
	 * The extension with its dot (".sh"), or "" when the name has none.
	 */
	public static String getFileExtension(String pathname) {
		String name = pathname.substring(pathname.lastIndexOf('/') + 1);
		int index = name.lastIndexOf('.');
		return (index >= 0) ? name.substring(index) : "";
	}

	/**
	 * Copies everything; the streams are left open. False when the copy didn't complete.
	 */
	public static boolean copy(InputStream inputStream, OutputStream outputStream) {
		byte[] buffer = new byte[8192];
		int count;
		try {
			while ((count = inputStream.read(buffer)) != -1) outputStream.write(buffer, 0, count);
			outputStream.flush();
			return true;
		} catch (IOException e) {
			LogUtilities.show(FileUtilities.class, e);
			return false;
		}
	}
}
