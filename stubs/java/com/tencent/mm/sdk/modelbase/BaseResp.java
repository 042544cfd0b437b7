// Stand-in for the WeChat share SDK: the share app's answer; errCode 0 is success, -2 cancelled,
// anything else an error. The stand-in reads it from the intent extra EXTRA_ERR_CODE.
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
    public static final String EXTRA_ERR_CODE = "standin_wx_err_code";

    public int errCode;
}
