/*
 * Reads a color resource through ContextCompat, which also works on older API levels.
 */
package com.briravex.utilities;

import android.content.Context;

import androidx.core.content.ContextCompat;

public class ColorUtilities {

	public static int getColorFromResource(Context context, int id) {
		return ContextCompat.getColor(context, id);
	}
}
