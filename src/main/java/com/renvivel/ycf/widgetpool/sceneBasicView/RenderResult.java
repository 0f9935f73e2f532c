/*
 * Holds one background render's outcome for the UI thread: a bitmap, or the error that stopped
 * rendering. Each constructor sets the other field to null.
 */
package com.renvivel.ycf.widgetpool.sceneBasicView;

import android.graphics.Bitmap;

final class RenderResult
{
    final SceneBasicFragment fragment;
    final Bitmap bitmap; // might be null
    final Throwable error; // might be null

    RenderResult(SceneBasicFragment fragment, Bitmap bitmap) {
        super();
        this.fragment = fragment;
        this.bitmap = bitmap;
        this.error = null;
    }

    RenderResult(SceneBasicFragment fragment, Throwable error) {
        super();
        this.fragment = fragment;
        this.bitmap = null;
        this.error = error;
    }
}
