// Stand-in for the WeChat SDK (com.tencent.mm.opensdk), which this build cannot get as a jar:
// only the members wxapi.WXEntryActivity calls, named after the real SDK.
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {

    boolean registerApp(String appId);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

    boolean isWXAppInstalled();

    boolean sendReq(BaseReq req);
}
