package com.torletro.beautycircle.utility;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.model.Post;

import java.util.Locale;

/**
 * Tells what a post's link points at, and opens links in the app when the app handles them.
 */
public final class LinkUtils {
    private static final String[] VIDEO_EXTENSIONS = {".mp4", ".m3u8", ".webm", ".mov", ".3gp"};
    private static final String[] VIDEO_HOSTS = {"youtube.com", "www.youtube.com", "m.youtube.com", "youtu.be", "vimeo.com"};

    private LinkUtils() {
    }

    /** A media address of a video file. */
    public static boolean isVideo(String url) {
        if (url == null) {
            return false;
        }
        String path = Uri.parse(url).getPath();
        String lower = (path == null ? url : path).toLowerCase(Locale.US);
        for (String ext : VIDEO_EXTENSIONS) {
            if (lower.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    /** A link to a video file or a video site. */
    public static boolean isVideoUri(Uri uri) {
        if (uri == null) {
            return false;
        }
        String host = uri.getHost();
        if (host != null) {
            for (String videoHost : VIDEO_HOSTS) {
                if (videoHost.equalsIgnoreCase(host)) {
                    return true;
                }
            }
        }
        return isVideo(uri.toString());
    }

    /** A link the in-app player plays: a video file (not a video site page). */
    public static boolean isPlayableUri(Uri uri) {
        return uri != null && isVideo(uri.toString());
    }

    /** A post whose own media is a video. */
    public static boolean isPlayablePost(Post post) {
        return post != null && (isVideo(post.getMediaUrl()) || post.getVideoUri() != null);
    }

    /**
     * Opens the link with the app's own screens ("ybc:" and the other app schemes), or with an
     * installed app that takes it; false when neither handles it, so the caller opens a browser.
     */
    public static boolean tryOpenInApp(Activity activity, Uri uri) {
        if (activity == null || uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        if (scheme != null && !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            if (Intents.launchUri(activity, uri)) {
                return true;
            }
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).setPackage(activity.getPackageName());
        if (!activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
            activity.startActivity(intent);
            return true;
        }
        return false;
    }
}
