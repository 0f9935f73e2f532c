/*
 * Outcome of rendering an ad, a view plus an error code, built with create() and the chainable
 * setError().
 */
package com.lanroRel;

import android.view.View;

public class PFAdViewResult {

    public enum ViewError{
        NO_ERROR,
        AD_NULL,
        AD_IS_NOT_LOADED,
        AD_EXPIRED,
        NO_VIEW_HOLDER,
        NO_IMPLEMENT
    }

    public static PFAdViewResult create(){
        return new PFAdViewResult();
    }

    public PFAdViewResult setError(ViewError error){
        this.error = error;
        return this;
    }

    public View view;
    /**
     * Starts as NO_ERROR; view stays null until assigned.
     */
    public ViewError error = ViewError.NO_ERROR;
}
