// Stand-in for the WeChat SDK (com.tencent.mm.opensdk) and for the WeChat app it talks to, which a
// phone would have installed. It finds the app by its package name as the real SDK does, keeps the
// last request it is given in lastReq (so a run can read what would have been shared) and delivers
// nothing. WeChat's answers come back as an intent to the app's wxapi.WXEntryActivity; handleIntent
// reads them with the real SDK's extra names.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

public class WXApiImplV10 implements IWXAPI {

    /** WeChat's package name. */
    static final String WX_PACKAGE = "com.tencent.mm";

    /** ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX: the answer to a SendMessageToWX.Req. */
    static final int COMMAND_SENDMESSAGE_TO_WX = 2;

    /** The last request given to WeChat, by any instance. */
    public static BaseReq lastReq;

    Context context;
    String appId;

    WXApiImplV10(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    @Override
    public boolean registerApp(String appId) {
        // This only records the id, while the SDK's registerApp also registers it with WeChat.
        this.appId = appId;
        return isWXAppInstalled();
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        Bundle extras = intent == null ? null : intent.getExtras();
        // Answers to other commands give false, and onReq is never called, while the SDK
        // dispatches those as well.
        if (extras == null || extras.getInt("_wxapi_command_type") != COMMAND_SENDMESSAGE_TO_WX) {
            return false;
        }
        handler.onResp(new SendMessageToWX.Resp(extras));
        return true;
    }

    @Override
    public boolean isWXAppInstalled() {
        try {
            context.getPackageManager().getPackageInfo(WX_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean sendReq(BaseReq req) {
        if (!isWXAppInstalled()) {
            return false;
        }
        // The SDK checks the request and starts WeChat with it, but this only keeps it.
        lastReq = req;
        return true;
    }
}
