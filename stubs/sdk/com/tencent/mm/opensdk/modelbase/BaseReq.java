// Stand-in for the WeChat SDK (com.tencent.mm.opensdk): a request to WeChat.
package com.tencent.mm.opensdk.modelbase;

/**
 * Unlike the SDK's BaseReq, this declares no getType, checkArgs or toBundle.
 */
public abstract class BaseReq {

    public String transaction;
}
