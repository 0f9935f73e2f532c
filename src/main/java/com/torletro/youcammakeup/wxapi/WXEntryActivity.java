/*
 * An empty subclass that exposes the parent entry activity under this package name.
 */
package com.torletro.youcammakeup.wxapi;

public class WXEntryActivity extends com.renvivel.beautycircle.wxapi.WXEntryActivity {
}
