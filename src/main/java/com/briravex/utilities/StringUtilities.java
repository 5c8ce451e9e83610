package com.briravex.utilities;

import java.util.List;

public class StringUtilities {

	/**
	 * Joins as "a, b and c": lastSeparator before the last item, middleSeparator between the others.
	 */
	public static String join(List<String> items, String middleSeparator, String lastSeparator) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < items.size(); i++) {
			if (i > 0) result.append((i == items.size() - 1) ? lastSeparator : middleSeparator);
			result.append(items.get(i));
		}
		return result.toString();
	}
}
