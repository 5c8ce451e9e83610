package com.briravex.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Receiver that registers itself (not exported) on its context.
 */
public abstract class EnhancedBroadcastReceiver extends BroadcastReceiver {
	private final Context iContext;
	private boolean iEnabled = false;

	public EnhancedBroadcastReceiver(Context context) {
		iContext = context;
	}

	/**
	 * Registers for the actions; does nothing when already registered.
	 */
	public void enable(String[] actions) {
		if (iEnabled) return;
		IntentFilter filter = new IntentFilter();
		for (String action : actions) filter.addAction(action);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) iContext.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
		else iContext.registerReceiver(this, filter);
		iEnabled = true;
	}

	/**
	 * Unregisters; does nothing when not registered.
	 */
	public void disable() {
		if (! iEnabled) return;
		iContext.unregisterReceiver(this);
		iEnabled = false;
	}
}
