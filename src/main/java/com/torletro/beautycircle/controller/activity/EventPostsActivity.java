/*
 * Shows the posts of one event by hosting a DiscoverFragment2 in the main panel and reading the
 * event id, locale, shop mode and source details from the launching intent, again on each new
 * intent. Those fields, set in handleIntent, drive everything later: onResume, onStop, back
 * handling and the right button log events to ShopLookPage in shop mode, while onResume alone logs
 * to BCLooksalonSeasonalEvent otherwise. The intent is handled before the arc menu is set up, and
 * onResume stores the start time that onStop uses to measure the visit.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.support.v4.app.Fragment;

import com.torletro.beautycircle.BaseArcMenuActivity;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.clflurry.BCLooksalonSeasonalEvent;
import com.torletro.beautycircle.controller.clflurry.ShopLookPage;
import com.torletro.beautycircle.controller.fragment.DiscoverFragment2;
import com.torletro.beautycircle.controller.fragment.TopBarFragment;
import com.pf.common.PfCommon;

public class EventPostsActivity extends BaseArcMenuActivity {
    private Fragment contentFragment;

    private long eventId;

    /**
     * Only recolors when the hosted fragment is a DiscoverFragment2; any other fragment, or none,
     * leaves this a no-op.
     */
    public void setFragmentPage(int resId){
        if(contentFragment instanceof DiscoverFragment2){
            ((DiscoverFragment2)contentFragment).applyBackgroundColor(resId);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bc_activity_hot_topic);
        initViews();
        handleIntent(this.getIntent());

        if (savedInstanceState == null) {
            try
            {
                // The fragment is added only on a fresh start; if reflective creation throws, the
                // exception is swallowed and contentFragment stays null.
                contentFragment = DiscoverFragment2.class.newInstance();
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_main_panel, contentFragment).commit();
            }
            catch (Exception e) {}
        }
        initArcMenu(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent != null) {
            // A missing extra yields -1, which resolveEventUri treats as no event because it needs
            // a positive id.
            eventId = intent.getLongExtra("eventId", -1);
            locale = intent.getStringExtra("locale");
            if (locale == null) {
                locale = com.torletro.beautycircle.utility.AccountManager.getAccountLocale();
            }
            shopMode = intent.getBooleanExtra("IsShopMode", false);
            sourceType = intent.getStringExtra("SourceType");
            // defaultSourceType is static, so a non-empty source type here replaces it for every
            // later reader, not just this activity.
            if(!TextUtils.isEmpty(sourceType)){
                defaultSourceType = sourceType;
            }
            sourceId = intent.getStringExtra("SourceId");
            pageTypeName = intent.getStringExtra("typeName");
        }

        // The top bar is initialized only after the fields above are set, and before its buttons
        // are configured.
        initTopBar();

        if(shopMode){
            ShopLookPage.setShopLookSource(sourceType,sourceId);
        }

        getTopBarFragment().setButtons(Integer.MIN_VALUE, TopBarFragment.TopBarFlag.DEFAULT, 0, 0);
    }

    private boolean shopMode;
    private String locale;
    private String pageTypeName;

    public static String defaultSourceType = "launcher";

    private long startTime;
    @Override
    protected void onResume() {
        super.onResume();

        if(shopMode) {
            new ShopLookPage("show", sourceType, Long.toString(eventId), locale);
        }else{
            new BCLooksalonSeasonalEvent("show",Long.toString(eventId), pageTypeName);
        }

        // Reset on every resume, so onStop measures only the latest visible stretch: resumed at
        // 1000 ms and stopped at 4500 ms gives 3500 ms.
        startTime = System.currentTimeMillis();
    }

    @Override
    protected void onStop() {
        super.onStop();
        long pastTime = System.currentTimeMillis() - startTime;
        if(shopMode){
            new ShopLookPage("leave", sourceType, pastTime, Long.toString(eventId), locale);
        }
    }

    public String resolveEventUri(String postId) {
        // Any id of zero or below, including the -1 default, produces null instead of a URI.
        if (eventId > 0) { return buildEventUri(eventId); }
        else { return null; }
    }

    public static String buildEventUri(Long eventId) {
        Resources resource = PfCommon.getContext().getResources();
        String uri = resource.getString(R.string.bc_scheme_ybc) + "://" + resource.getString(R.string.bc_host_special_event) + "/";
        if (eventId != null) {
            uri += eventId;
        }
        return uri;
    }

    @Override
    public void onRightBtnClick(View v) {
        // Outside shop mode the right button does nothing.
        if(shopMode) {
            Intents.openUrl(this, "https://store.example/shopcart");
            new ShopLookPage("shopping_cart", sourceType, Long.toString(eventId),locale);
        }
    }

    protected boolean handleBack() {

        if(shopMode) {
            // The back event is logged before delegating, so it is recorded whatever the base
            // class then does.
            new ShopLookPage("back", sourceType, Long.toString(eventId),locale);
        }

        return super.handleBack();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result reaches the fragment first; a refresh happens only for request code 48150
        // with RESULT_OK and a PagingListFragment.
        if (contentFragment != null) contentFragment.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 48150){
            if(resultCode == RESULT_OK){
                if(contentFragment instanceof com.torletro.beautycircle.controller.fragment.PagingListFragment) {
                    ((com.torletro.beautycircle.controller.fragment.PagingListFragment) contentFragment).refresh();
                }
            }
        }
    }
}
