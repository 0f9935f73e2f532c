package com.torletro.beautycircle.utility;

import com.pf.common.PfCommon;
import com.renvivel.ycf.R;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

/** The WeChat app id of the beauty circle, and the handler that WeChat's callback activity hands its intent to. */
public class WeChatConfig {
    public static final String appId = PfCommon.getContext().getString(R.string.share_wechat_app_id);
    /** Set by the screen that started a WeChat request, for the reply. */
    public static IWXAPIEventHandler wxEventHandler;
}
