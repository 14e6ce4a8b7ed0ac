package com.velladex.rummy;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/** Reads the advertising id through Play services; it blocks, so call it off the main thread. */
public class GoogleAdIdProvider {
    public static String getAdId(Context context) throws Exception {
        return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
    }
}
