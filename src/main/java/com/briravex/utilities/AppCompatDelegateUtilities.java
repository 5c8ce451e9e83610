package com.briravex.utilities;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

public class AppCompatDelegateUtilities {

	/**
	 * Makes the activity follow the system day/night mode; call before super.onCreate.
	 */
	public static void setThemeToUse(AppCompatActivity activity) {
		activity.getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
	}
}
