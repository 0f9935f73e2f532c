/*
 * Mirrors a video list reply in which each item has an id and a snippet with a title, a
 * description and a map of named thumbnails.
 */
package com.torletro.beautycircle.model;

import com.renvivel.model.Model;

import java.util.ArrayList;

public class YouTubeVideoInfo extends Model {
    public ArrayList<Item> items;

    public static class Item extends Model {
        public String id;
        public Snippet snippet;

        public static class Snippet extends Model {
            public String title;
            public String description;
            public Model.JSONMap<Thumbnail> thumbnails;

            public static class Thumbnail extends Model {
                public Integer width;
                public Integer height;
                public String url;

                /**
                 * Multiplies width by height, or gives 0 when either is missing; for example, 320
                 * by 180 gives 57600.
                 */
                public long getArea() {
                    return width != null && height != null
                            ? width * height
                            : 0;
                }
            }
        }
    }
}
