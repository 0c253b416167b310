// Stand-in for the WeChat SDK (com.tencent.mm.opensdk): makes the stand-in API, WXApiImplV10.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        // checkSignature is ignored here, while the SDK uses it to check WeChat's signature.
        return new WXApiImplV10(context, appId);
    }
}
