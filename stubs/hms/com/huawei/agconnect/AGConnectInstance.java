// Stand-in for the Huawei AppGallery Connect SDK (a sign-in service that no reachable registry
// serves): initialize reads the config the app overlaid, so an unreadable or malformed config fails.
package com.huawei.agconnect;

import android.content.Context;

import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.agconnect.config.LazyInputStream;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class AGConnectInstance {
    private AGConnectInstance() {
    }

    public static void initialize(Context context) throws Exception {
        LazyInputStream overlay = AGConnectServicesConfig.fromContext(context).overlay;
        if (overlay == null) return;
        try (InputStream input = overlay.get(context)) {
            new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
