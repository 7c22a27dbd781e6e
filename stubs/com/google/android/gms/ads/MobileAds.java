// Stand-in for the ads SDK, which is not rebuilt here: it shows no ad and reports itself ready.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Calls back at once, without the SDK's initialisation.
        listener.onInitializationComplete(new InitializationStatus() {
        });
    }
}
