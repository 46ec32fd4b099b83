package com.facebook.ads;

/**
 * Stand-in for the Facebook-style ad service: an ad, as its listener receives it.
 */
public interface a {
}
