// Stand-in for the WeChat SDK (com.tencent.mm.opensdk): sending a message to a WeChat chat or to
// WeChat moments, and WeChat's answer to it.
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public class SendMessageToWX {

    /**
     * Unlike the SDK's Req, this declares no checkArgs or toBundle.
     */
    public static class Req extends BaseReq {
        /** A chat the user picks in WeChat. */
        public static final int WXSceneSession = 0;
        /** The user's moments. */
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;
    }

    public static class Resp extends BaseResp {

        public Resp(Bundle bundle) {
            fromBundle(bundle);
        }
    }
}
