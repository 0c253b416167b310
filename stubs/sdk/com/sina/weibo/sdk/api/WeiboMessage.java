// Stand-in for the Weibo SDK (com.sina.weibo.sdk): a single-content Weibo message.
package com.sina.weibo.sdk.api;

public class WeiboMessage {

    public BaseMediaObject mediaObject;
}
