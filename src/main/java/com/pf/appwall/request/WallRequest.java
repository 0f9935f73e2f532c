/*
 * Immutable description of a wall request, put together through the nested Builder. Each setter
 * stores one value and returns the builder for chaining, and build copies the current values into
 * a new WallRequest. Fields never set stay null, or 0 for width and height.
 */
package com.pf.appwall.request;

import com.pf.common.objects.ObjectUtils;

public final class WallRequest {
    /**
     * Package-private final fields, readable by classes in this package and fixed once the
     * constructor returns.
     */
    final String placement;
    final String source;
    final String title;
    final String description;
    final String imageUrl;
    final int width;
    final int height;
    private WallRequest(Builder builder) {
        placement = builder.placement;
        source = builder.source;
        title = builder.title;
        description = builder.description;
        imageUrl = builder.imageUrl;
        width = builder.width;
        height = builder.height;
    }
    public final static class Builder {
        private String placement;
        private String source;
        private String title;
        private String description;
        private String imageUrl;
        private int width;
        private int height;

        public Builder setPlacement(String placement) {
            // Each string setter passes its argument through ObjectUtils.requireNonNull before
            // storing it.
            this.placement = ObjectUtils.requireNonNull(placement);
            return this;
        }

        public Builder setSource(String source) {
            this.source = ObjectUtils.requireNonNull(source);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = ObjectUtils.requireNonNull(title);
            return this;
        }

        public Builder setDescription(String description) {
            this.description = ObjectUtils.requireNonNull(description);
            return this;
        }

        public Builder setImageUrl(String imageUrl) {
            this.imageUrl = ObjectUtils.requireNonNull(imageUrl);
            return this;
        }

        /**
         * No range check: any int, including zero or a negative value, is stored as given.
         */
        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        /**
         * A builder can build repeatedly, and each request keeps the values it had at build time,
         * unaffected by later setter calls.
         */
        public WallRequest build() {
            return new WallRequest(this);
        }
    }
}
