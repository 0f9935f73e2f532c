/* Stand-in for the WeChat SDK (not served here): WeChat is never installed, so nothing is sent to it. */
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
    public int errCode;
    public String transaction;

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
    }
}
