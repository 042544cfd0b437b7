// Stand-in for the WeChat share SDK: the shared message.
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
    public WXImageObject mediaObject;
    public String description;
    public byte[] thumbData;
}
