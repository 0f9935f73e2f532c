/*
 * Shopping-cart badge and checkout entry point bound to an activity's views. A Builder collects
 * the activity, holder view, optional count view, click listener and source type. Construction
 * reads the current cart from a repository, draws the badge, subscribes to cart updates and
 * installs a click handler on the holder. A click runs checkout, which resolves a region, asks the
 * store for a checkout URL, and then either hands the URL to a callback or opens it. The activity
 * and views are held weakly and checked for null before each use, and release ends the cart
 * subscription.
 */
package com.torletro.beautycircle.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.activity.ShopCheckoutActivity;
import com.torletro.beautycircle.model.UserInfo;
import com.torletro.beautycircle.model.network.ApiClient;
import com.torletro.beautycircle.model.network.NetworkStore;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.renvivel.model.network.store.CheckoutResponse;
import com.renvivel.analytics.DeviceIdentity;
import com.pf.common.PfCommon;
import com.pf.common.objects.ObjectUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetRequest;
import com.pf.common.utility.PromisedTask;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.Subscriptions;

public final class ShoppingCartWidget {
    /**
     * Package-visible so the add-product callback can check whether the activity is still alive
     * before it shows a toast.
     */
    final WeakReference<Activity> activityRef;
    private final WeakReference<TextView> countViewRef;
    private final WeakReference<View> holderRef;
    private final View.OnClickListener clickListener;
    private final String sourceType;
    private final String title;
    /**
     * Latest cart seen, first from the repository's synchronous read and then from each emission
     * of observeCart.
     */
    private CartInfoHolder.CartInfo cartInfo;
    /**
     * Starts as an empty subscription, so calls to unsubscribe are valid before the first
     * observeCart.
     */
    private Subscription subscription = Subscriptions.empty();
    private final Collection<String> cartItemIds = new HashSet<>();
    private final Collection<String> cartItemNames = new HashSet<>();
    private final EmptyPhotoSource cartRepository;
    private final String callback;

    /**
     * Activity and holder are required by the constructor; every other setting is optional and
     * stays null if it is not set.
     */
    public static final class Builder {
        private Activity activity;
        private View holder;
        private TextView countView;
        private View.OnClickListener clickListener;
        private String sourceType;
        private String subtitle;
        private String title;
        private FutureCallback<String> callback;

        public Builder(Activity activity, View shoppingCartHolder) {
            this.activity = ObjectUtils.requireNonNullWithMessage(activity, "activity should not be null");
            this.holder = ObjectUtils.requireNonNullWithMessage(shoppingCartHolder, "shoppingCartHolder should not be null");
        }

        public Builder countView(TextView countView) {
            this.countView = countView;
            return this;
        }

        public Builder clickListener(View.OnClickListener clickListener) {
            this.clickListener = clickListener;
            return this;
        }

        /**
         * Stores the enum's string, so for example SHOPCART_POST becomes "shopcart_post". A null
         * argument throws NullPointerException.
         */
        public Builder sourceType(SourceType sourceType) {
            this.sourceType = sourceType.getSourceType();
            return this;
        }

        public ShoppingCartWidget build() {
            return new ShoppingCartWidget(this);
        }

    }

    /**
     * Wraps the activity and views in weak references, and init then draws the badge and
     * subscribes, so the widget is live as soon as build returns.
     */
    private ShoppingCartWidget(final Builder builder) {
        this.activityRef = new WeakReference<>(builder.activity);
        this.holderRef = new WeakReference<>(builder.holder);
        this.countViewRef = new WeakReference<>(builder.countView);
        this.clickListener = builder.clickListener;
        this.sourceType = builder.sourceType;
        this.title = builder.subtitle;
        this.callback = builder.title;
        this.cartRepository = new EmptyPhotoSource();
        init(builder.callback);
    }

    /**
     * Parses the cached cart id. A null cartInfo, a null id or a non-numeric id gives null instead
     * of throwing; for example "123" gives 123L and "abc" gives null.
     */
    public Long getCartId() {
        Long cartId;
        try {
            cartId = Long.valueOf(this.cartInfo.getCartId());
        } catch (NullPointerException | NumberFormatException e) {
            cartId = null;
        }
        return cartId;
    }

    /**
     * Hands the new cart id and total to the repository. This method does not touch the badge,
     * which changes only through the observeCart subscription.
     */
    public void addProduct(String cartId, int totalQuantity) {
        cartRepository.savePhoto(cartId, totalQuantity);
    }

    public void observeCart() {
        // Drops any earlier subscription first, so repeated calls leave only one subscriber
        // updating the badge.
        this.subscription.unsubscribe();
        // Emissions are moved to the main thread because the handler writes the cached cart and
        // updates the TextView.
        this.subscription = this.cartRepository.loadPhotos().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<CartInfoHolder.CartInfo>() {
            @Override
            public void call(CartInfoHolder.CartInfo cartInfo) {
                ShoppingCartWidget.this.cartInfo = cartInfo;
                updateBadge(cartInfo);
            }
        });
    }

    /**
     * Resetting to an empty subscription keeps later calls to release or observeCart harmless.
     */
    public void release() {
        this.subscription.unsubscribe();
        this.subscription = Subscriptions.empty();
    }

    private void init(final FutureCallback<String> callback) {
        // Seeds the cache synchronously, so the badge and getCartId have a value before the first
        // emission arrives.
        this.cartInfo = this.cartRepository.getSelectedPhoto();

        updateBadge(this.cartInfo);
        observeCart();

        // If the holder view has already been collected, no click handler is installed.
        if (this.holderRef.get() != null) {
            this.holderRef.get().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The external listener runs first, and then checkout always starts with the
                    // builder's callback.
                    if (ShoppingCartWidget.this.clickListener != null) {
                        ShoppingCartWidget.this.clickListener.onClick(v);
                    }
                    checkout(callback);
                }
            });
        }
    }

    /**
     * Returns a future that completes with null once a URL is produced. It fails with the store's
     * error, or with a new Throwable when the store returns null. Checkout still goes ahead when
     * no cart is cached, sending a null cart id to the store.
     */
    public ListenableFuture<Void> checkout(final FutureCallback<String> callback) {
        if (this.cartInfo == null) {
            Log.debug("ShoppingCartWidget", "shopping cart is null");
        }
        String region;
        UserInfo myInfo = AccountManager.getUserInfo();
        // Region priority is the user's profile region, then the account manager's region, then
        // the default locale string, for example en_US when both are empty.
        if (myInfo == null || TextUtils.isEmpty(myInfo.region)) {
            region = AccountManager.getRegion();
        } else {
            region = myInfo.region;
        }
        if (TextUtils.isEmpty(region)) {
            region = Locale.getDefault().toString();
        }

        final Long cartId = getCartId();
        Log.debug("ShoppingCartWidget", " checkout product with shopping cart id " + cartId + " locale " + region);
        final SettableFuture<Void> future = SettableFuture.create();
        com.pf.common.guava.FutureCallbacks.addCallback(NetworkStore.INSTANCE.checkout(cartId, null, region, sourceType, ""), new FutureCallback<CheckoutResponse>() {
            @Override
            public void onSuccess(CheckoutResponse checkoutResponse) {
                if (checkoutResponse != null) {
                    // Appends the device's initial source and initial id as parameters to the
                    // returned target URL.
                    NetRequest netRequest = new NetRequest(checkoutResponse.targetUrl);
                    netRequest.addParam("initial_source", DeviceIdentity.getInitialSource());
                    netRequest.addParam("initial_id", DeviceIdentity.getInitialId());
                    // A supplied callback receives the URL instead of any navigation. Otherwise
                    // the URL opens with browser mode 1 and live id 0, and only if the activity is
                    // still alive.
                    if (callback != null) {
                        callback.onSuccess(netRequest.buildUrl());
                    } else {
                        Activity activity = activityRef.get();
                        if (activity != null) {
                            openCheckoutUrl(activity, netRequest.buildUrl(), 1, 0L, PfCommon.getContext().getString(R.string.ycs_shopping_cart_title));
                        }
                    }
                    future.set(null);
                } else {
                    Throwable throwable = new Throwable("checkout product return null abort shopping");
                    if (callback != null) {
                        callback.onFailure(throwable);
                    }
                    Log.verbose("ShoppingCartWidget", "", throwable);
                    future.setException(throwable);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(throwable);
                }
                // Task errors are logged with their error code, and other throwables are logged
                // with the throwable itself.
                if (throwable instanceof PromisedTask.TaskError) {
                    Log.debug("ShoppingCartWidget", " checkout TaskError " + ((PromisedTask.TaskError) throwable).errorCode);
                } else {
                    Log.verbose("ShoppingCartWidget", " checkout error ", throwable);
                }
                future.setException(throwable);
            }
        });
        return future;
    }

    public static void openCheckoutUrl(final Context context, final String url, int browserMode, final Long liveId, final String pageTitle) {
        if (ApiClient.shopSetting != null && ApiClient.shopSetting.deeplink != null && url.contains(ApiClient.shopSetting.deeplink.substring(ApiClient.shopSetting.deeplink.indexOf(":")))) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                // When no installed app handles the URL, the exception is caught and printed, and
                // nothing opens.
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }

        } else {
            Intent intent = new Intent();
            // Otherwise the in-app checkout screen receives the URL, browser mode, live id and
            // title as extras.
            intent.setClass(context, ShopCheckoutActivity.class);
            intent.putExtra("RedirectUrl", url);
            intent.putExtra("BrowserMode", browserMode);
            intent.putExtra("LiveId", liveId);
            intent.putExtra("Title", pageTitle);
            context.startActivity(intent);
        }
    }

    /**
     * The text is empty when there is no cart or no items. The count view is visible only when
     * there are items and the holder exists and is visible; for example, count 3 with a hidden
     * holder sets the text to "3" but keeps the badge gone.
     */
    private void updateBadge(CartInfoHolder.CartInfo cartInfo) {
        if (this.countViewRef.get() != null) {
            this.countViewRef.get().setText((cartInfo == null || cartInfo.getCount() == 0) ? "" : String.valueOf(cartInfo.getCount()));
            this.countViewRef.get().setVisibility((cartInfo == null || cartInfo.getCount() == 0 || this.holderRef.get() == null || this.holderRef.get().getVisibility() != View.VISIBLE) ? View.GONE : View.VISIBLE);
        }
    }

    public enum SourceType {
        SHOPCART_CAM("shopcart_cam"),
        SHOPCART_DISCOVER("shopcart_discover"),
        SHOPCART_POST("shopcart_post"),
        /**
         * UNDEFINE maps to an empty string.
         */
        UNDEFINE("");

        final String sourceType;

        SourceType(String sourceType) {
            this.sourceType = sourceType;
        }

        public String getSourceType() {
            return sourceType;
        }
    };
}
