// Stand-in for the old AdMob API, which no registry here serves: only what ViewActivity uses.
package com.google.ads;

/**
 * A request for an ad.
 */
public class AdRequest {
	/**
	 * Why no ad was received.
	 */
	public enum ErrorCode {
		NO_FILL
	}
}
