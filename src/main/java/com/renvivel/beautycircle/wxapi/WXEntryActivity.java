package com.renvivel.beautycircle.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.torletro.beautycircle.utility.WeChatConfig;
import com.tencent.mm.sdk.g.a_2;
import com.tencent.mm.sdk.g.d;

public class WXEntryActivity extends Activity {

	private a_2 wxApi;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a registered handler nothing else runs; finish() follows either way, so this
		// activity never stays open.
		if (WeChatConfig.wxEventHandler != null) {
			this.wxApi = d.a(this, WeChatConfig.appId, false);
			this.wxApi.a(getIntent(), WeChatConfig.wxEventHandler);
		}
		finish();
	}
}
