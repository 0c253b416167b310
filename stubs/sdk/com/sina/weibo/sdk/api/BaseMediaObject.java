// Stand-in for the Weibo SDK (com.sina.weibo.sdk), which this build cannot get as a jar: exactly
// what sharetoWX.SendMSGToWB uses. The content of a Weibo message.
package com.sina.weibo.sdk.api;

public abstract class BaseMediaObject {
}
