/* Stand-in for the StartApp ad SDK, which is not rebuilt here (see README): it only logs. */
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.util.Log;

public class StartAppAd {
    public static void showAd(Context context) {
        Log.i("StartAppAd", "StartApp ad shown");
    }
}
