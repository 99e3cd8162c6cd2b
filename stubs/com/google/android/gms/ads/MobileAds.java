// Stand-in for the Google Mobile Ads SDK's MobileAds: initialising does nothing and never reports back.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context) {
    }

    /** The listener is never called: there is no ad service to start. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
    }
}
