// Stand-in for the in-app billing helper (no package registry serves it), written from this app's
// callers only. Answers: the outcome of a billing call; response 0 means success.
package com.android.vending.billing.utilities;

public class IabResult {
	private final int iResponse;
	private final String iMessage;

	public IabResult(int response, String message) {
		iResponse = response;
		iMessage = message;
	}

	public boolean isSuccess() {
		return iResponse == 0;
	}

	@Override
	public String toString() {
		return String.format("IabResult: %s (response: %d)", iMessage, iResponse);
	}
}
