// Stand-in for the Google Mobile Ads SDK (no package registry serves it), written from this app's
// callers only. Answers: a request object; test device ids are accepted and not used, as no ad
// server is asked.
package com.google.android.gms.ads;

public class AdRequest {
	private AdRequest() {}

	public static class Builder {
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
