// Stand-in for the old AdMob API, which no registry here serves: only what ViewActivity uses.
package com.google.ads;

/**
 * An ad that reports its events to an AdListener.
 */
public interface Ad {
}
