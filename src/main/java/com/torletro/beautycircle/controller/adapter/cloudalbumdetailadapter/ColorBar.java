/*
 * Puts color swatches on up to five fixed text views under a root view. The Builder collects the
 * root and optional drawables, and build() fixes them. setColors gives each slot the swatch of the
 * color at the same index, as its top compound drawable, and clears slots past the list's end. A
 * swatch is either a tinted copy of the given color drawable or a plain 24-pixel square of the
 * color. The shine drawable is layered over it when the color shimmers.
 */
package com.torletro.beautycircle.controller.adapter.cloudalbumdetailadapter;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.CloudAlbumDetailMetadata;

import java.util.List;

/**
 * The row of color swatches above the intensity labels of a detail row: each label shows its color
 * as the drawable above its text, with a shine on top for shimmering colors.
 */
public final class ColorBar {
    /**
     * Order matters: color i of the list goes to the i-th id.
     */
    private static final int[] SLOT_IDS = {R.id.colorIntensity1, R.id.colorIntensity2, R.id.colorIntensity3,
            R.id.colorIntensity4, R.id.colorIntensity5};

    private final View root;
    private final boolean useColorDrawable;
    private final Drawable colorDrawable;
    private final Drawable shineDrawable;

    private ColorBar(Builder builder) {
        root = builder.root;
        // Asking for the color drawable without supplying one falls back to plain squares.
        useColorDrawable = builder.useColorDrawable && builder.colorDrawable != null;
        colorDrawable = builder.colorDrawable;
        shineDrawable = builder.shineDrawable;
    }

    public void setColors(List<CloudAlbumDetailMetadata.Color> colors) {
        for (int i = 0; i < SLOT_IDS.length; i++) {
            // Slots missing from the root come back null and, like non-text views, are skipped.
            View slot = root.findViewById(SLOT_IDS[i]);
            if (!(slot instanceof TextView)) {
                continue;
            }
            // A list of two colors fills the first two slots and clears the other three; colors
            // past the fifth are ignored.
            Drawable swatch = i < colors.size() ? swatch(colors.get(i)) : null;
            ((TextView) slot).setCompoundDrawablesWithIntrinsicBounds(null, swatch, null, null);
        }
    }

    private Drawable swatch(CloudAlbumDetailMetadata.Color color) {
        int rgb = parseRgb(color.rgb);
        Drawable base;
        if (useColorDrawable) {
            // Tinting the shared drawable itself would recolor every slot using it, so a fresh
            // copy is made from its constant state when there is one.
            base = colorDrawable.getConstantState() != null ? colorDrawable.getConstantState().newDrawable().mutate() : colorDrawable.mutate();
            // SRC_IN keeps the drawable's shape and alpha but paints it entirely in rgb.
            base.setColorFilter(rgb, PorterDuff.Mode.SRC_IN);
        } else {
            // A plain ColorDrawable has no intrinsic size, and
            // setCompoundDrawablesWithIntrinsicBounds sizes by it, so the square reports 24 by 24
            // pixels.
            base = new ColorDrawable(rgb) {
                @Override
                public int getIntrinsicWidth() {
                    return 24;
                }

                @Override
                public int getIntrinsicHeight() {
                    return 24;
                }
            };
            base.setBounds(0, 0, 24, 24);
        }
        // A shimmer of 0 or less, or no shine drawable, gives the bare swatch.
        if (color.shimmer > 0 && shineDrawable != null) {
            return new LayerDrawable(new Drawable[]{base, shineDrawable});
        }
        return base;
    }

    /** "RRGGBB" (with or without '#') to an opaque color; unreadable text gives black. */
    static int parseRgb(String rgb) {
        try {
            String hex = rgb.startsWith("#") ? rgb.substring(1) : rgb;
            // Reads the first six hex digits after an optional '#', so "#FF8000" gives red 255,
            // green 128 and blue 0. Extra characters are ignored, while null, short or non-hex
            // text throws and falls to black.
            return Color.rgb(Integer.parseInt(hex.substring(0, 2), 16), Integer.parseInt(hex.substring(2, 4), 16),
                    Integer.parseInt(hex.substring(4, 6), 16));
        } catch (RuntimeException e) {
            return Color.BLACK;
        }
    }

    public static final class Builder {
        private final View root;
        private boolean useColorDrawable;
        private Drawable colorDrawable;
        private Drawable shineDrawable;

        public Builder(View root) {
            this.root = root;
        }

        /**
         * Has effect only when colorDrawable is given too.
         */
        public Builder useColorDrawable() {
            useColorDrawable = true;
            return this;
        }

        public Builder colorDrawable(Drawable drawable) {
            colorDrawable = drawable;
            return this;
        }

        public Builder shineDrawable(Drawable drawable) {
            shineDrawable = drawable;
            return this;
        }

        public ColorBar build() {
            return new ColorBar(this);
        }
    }
}
