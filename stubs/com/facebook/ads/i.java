package com.facebook.ads;

/**
 * Stand-in for the Facebook-style ad service: the interstitial's listener. a(ad, error) is a failed
 * load, a(ad) a load, b a click, c an impression, d the display and e the dismissal.
 */
public interface i {
    void a(a ad, c adError);

    void a(a ad);

    void b(a ad);

    void c(a ad);

    void d(a ad);

    void e(a ad);
}
