package com.facebook.ads;

/**
 * Stand-in for the Facebook-style ad service: an ad error. The only one here is no fill.
 */
public class c {
}
