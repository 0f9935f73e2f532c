/* Stand-in for the WeChat SDK (not served here): WeChat is never installed, so nothing is sent to it. */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public String transaction;
}
