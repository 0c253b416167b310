// Stand-in for the Weibo SDK (com.sina.weibo.sdk): makes the stand-in API, WeiboShareAPIImpl.
package com.sina.weibo.sdk.api.share;

import android.content.Context;

public class WeiboShareSDK {

    /**
     * Both arguments are ignored here, while the SDK hands them to the API it makes.
     */
    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new WeiboShareAPIImpl();
    }
}
