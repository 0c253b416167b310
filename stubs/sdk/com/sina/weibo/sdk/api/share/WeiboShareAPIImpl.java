// Stand-in for the Weibo SDK (com.sina.weibo.sdk) and for the Weibo app it talks to, which a phone
// would have installed: it keeps the last request it is given in lastRequest (so a run can read
// what would have been posted) and delivers nothing.
package com.sina.weibo.sdk.api.share;

public class WeiboShareAPIImpl implements IWeiboShareAPI {

    /** The last request given to Weibo, by any instance. */
    public static BaseRequest lastRequest;

    @Override
    public boolean registerApp() {
        return true;
    }

    @Override
    public boolean sendRequest(BaseRequest request) {
        lastRequest = request;
        return true;
    }
}
