// Stand-in for the WeChat SDK (com.tencent.mm.opensdk): a web page as a message's content.
package com.tencent.mm.opensdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {

    public String webpageUrl;
}
