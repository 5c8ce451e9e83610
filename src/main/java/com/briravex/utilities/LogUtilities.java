package com.briravex.utilities;

import android.util.Log;

/**
 * Logs under the tag set by setTag, prefixing each message with the simple class name of the
 * source (an instance or a Class).
 */
public class LogUtilities {
	private static String iTag = null;

	public static void setTag(String tag) {
		iTag = tag;
	}

	public static void show(Object source, String message) {
		Log.d(iTag, String.format("%s: %s", getName(source), message));
	}

	public static void show(Object source, Exception e) {
		Log.e(iTag, String.format("%s: %s", getName(source), e), e);
	}

	private static String getName(Object source) {
		Class<?> sourceClass = (source instanceof Class) ? (Class<?>) source : source.getClass();
		// Anonymous classes have no simple name.
		String name = sourceClass.getSimpleName();
		return name.isEmpty() ? sourceClass.getName() : name;
	}
}
