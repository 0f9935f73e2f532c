/*
 * Handles the result of an add-to-cart request. On a non-null response while the widget's activity
 * is still alive, it shows the add-to-cart toast layout and passes the returned cart id and total
 * quantity to the widget. Failures are only logged.
 */
package com.torletro.beautycircle.utility;

import android.app.Activity;

import com.torletro.beautycircle.R;
import com.google.common.util.concurrent.FutureCallback;
import com.renvivel.model.network.store.AddProductResponse;
import com.pf.common.utility.LifecycleChecks;
import com.pf.common.utility.Log;
import com.pf.common.utility.ToastUtils;

class AddProductCallback implements FutureCallback<AddProductResponse> {

    /**
     * Must be set before a result arrives, because onSuccess reads it and its activity reference.
     */
    ShoppingCartWidget widget;

    @Override
    public void onSuccess(AddProductResponse addProductResponse) {
        Log.error("ShoppingCartWidget", "addProduct onSuccess, AddProductResponse=" + addProductResponse);
        if (addProductResponse != null && LifecycleChecks.forActivity(widget.activityRef.get()).isAlive()) {
            ToastUtils.showView(widget.activityRef.get(), R.layout.add_to_cart);
            widget.addProduct(addProductResponse.cartId, addProductResponse.totalQuantity);
        }
    }

    @Override
    public void onFailure(Throwable throwable) {
        Log.warn("ShoppingCartWidget", "addProduct onFailure", throwable);
    }
}
