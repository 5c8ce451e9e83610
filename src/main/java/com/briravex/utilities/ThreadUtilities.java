/*
 * Sleeps without throwing; an interrupt ends the sleep early and stays flagged.
 */
package com.briravex.utilities;

public class ThreadUtilities {

	public static void sleep(long milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
