// Stand-in for the Huawei AppGallery Connect SDK: holds the config stream the app overlays.
package com.huawei.agconnect.config;

import android.content.Context;

public final class AGConnectServicesConfig {
    private static final AGConnectServicesConfig INSTANCE = new AGConnectServicesConfig();
    public volatile LazyInputStream overlay;

    public static AGConnectServicesConfig fromContext(Context context) {
        return INSTANCE;
    }

    public void overlayWith(LazyInputStream stream) {
        overlay = stream;
    }
}
