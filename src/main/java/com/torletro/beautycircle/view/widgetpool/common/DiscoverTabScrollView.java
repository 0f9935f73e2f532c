/*
 * Shows a horizontal strip of discover tabs, whose set and order come from a JSON tab list saved
 * in preferences. loadTabs stores the host activity, parses that list in a PromisedTask and, if
 * the activity is still alive, passes it to showTabs. showTabs turns each known type string into a
 * DiscoverTabItem through buildTabItems and inflates one sized cell per item. Each cell carries
 * its item as its view tag, and the single tabClickListener reads that tag to choose which screen
 * to open. The activity field is set only by loadTabs, yet the click handlers and the store image
 * callback all use it, so loadTabs must run before they are used.
 */
package com.torletro.beautycircle.view.widgetpool.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torletro.beautycircle.BeautyCirclePreferences;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.activity.PostListActivity;
import com.torletro.beautycircle.controller.clflurry.ClickEvent;
import com.torletro.beautycircle.controller.clflurry.Register;
import com.torletro.beautycircle.controller.clflurry.VideoWall;
import com.torletro.beautycircle.model.DiscoverTabItem;
import com.torletro.beautycircle.model.Tile;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.model.network.TileApi;
import com.torletro.beautycircle.utility.DialogUtils;
import com.torletro.beautycircle.utility.FeatureStubs;
import com.torletro.beautycircle.utility.LiveStubs;
import com.renvivel.model.Model;
import com.pf.common.PfCommon;
import com.pf.common.android.PackageUtils2;
import com.pf.common.utility.LifecycleChecks;
import com.pf.common.utility.PromisedTask;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class DiscoverTabScrollView extends ObservableHorizontalScrollView {
    /**
     * Parent of the tab cells inside the inflated layout. It stays null when no LayoutInflater was
     * available, and showTabs then does nothing.
     */
    private LinearLayout tabContainer;
    /**
     * Host activity set by loadTabs. It is used to start screens, show dialogs, check liveness and
     * scope Glide loads.
     */
    private Activity activity;

    /**
     * Counts taps handled by the tab handlers. Every branch of tabClickListener increments it
     * except PRODUCT and LIVE.
     */
    public long clickCount;
    /**
     * Static, so every instance shares it. buildTabItems clears it and then adds one analytics
     * name per accepted tab, in cell order, so it reflects only the most recent build from any
     * instance.
     */
    public static AbstractList<String> analyticsNames = new ArrayList<>();

    public DiscoverTabScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Inflates the strip layout attached to this view, then looks up the container that receives
     * the tab cells.
     */
    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.bc_widget_discover_tab_srcoll_view, this);
            tabContainer = findViewById(R.id.tab_container);
        }
    }

    /**
     * Gives the horizontal room for cells: width minus left and right padding, floored at 0. For
     * example, width 20 with padding 16+16 gives 0 rather than -12. Before the first layout it
     * returns 0, which showTabs treats as not ready.
     */
    private int getWidthWithoutPadding() {
        int widthPadding = getPaddingLeft() + getPaddingRight();
        int widthNoPadding = getWidth() - widthPadding;

        if (widthNoPadding < 0) {
            widthNoPadding = 0;
        }

        return widthNoPadding;
    }
    /**
     * Builds one cell per recognised tab type, wires each to listener and tags it with its
     * DiscoverTabItem. A null list, a missing container or a list with no recognised types leaves
     * the current cells untouched.
     */
    public void showTabs(ArrayList<String> tabs, View.OnClickListener listener) {
        if (tabs == null || tabContainer == null) return;

        final List<DiscoverTabItem> tabItems = buildTabItems(tabs);
        if (tabItems == null || tabItems.isEmpty()) return;

        // Before the first layout pass getWidth() is 0, so the tabs are built once the strip is laid
        // out.
        final int width = getWidthWithoutPadding();
        if (width == 0) {
            // The listener removes itself before retrying, so it fires only once. The retry
            // rebuilds the items, and if the width is still 0 it registers again.
            addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                    showTabs(tabs, listener);
                }
            });
            return;
        }
        // Clearing first means that repeated calls, such as the deferred retry or a reload, do not
        // stack duplicate cells.
        tabContainer.removeAllViews();

        // Up to four tabs share the width evenly. With more, each cell is width/4.5, so four and a
        // half cells show and the cut-off one hints at scrolling. For example, width 900 with 3
        // tabs gives 300 each, and with 6 tabs gives 900/4.5 = 200.
        int itemWidth = tabItems.size() <= 4 ? width / tabItems.size() : (int) (width / 4.5f);
        LayoutInflater inflater = (LayoutInflater) tabContainer.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (inflater != null) {
            for (DiscoverTabItem item : tabItems) {
                View v = inflater.inflate(R.layout.bc_view_item_beauty_opton, tabContainer, false);
                ((LinearLayout.LayoutParams)v.getLayoutParams()).width = itemWidth;
                ImageView itemImage = v.findViewById(R.id.bc_beauty_option_image);
                TextView itemText = v.findViewById(R.id.bc_beauty_option_text);
                ImageView itemFullImage = v.findViewById(R.id.bc_beauty_option_full_image);
                switch (item.type) {
                    // For the store cell, the small icon is blanked and the full-size image is
                    // shown. That image is filled later with the first image URL of the first shop
                    // tile, once TileApi replies.
                    case "STORE":
                        itemImage.setImageResource(R.drawable.bc_transparent);
                        itemFullImage.setVisibility(View.VISIBLE);
                        TileApi.listTile(TileApi.shopTileSmall).then(new PromisedTask.PromisedTaskCallback<NetworkCommon.ListResponse<Tile>>() {
                            @Override
                            protected final void onDone(NetworkCommon.ListResponse<Tile> response) {
                               // The reply can arrive after the activity is gone. Only a live
                               // activity gets the image loaded, which also keeps a destroyed
                               // activity out of Glide.with.
                               if (LifecycleChecks.forActivity(activity).isAlive()) {
                                   // A first tile with no image URLs leaves the cell blank. An
                                   // empty or missing result falls back through onError to the
                                   // normal text and icon.
                                   if (response != null && response.results != null && !response.results.isEmpty()) {
                                       List<String> imageUrls = response.results.get(0).imgUrls;
                                       if (imageUrls != null && !imageUrls.isEmpty()) {
                                           final String url = imageUrls.get(0);
                                           Glide.with(activity).asBitmap().load(url).into(itemFullImage);
                                       }
                                   } else {
                                       onError(-2147483645);
                                   }
                               }
                            }

                            @Override
                            protected final void onError(int error) {
                                // The fallback shows the same label and icon that a non-store cell
                                // gets.
                                itemText.setText(item.displayName);
                                itemImage.setImageResource(item.displayImage);
                            }
                        });
                        break;
                    default:
                        itemText.setText(item.displayName);
                        itemImage.setImageResource(item.displayImage);
                        break;
                }
                // The tag is the only link from a clicked view back to its item; tabClickListener
                // reads it to dispatch.
                v.setTag(item);
                v.setOnClickListener(listener);
                tabContainer.addView(v);
            }
        }
    }

    /**
     * Maps each type string to an item with its icon, localised label and analytics name, keeping
     * input order. Null entries and unknown strings are skipped, and duplicates give duplicate
     * items. For example, ["BRAND", null, "FOO", "STORE"] gives two items and analyticsNames
     * [brand, store].
     */
    private List<DiscoverTabItem> buildTabItems(ArrayList<String> tabs) {
        List<DiscoverTabItem> items = new ArrayList<>();
        DiscoverTabItem item;
        if(tabs != null) {
            // Cleared here so the static list matches the items this call returns.
            analyticsNames.clear();
            for (String type : tabs) {
                if(type != null) {
                    switch (type) {
                        case "BEAUTYIST":
                            item = new DiscoverTabItem();
                            item.type = "BEAUTYIST";
                            item.displayImage = R.drawable.bc_icon_beautyist;
                            item.displayName = getResources().getString(R.string.bc_discovery_celebrities);
                            analyticsNames.add("beautyist");
                            items.add(item);
                            break;

                        case "PRODUCT":
                            item = new DiscoverTabItem();
                            item.type = "PRODUCT";
                            item.displayImage = R.drawable.bc_icon_reviews;
                            item.displayName = getResources().getString(R.string.bc_discovery_reviews);
                            analyticsNames.add("product");
                            items.add(item);
                            break;

                        case "BRAND":
                            item = new DiscoverTabItem();
                            item.type = "BRAND";
                            item.displayImage = R.drawable.bc_icon_brand;
                            item.displayName = getResources().getString(R.string.bc_discovery_brand);
                            analyticsNames.add("brand");
                            items.add(item);
                            break;

                        case "BEAUTY_TIP":
                            item = new DiscoverTabItem();
                            item.type = "BEAUTY_TIP";
                            item.displayImage = R.drawable.bc_icon_tips;
                            item.displayName = getResources().getString(R.string.bc_discovery_makeuptip);
                            analyticsNames.add("makeup_tips");
                            items.add(item);
                            break;

                        case "EDITORIAL":
                            item = new DiscoverTabItem();
                            item.type = "EDITORIAL";
                            item.displayImage = R.drawable.bc_icon_editorials;
                            item.displayName = getResources().getString(R.string.bc_discovery_editorial);
                            analyticsNames.add("editorial");
                            items.add(item);
                            break;

                        case "FREE_SAMPLE":
                            item = new DiscoverTabItem();
                            item.type = "FREE_SAMPLE";
                            item.displayImage = R.drawable.bc_icon_gifts;
                            item.displayName = getResources().getString(R.string.bc_discovery_sample);
                            analyticsNames.add("free_sample");
                            items.add(item);
                            break;

                        case "CONTEST":
                            item = new DiscoverTabItem();
                            item.type = "CONTEST";
                            item.displayImage = R.drawable.bc_icon_contests;
                            item.displayName = getResources().getString(R.string.bc_discovery_contest);
                            analyticsNames.add("contest");
                            items.add(item);
                            break;

                        case "LOOK":
                            item = new DiscoverTabItem();
                            item.type = "LOOK";
                            item.displayImage = R.drawable.bc_icon_looks;
                            item.displayName = getResources().getString(R.string.bc_discovery_look);
                            analyticsNames.add("look_salon");
                            items.add(item);
                            break;

                        case "BEAUTYINSIGHT":
                            item = new DiscoverTabItem();
                            item.type = "BEAUTYINSIGHT";
                            item.displayImage = R.drawable.bc_icon_index;
                            item.displayName = getResources().getString(R.string.bc_discovery_beauty_index);
                            analyticsNames.add("beauty_buzz");
                            items.add(item);
                            break;

                        case "HOROSCOPE":
                            item = new DiscoverTabItem();
                            item.type = "HOROSCOPE";
                            item.displayImage = R.drawable.bc_icon_horoscope;
                            item.displayName = getResources().getString(R.string.bc_discovery_horoscope);
                            analyticsNames.add("horoscope");
                            items.add(item);
                            break;

                        case "STAR_OF_WEEK":
                            item = new DiscoverTabItem();
                            item.type = "STAR_OF_WEEK";
                            item.displayImage = R.drawable.bc_icon_weeklystar;
                            item.displayName = getResources().getString(R.string.bc_discovery_weekly_stars);
                            analyticsNames.add("weekly_stars");
                            items.add(item);
                            break;

                        case "LIVE":
                            // LIVE is added only when FeatureStubs.isPointSystemSupported()
                            // returns true. Otherwise it is dropped and gets no analytics name.
                            if (FeatureStubs.isPointSystemSupported()) {
                                item = new DiscoverTabItem();
                                item.type = "LIVE";
                                item.displayImage = R.drawable.bc_icon_show;
                                item.displayName = getResources().getString(R.string.bc_discovery_live);
                                analyticsNames.add("live");
                                items.add(item);
                            }
                            break;

                        case "STORE":
                            item = new DiscoverTabItem();
                            item.type = "STORE";
                            item.displayImage = R.drawable.bc_icon_store_tile;
                            item.displayName = getResources().getString(R.string.bc_userinfo_shop);
                            analyticsNames.add("store");
                            items.add(item);
                            break;

                        default:
                            break;
                    }
                }
            }
        }
        return items;
    }

    /**
     * Stores the activity, then reads and parses the saved tab list in a PromisedTask. If parsing
     * gives no object, or the object has no tabList, the result is null and nothing is shown.
     */
    public void loadTabs(Activity activity) {
        this.activity = activity;
        new PromisedTask<Void,Void,ArrayList<String>>() {
            @Override
            protected final ArrayList<String> run(Void param) {
                DiscoverTabItem discoverTabItem = Model.modelFromJsonString(DiscoverTabItem.class,
                        BeautyCirclePreferences.getInstance().getString("BeautyOptoinList", ""));
                return discoverTabItem == null ? null : discoverTabItem.tabList;
            }
        }.start(null)
                .then(new PromisedTask.PromisedTaskCallback<ArrayList<String>>() {
                    @Override
                    protected final void onDone(ArrayList<String> result) {
                        // Skips building the tabs if the activity died while the list was being
                        // read.
                        if(LifecycleChecks.forActivity(activity).isAlive()) {
                            if (result != null) {
                                showTabs(result, tabClickListener);
                            }
                        }
                    }
                });
    }

    /**
     * These handlers run only through tabClickListener, never as listeners on views. Each one
     * increments clickCount, opens its screen with the stored activity and logs a ClickEvent.
     */
    private final OnClickListener celebritiesClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            clickCount++;
            Intents.openUserList(activity, NetworkUser.UserListType.CELEBRITIES, null, null);

            //log analytics
            new ClickEvent("click", "beautyist");
        }
    };

    /**
     * Opens makeup tips in the app whose package is checked, through a browsable deep link that
     * also carries a back intent pointing at this app's main host. If that package is not enabled,
     * or building or starting the intent throws, the install dialog is shown instead.
     */
    private final OnClickListener makeupTipsClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            clickCount++;
            //log analytics
            new ClickEvent("click", "makeup_tips");
            if (!PackageUtils2.isAppEnabled(PfCommon.getContext(), "com.torletro.youcammakeup")) {
                DialogUtils.showInstallAppDialog(activity);
            } else {
                try {
                    final String bcScheme = getResources().getString(R.string.bc_scheme2);
                    Intent taget = new Intent(Intent.ACTION_VIEW, Uri.parse("ybc_ymk://" + getResources().getString(R.string.bc_host_makeup_tip)));
                    taget.addCategory(Intent.CATEGORY_BROWSABLE);
                    Intent backIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(bcScheme + "://" + getResources().getString(R.string.bc_host_main)));
                    taget.putExtra(getResources().getString(R.string.BACK_TARGET_INTENT), backIntent);
                    activity.startActivity(taget);
                } catch (Exception e) {
                    DialogUtils.showInstallAppDialog(activity);
                }
            }
        }
    };

    private final OnClickListener brandClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            clickCount++;
            Intents.openUserListPage(activity, NetworkUser.UserListType.BRAND);

            //log analytics
            new ClickEvent("click", "brand");
        }
    };

    private final OnClickListener editorialClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            clickCount++;
            Intents.openUserListPage(activity, NetworkUser.UserListType.EDITORIAL);

            //log analytics
            new ClickEvent("click", "editorial");
        }
    };

    private final OnClickListener freeSampleClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            clickCount++;
            Intents.openEventList(activity, Intents.EventListType.FREE_SAMPLE, false, null, false);

            //log analytics
            new ClickEvent("click", "free_sample");
        }
    };

    private final OnClickListener contestClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            clickCount++;
            Intents.openEventList(activity, Intents.EventListType.CONTEST, false, null, false);

            //log analytics
            new ClickEvent("click", "contest");
        }
    };

    /**
     * A single listener serves all cells, and the tag set in showTabs selects the handler. Views
     * without a DiscoverTabItem tag, or with an unknown type, do nothing. PRODUCT reaches
     * openProduct, which is empty.
     */
    private final OnClickListener tabClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            DiscoverTabItem item = (DiscoverTabItem)v.getTag();
            if(item != null && item.type != null) {
                switch (item.type) {
                    case "BEAUTYIST":
                        celebritiesClickListener.onClick(v);
                        break;
                    case "BRAND":
                        brandClickListener.onClick(v);
                        break;
                    case "BEAUTY_TIP":
                        makeupTipsClickListener.onClick(v);
                        break;
                    case "EDITORIAL":
                        editorialClickListener.onClick(v);
                        break;
                    case "FREE_SAMPLE":
                        freeSampleClickListener.onClick(v);
                        break;
                    case "CONTEST":
                        contestClickListener.onClick(v);
                        break;
                    case "LOOK":
                        openLookSalon();
                        break;
                    case "BEAUTYINSIGHT":
                        openBeautyInsight();
                        break;
                    case "HOROSCOPE":
                        openHoroscope();
                        break;
                    case "STAR_OF_WEEK":
                        openStarOfWeek();
                        break;
                    case "PRODUCT":
                        openProduct();
                        break;
                    case "STORE":
                        openStore();
                        break;
                    case "LIVE":
                        // LIVE records its trending source before starting the live service, and
                        // it does not change clickCount.
                        VideoWall.setTrendingSource( "BC_Trending_Tab");
                        LiveStubs.startLiveService(getContext());
                        break;
                    default:
                        break;
                }
            }
        }
    };


    /**
     * Unlike the other handlers, this one also writes the static Register.sources with
     * "look_salon_popup".
     */
    private void openLookSalon() {
        clickCount++;
        Intents.openPostList(activity, PostListActivity.PostListType.LOOK, false);
        Register.sources = "look_salon_popup";

        //log analytics
        new ClickEvent("click", "look_salon");
    }

    private void openBeautyInsight() {
        clickCount++;
        boolean hasUpArrow = true;
        // hasUpArrow is true here and for horoscope, while the free sample and contest lists pass
        // false.
        Intents.openEventList(activity, Intents.EventListType.BEAUTY_BUZZ, false, null, hasUpArrow);
        //log analytics
        new ClickEvent("click", "beauty_buzz");
    }

    private void openHoroscope() {
        clickCount++;
        boolean hasUpArrow = true;
        Intents.openEventList(activity, Intents.EventListType.HOROSCOPE, false, null, hasUpArrow);

        //log analytics
        new ClickEvent("click", "horoscope");
    }

    private void openStarOfWeek() {
        clickCount++;
        Intents.openUserList(activity, NetworkUser.UserListType.WEEKLY_STARS, null, null);
        //log analytics
        new ClickEvent("click", "weekly_stars");
    }

    private void openProduct() {
        // The product tab has no action.
    }

    private void openStore() {
        clickCount++;
        // Opens the shop with no second argument and the source label "bc_discover".
        Intents.openShop(activity, null, "bc_discover");
        //log analytics
        new ClickEvent("click", "store");
    }
}
