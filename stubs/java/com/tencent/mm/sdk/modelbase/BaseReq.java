// Stand-in for the WeChat share SDK: a request to the share app.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public String transaction;

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + transaction;
    }
}
