/*
 * Groups response models for a social service. A base class carries the error id, message and
 * expire time, with subclasses for a user home page, a find page and banners, plus brand and
 * banner items.
 */
package com.torletro.beautycircle.model;

import com.renvivel.model.Model;

import java.util.ArrayList;

public class Social extends Model {

    public static class Brand extends Model {
        public String name;
        public String cover;
        public Integer id;
    }

    public static class BannerInfo extends Model {
        /**
         * type is a primitive int, so it is 0 when unset, while Brand.id is a nullable Integer.
         */
        public int type;
        public String cover;
        public String link;
        public String desc;
    }

    public static class SocialResponse extends Model {
        public Integer errorId;
        public String errorMsg;
        public Integer expireTime;
    }

    public static class userHomepage extends SocialResponse {
        /**
         * The user and every list start as fresh empty objects, so a new instance never holds null
         * here, unlike FindPageResponse, whose lists start null.
         */
        public User user = new User();
        public ArrayList<Brand> brands = new ArrayList<Brand>();

        public ArrayList<Live> lives = new ArrayList<Live>();
        public ArrayList<Look> looks = new ArrayList<Look>();
        public ArrayList<Look> likeLooks = new ArrayList<Look>();
    }

    public static class FindPageResponse extends SocialResponse{
        public ArrayList<User> users;
        public ArrayList<Look> looks;
        public ArrayList<Live> lives;
    }

    public static class BannerResponse extends SocialResponse{
        public ArrayList<BannerInfo> banners = new ArrayList<BannerInfo>();
    }

}
