package com.briravex.utilities;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

public class StorageUtilities {

	/**
	 * The roots of the mounted storages: the primary one (first of getExternalFilesDirs) and/or
	 * the removable ones (the others).
	 */
	public static ArrayList<String> getAvailableMountPoints(Context context, boolean includePrimary, boolean includeRemovable) {
		ArrayList<String> mountPoints = new ArrayList<String>();
		File[] dirs = context.getExternalFilesDirs(null);
		for (int i = 0; i < dirs.length; i++) {
			// Unavailable storages are null.
			if ((dirs[i] == null) || ! ((i == 0) ? includePrimary : includeRemovable)) continue;
			String path = dirs[i].getAbsolutePath();
			int index = path.indexOf("/Android/");
			mountPoints.add((index > 0) ? path.substring(0, index) : path);
		}
		return mountPoints;
	}
}
