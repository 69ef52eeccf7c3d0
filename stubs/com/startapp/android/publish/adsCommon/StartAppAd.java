// Stand-in for the ad SDK, an outside ad service that isn't rebuilt here: the one member the app
// calls, showing no ad.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppAd {

    public static void showAd(Context context) {
    }
}
