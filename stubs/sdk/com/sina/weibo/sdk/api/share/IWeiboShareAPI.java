// Stand-in for the Weibo SDK (com.sina.weibo.sdk): the share API SendMSGToWB calls.
package com.sina.weibo.sdk.api.share;

public interface IWeiboShareAPI {

    boolean registerApp();

    boolean sendRequest(BaseRequest request);
}
