/*
 * Holds the network layer's start-up configuration: a lazily created, process-wide set of request
 * header values and a Response type whose nested groups carry string values per feature area.
 * ApiHeaders collects version, device and OS details once, when it is constructed; Init.initialize
 * creates it on the first call and keeps that instance afterwards. Response and its nested classes
 * are plain data classes that extend Model, with public fields and no behaviour of their own.
 */
package com.torletro.beautycircle.model.network;

import android.os.Build;

import com.torletro.beautycircle.BcLib;
import com.torletro.uma.UMAUniqueID;
import com.pf.common.PfCommon;
import com.pf.common.android.DeviceUtils;

import java.util.ArrayList;

public class Key {
    /**
     * Groups shared start-up state: the header singleton and the shape of the response.
     */
    public static class Init {
        /**
         * Stays null until initialize runs; it is public and non-final, so code can read it as
         * null before that, or replace it.
         */
        public static ApiHeaders headers = null;

        public static void initialize() {
            // Only the first call creates headers; later calls keep that instance, so device and
            // version values stay fixed unless headers is set back to null first.
            if (headers == null) {
                headers = new ApiHeaders();
            }
        }

        /**
         * Each object field is one feature group and defaults to null, so readers must check a
         * group before reading a string from it.
         */
        public static class Response extends com.renvivel.model.Model {
            public String actionCode;
            public Cloud cloud;
            public Store store;
            public Post post;
            public Look look;
            public Message message;
            public Trace trace;
            public Credit credit;
            public Social social;
            public Live live;
            public Misc misc;
            public File file;
            public Contest contest;
            public User user;
            /**
             * tile and discoverTab are lists rather than groups: tile holds Tile entries,
             * discoverTab plain strings.
             */
            public ArrayList<Tile> tile;
            public ArrayList<String> discoverTab;
            public Search search;
            public Notify notify;
            public Feed feed;
            public Circle circle;
            public Campaign campaign;
            public Event event;
            public MakeUpChat makeupChat;
            public Product product;


            /**
             * Every field here is a string, named for file and log operations.
             */
            public static class Cloud extends com.renvivel.model.Model {
                public String listLog;
                public String getConfig;
                public String getFileDetail;
                public String createFile;
                public String deleteFile;
                public String listFiles;
                public String getUploadUrl;
            }

            /**
             * All string fields, named for product queries, cart, orders and wishlist.
             */
            public static class Store extends com.renvivel.model.Model {
                public String home;
                public String queryProduct;
                public String queryProductById;
                public String queryProductByIds;
                public String queryProductByLook;
                public String queryProductByLooks;
                public String listSkincareProducts;
                public String checkout;
                public String wishlist;
                public String orderlist;
                public String orderTracking;
                public String queryShoppingCart;
                public String queryProductBySku;
                public String queryProductBySkus;
                public String profile;
                public String perfectcolor;
                public String addProduct;
                public String search;
                public String looks;
            }

            /**
             * Shares its simple name with the app's own Post model; inside Response the name Post
             * means this class, so code here needs the full name to reach the other one.
             */
            public static class Post extends com.renvivel.model.Model {
                public String circleInPost;
                public String createComment;
                public String createPost;
                public String createPosts;
                public String createSubPost;
                public String deleteComment;
                public String deletePost;
                public String deleteSubPost;
                public String like;
                public String listCircleIn;
                public String listComment;
                public String listHoroscope;
                public String listLike;
                public String listLikedTarget;
                public String listLookPostByUser;
                public String listPostByCircle;
                public String listPostByHoroscope;
                public String listPostByLookAct;
                public String listPostBySku;
                public String listPostBySpecEvt;
                public String listPostByTopKeyword;
                public String listPostByUser;
                public String listPostPhoto;
                public String listRecircleIn;
                public String listRelatedPost;
                public String listSubPost;
                public String listTrending;
                public String queryCompletePostById;
                public String queryPostById;
                public String reportInappropriate;
                public String shareOutToFacebook;
                public String unlike;
                public String updateComment;
                public String updatePost;
                public String updatePosts;
                public String updateSubPost;
                public String listPostByLookType;
            }

            /**
             * Alongside three broadcast-message strings it carries a domainUrl, the same field
             * that Live and MakeUpChat hold on their own.
             */
            public static class Message extends com.renvivel.model.Model {
                public String heartbeatOfBroadcastMessages;
                public String listBroadcastMessages;
                public String queryBroadcastMessages;
                public String domainUrl;
            }

            /**
             * Two string values, one per event kind.
             */
            public static class Trace extends com.renvivel.model.Model {
                public String sendRpEvent;
                public String sendReEvent;
            }

            /**
             * String values for credit types and the red-log operations.
             */
            public static class Credit extends com.renvivel.model.Model {
                public String types;
                public String listRedLog;
                public String markRedLog;
                public String claimRedLog;
                public String useRed;
            }

            /**
             * Three string values for homepage, banner and finding page.
             */
            public static class Social extends com.renvivel.model.Model {
                public String userHomepage;
                public String getBanner;
                public String findingPage;
            }

            /**
             * Holds only a domainUrl string.
             */
            public static class Live extends com.renvivel.model.Model {
                public String domainUrl;
            }

            public static class MakeUpChat extends com.renvivel.model.Model {
                public String domainUrl;
            }

            /**
             * Mixes strings with boxed and list fields; credit and sku are Integer, so an absent
             * value is null rather than 0, and unboxing one without a check throws
             * NullPointerException.
             */
            public static class Misc extends com.renvivel.model.Model {
                public String postLocale;
                public String listTile;
                public String listDyTxt;
                public String bcwMKDPromotionUrl;
                public String bcWebsiteUrl;
                public String qrCode;
                public ArrayList<String> chatType;
                public String deeplink;
                public String userTab;
                public Integer credit;
                public Integer sku;
                /**
                 * fbAd and fbAd_01 are two independent values of the same FbAd shape.
                 */
                public FbAd fbAd;
                public FbAd fbAd_01;
            }

            /**
             * adLimit and adOffset are boxed Integers and may be null, so check them before any
             * arithmetic.
             */
            public static class FbAd extends com.renvivel.model.Model {
                public Integer adLimit;
                public Integer adOffset;
            }

            /**
             * Unrelated to java.io.File, which is not imported here; within Response the simple
             * name File means this class.
             */
            public static class File extends com.renvivel.model.Model {
                public String downloadFile;
                public String uploadFile;
                public String uploadFileCN;
            }

            /**
             * String values for contest listing, voting and submission operations.
             */
            public static class Contest extends com.renvivel.model.Model {
                public String contestList;
                public String contestInfo;
                public String queryVoteStatus;
                public String votePost;
                public String createSubmission;
                public String deletePost;
                public String reportPost;
                public String sharePost;
                public String votePageURL;
            }

            /**
             * The largest group, with strings for sign-in, follow and block, account binding,
             * settings and password operations.
             */
            public static class User extends com.renvivel.model.Model {
                public String updateUser;
                public String signIn;
                public String signOut;
                public String unfollow;
                public String unfollowUser;
                public String follow;
                public String followUser;
                public String blockUser;
                public String unblockUser;
                public String reportUser;
                public String listFollower;
                public String listFollowing;
                public String listSkinLog;
                public String createSkinLog;
                public String deleteSkinLog;
                public String deleteUser;
                public String checkUniqueId;
                public String listBlockedUser;
                public String subscribeMail;
                public String listBinding;
                public String bindAccount;
                public String unbindAccount;
                public String getCLAccountToken;
                public String createCLAccount;
                public String updateSetting;
                public String getSetting;
                public String updateDevice;
                public String forgetPassword;
                public String changePassword;
                public String changeEmail;
                public String registerPage;
                public String listFriend;
                public String listBrandUser;
                public String listByType;
                public String listByBadgeType;
                public String listByLookSource;
                public String querySocialRelation;
                public String signInCL;
                public String recommandUser;
                public String userInfo;
                public String listDefaultCover;
            }

            /**
             * String values for searches and for keyword, tag, people and circle suggestions.
             */
            public static class Search extends com.renvivel.model.Model {
                public String searchCircle;
                public String searchSku;
                public String searchPeople;
                public String searchPost;
                public String searchPostByTag;
                public String listCircleSuggestion;
                public String listRecentKeywordByUserId;
                public String removeRecentKeywordByUserId;
                public String listPeopleSuggestion;
                public String listPostKeywordSuggestion;
                public String listPostTagSuggestion;
                public String listTopPostKeyword;
                public String listTopPostTag;
            }

            /**
             * A list element rather than a group: each entry has an image URL, a link and a name,
             * all strings.
             */
            public static class Tile extends com.renvivel.model.Model {
                public String imgUrl;
                public String link;
                public String name;
            }

            /**
             * String values for listing, marking, registering and configuring notifications.
             */
            public static class Notify extends com.renvivel.model.Model {
                public String listNotifyReference;
                public String listNotify;
                public String setNotifyReaded;
                public String checkNewNotify;
                public String registerNotify;
                public String unregisterNotify;
                public String getNotifySetting;
                public String setNotifySetting;
            }

            /**
             * Two string values for feed listing.
             */
            public static class Feed extends com.renvivel.model.Model {
                public String listMyFeed;
                public String listFeedReact;
            }

            /**
             * String values for listing, creating, updating, deleting and following circles.
             */
            public static class Circle extends com.renvivel.model.Model {
                public String listCircleType;
                public String listCircleTagGroup;
                public String listCircle;
                public String listCircleByUser;
                public String getCircleInfo;
                public String createCircle;
                public String unfollowCircle;
                public String followCircle;
                public String updateCircle;
                public String deleteCircle;
                public String listFollowerByCircle;
            }

            /**
             * A single string value.
             */
            public static class Campaign extends com.renvivel.model.Model {
                public String listGroup;
            }

            /**
             * String values for events, beauty-buzz items, brand events and gift redemption.
             */
            public static class Event extends com.renvivel.model.Model {
                public String viewEventDetail;
                public String joinEvent;
                public String listEventUser;
                public String listBeautyBuzz;
                public String getBeautyBuzzInfo;
                public String listBrandEvent;
                public String getBrandEventInfo;
                public String getReceiveUserInfo;
                public String loadFreeGiftAddressInputPage;
                public String redeemEventProd;
            }

            /**
             * String values for product, SKU, brand, price-range, collection and comment
             * operations.
             */
            public static class Product extends com.renvivel.model.Model {
                public String listProducts;
                public String getSkuInfo;
                public String queryProdInfo;
                public String queryProdInfoByBarcode;
                public String queryProdStore;
                public String listTypes;
                public String listBrands;
                public String listSku;
                public String listSkuType;
                public String addToCollection;
                public String removeFromCollection;
                public String reportProdComment;
                public String listPriceRangAndName;
                public String listPriceRange;
                public String userCollection;
                public String listAllSkuId;
                public String listBrandIndexs;
                public String listComment;
                public String createComment;
                public String updateComment;
                public String deleteComment;
                public String updateRating;
                public String trySku;
                public String listProductFeatureByUser;
                public String listProdByText;
            }

            /**
             * String values for listing, creating and trying looks.
             */
            public static class Look extends com.renvivel.model.Model {
                public String listLookByUser;
                public String createLook;
                public String tryLook;
                public String listLookType;
            }
        }


        /**
         * Every field is final and assigned once in the constructor, so an instance cannot change
         * after it is built.
         */
        public static class ApiHeaders {
            public final String version;
            public final String deviceId;
            public final String appToken;
            public final String platform;
            public final String appSecret;
            public final String uniqueId;
            public final String deviceModel;
            public final String deviceManufacturer;
            public final String osVersion;
            public final String pushType;
            public final String userAgent;

            public ApiHeaders() {
                // version, platform, pushType and userAgent are fixed literals; the remaining
                // fields read app or device state at construction time.
                this.version = "6.9";
                // deviceId and uniqueId come from the same call with the same application context,
                // which PfCommon has to hold before initialize first runs.
                this.deviceId = UMAUniqueID.getUniqueId(PfCommon.getContext());
                // appToken and appSecret take version names from BcLib: the current one and the
                // cached one.
                this.appToken = BcLib.getVersionName();
                this.platform = "ForAndroid";
                this.appSecret = BcLib.getCachedVersionName();
                this.uniqueId = UMAUniqueID.getUniqueId(PfCommon.getContext());
                // Model, manufacturer and OS release come from android.os.Build for the running
                // device.
                this.deviceModel = Build.MODEL;
                this.deviceManufacturer = Build.MANUFACTURER;
                this.osVersion = Build.VERSION.RELEASE;
                this.pushType = "gcm";
                this.userAgent = "Mozilla/5.0";
            }
        }
    }
}
