package com.torletro.beautycircle.controller.activity;

/** The shop's checkout page (the "RedirectUrl" extra) in the web viewer. */
public class ShopCheckoutActivity extends WebViewerActivity {
}
