// Stand-in for the WeChat SDK (com.tencent.mm.opensdk): a message shared to WeChat.
package com.tencent.mm.opensdk.modelmsg;

/**
 * The SDK's IMediaObject declares methods such as serialize, type and checkArgs, but this one
 * declares none.
 */
public final class WXMediaMessage {

    /** What the message carries (a web page, ...). */
    public interface IMediaObject {
    }

    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage(IMediaObject object) {
        mediaObject = object;
    }
}
