/*
 * An immutable pattern value made through PatternItemBuilder, holding a thumbnail URI and the raw
 * hidden-in-room string, which isHiddenInRoom reads as a boolean.
 */
package com.torletro.beautycircle.controller.adapter.cloudalbumdetailadapter;

import android.net.Uri;

/**
 * A pattern of a look feature, as the id system describes it: its thumbnail and whether it is hidden
 * in the makeup room.
 */
public final class PatternItem {
    private final Uri thumbnailUri;
    private final String hiddenInRoom;

    private PatternItem(PatternItemBuilder builder) {
        this.thumbnailUri = builder.thumbnailUri;
        this.hiddenInRoom = builder.hiddenInRoom;
    }

    public Uri getThumbnailUri() {
        return thumbnailUri;
    }

    public String getHiddenInRoom() {
        return hiddenInRoom;
    }

    public boolean isHiddenInRoom() {
        // Only "true" in any letter case, or exactly "1", counts as hidden; null, "0", "yes" and
        // "false" all give false.
        return "true".equalsIgnoreCase(hiddenInRoom) || "1".equals(hiddenInRoom);
    }

    public static final class PatternItemBuilder {
        /**
         * Starts as Uri.EMPTY so an unset thumbnail is not null, but calling thumbnailUri(null)
         * still stores null.
         */
        private Uri thumbnailUri = Uri.EMPTY;
        private String hiddenInRoom;

        public PatternItemBuilder thumbnailUri(Uri uri) {
            this.thumbnailUri = uri;
            return this;
        }

        public PatternItemBuilder hiddenInRoom(String hidden) {
            this.hiddenInRoom = hidden;
            return this;
        }

        public PatternItem build() {
            return new PatternItem(this);
        }
    }
}
