/*
 * Receives a WeChat SDK callback intent and passes it to the shared handler in WeChatConfig when
 * one is registered. It then finishes at once without showing any interface.
 */
package com.renvivel.beautycircle.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.torletro.beautycircle.utility.WeChatConfig;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity {

	private IWXAPI wxApi;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (WeChatConfig.wxEventHandler != null) {
			this.wxApi = WXAPIFactory.createWXAPI(this, WeChatConfig.appId, false);
			this.wxApi.handleIntent(getIntent(), WeChatConfig.wxEventHandler);
		}
		finish();
	}
}
