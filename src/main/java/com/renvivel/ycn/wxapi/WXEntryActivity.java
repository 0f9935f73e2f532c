/*
 * Re-exposes the beautycircle WXEntryActivity under this package with no added members.
 */
package com.renvivel.ycn.wxapi;

public class WXEntryActivity extends com.renvivel.beautycircle.wxapi.WXEntryActivity
{
}
