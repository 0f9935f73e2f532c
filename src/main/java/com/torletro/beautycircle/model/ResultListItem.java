/*
 * Models a titled action with a list of article entries. Each entry carries link and deep-link
 * Uris, a title, a description, an avatar and a user name.
 */
package com.torletro.beautycircle.model;

import android.net.Uri;

import com.renvivel.model.Model;

import java.util.ArrayList;

public class ResultListItem extends Model {
    public String actionName;
    public String action;
    public ArrayList<ArticleItem> items;
    public String actionNameV2;

    public static class ArticleItem extends Model {
        public Uri url;
        public Uri deeplink;
        public String title;
        public String description;
        public Uri avatar;
        public String userName;
    }
}
