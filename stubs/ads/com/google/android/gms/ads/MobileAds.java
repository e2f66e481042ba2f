// Stand-in for the ads SDK: the app is built and run without the real one; it never serves an ad.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /**
     * Does nothing, unlike the real call, which starts the SDK.
     */
    public static void initialize(Context context, String applicationId) {
    }
}
