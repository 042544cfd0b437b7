// Stand-in for the WeChat share SDK: an image shared by its path.
package com.tencent.mm.sdk.modelmsg;

public class WXImageObject {
    public String imagePath;

    public void setImagePath(String path) {
        imagePath = path;
    }
}
