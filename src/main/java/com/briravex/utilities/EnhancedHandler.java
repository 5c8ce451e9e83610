package com.briravex.utilities;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handler on the main looper with an owner. Messages reach onHandleMessage only while an owner
 * is set.
 */
public abstract class EnhancedHandler extends Handler {
	private Object iOwner = null;

	public EnhancedHandler() {
		super(Looper.getMainLooper());
	}

	public void setOwner(Object owner) {
		iOwner = owner;
		onOwnerAssigned();
	}

	/**
	 * Does nothing unless owner is the current owner.
	 */
	public void unsetOwner(Object owner) {
		if ((iOwner != null) && (iOwner == owner)) {
			iOwner = null;
			onOwnerUnassigned();
		}
	}

	public boolean hasOwner() {
		return iOwner != null;
	}

	public Object getOwner() {
		return iOwner;
	}

	@Override
	public void handleMessage(Message message) {
		if (iOwner != null) onHandleMessage(message);
	}

	public abstract void onHandleMessage(Message message);

	protected abstract void onOwnerAssigned();

	protected abstract void onOwnerUnassigned();
}
