/*
 * Checks that WXEntryActivity, created from an intent that carries a WeChat SDK response, hands
 * that response to WeChatConfig.wxEventHandler and then finishes. The test handler only records
 * responses, and exactly one must arrive with ERR_USER_CANCEL unchanged.
 */
package com.renvivel.beautycircle.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.torletro.beautycircle.utility.WeChatConfig;
import com.pf.common.PfCommon;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void theCallbackIntentGoesToTheHandlerAndTheScreenCloses() {
        PfCommon.init(ApplicationProvider.getApplicationContext(), Collections.<String>emptyList());
        final List<BaseResp> replies = new ArrayList<>();
        // The handler is a static field, so it is set before the activity is created and must be
        // reset afterwards.
        WeChatConfig.wxEventHandler = new IWXAPIEventHandler() {
            @Override
            public void onReq(BaseReq req) {
            }

            @Override
            public void onResp(BaseResp resp) {
                replies.add(resp);
            }
        };
        Intent intent = new Intent().putExtra("_wxapi_command_type", 2).putExtra("_wxapi_baseresp_errcode", BaseResp.ErrCode.ERR_USER_CANCEL);
        // Only create() is run, so the response must already be delivered, and finish() called,
        // during onCreate.
        com.renvivel.ycn.wxapi.WXEntryActivity activity =
                Robolectric.buildActivity(com.renvivel.ycn.wxapi.WXEntryActivity.class, intent).create().get();
        assertEquals(1, replies.size());
        assertEquals(BaseResp.ErrCode.ERR_USER_CANCEL, replies.get(0).errCode);
        assertTrue(activity.isFinishing());
        // Cleared so the static handler from this test does not leak into later ones.
        WeChatConfig.wxEventHandler = null;
    }
}
