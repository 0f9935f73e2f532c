/*
 * Both public loaders pass an image URL to one private load, which builds a Glide request for a
 * GIF or a plain image, can add fitCenter, and shows a default placeholder until the image
 * arrives.
 */
package com.torletro.you.utility;

import android.app.Activity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.torletro.you.R;
import com.torletro.you.database.StickerPackObj;
import com.torletro.you.sticker.StickerObj;

/**
 * Loads sticker and pack images into their views through Glide.
 */
public class LoadImageUtils {

    public static void loadStickerImage(Activity activity, StickerObj sticker, boolean thumbnail, ImageView view, boolean asGif) {
        // The thumbnail flag is passed as load's fit argument, so a thumbnail request only gains
        // fitCenter scaling.
        load(activity, sticker.getUrl(), view, asGif, thumbnail);
    }

    public static void loadPackImage(Activity activity, StickerPackObj pack, ImageView view, boolean asGif, boolean fitCenter) {
        load(activity, pack.getIconUrl(), view, asGif, fitCenter);
    }

    private static void load(Activity activity, String url, ImageView view, boolean asGif, boolean fit) {
        // Once the activity is finishing nothing is requested and the view keeps whatever it
        // showed.
        if (activity.isFinishing()) {
            return;
        }
        RequestBuilder<?> request = asGif ? Glide.with(activity).asGif().load(url) : Glide.with(activity).load(url);
        if (fit) {
            request = request.fitCenter();
        }
        request.placeholder(R.drawable.u_pic_default).into(view);
    }
}
