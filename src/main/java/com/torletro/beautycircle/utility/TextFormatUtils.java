/*
 * Formats text for feed items. It builds a line of counts separated by three spaces, compares a
 * dotted version string with the version in a comment's extra data, and makes a short time-ago
 * label. Each method reads its strings and plurals through ResourceUtils; they share no state
 * beyond the constants at the end.
 */
package com.torletro.beautycircle.utility;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.Comment;
import com.pf.common.utility.ResourceUtils;
import com.renvivel.model.ModelX;

import java.util.Date;
import java.util.Locale;

public class TextFormatUtils {
    /**
     * Each positive count adds one plural phrase, in the fixed order like, comment, circle, try,
     * join, vote, view; counts that are zero, negative or null are left out. Example: like 3,
     * comment 0 and view 12 give the like phrase, three spaces, then the view phrase. Returns
     * whether the view was made visible.
     */
    public static boolean bindCountText(Activity activity, TextView countTextView, long likeCount, long commentCount, long circleCount, long tryCount, Integer joinCount, Long voteCount, long viewCount) {
        if (countTextView == null) {
            return false;
        }

        // Any count > 0 will show text in countTextView
        String countText = "";
        if (likeCount > 0) {
            if (!countText.isEmpty()) {
                countText += TEXT_SPLITTER;
            }
            // The int cast only chooses the plural form; the full long value is what gets
            // formatted.
            countText += ResourceUtils.getQuantityFormattedString(R.plurals.bc_countpattern_like_count_capital, (int) likeCount, likeCount);
        }

        if (commentCount > 0) {
            if (!countText.isEmpty()) {
                countText += TEXT_SPLITTER;
            }
            countText += ResourceUtils.getQuantityFormattedString(R.plurals.bc_countpattern_comment_count_capital, (int) commentCount, commentCount);
        }

        if (circleCount > 0) {
            if (!countText.isEmpty()) {
                countText += TEXT_SPLITTER;
            }
            countText += ResourceUtils.getQuantityFormattedString(R.plurals.bc_countpattern_circle_count_capital, (int) circleCount, circleCount);
        }

        if (tryCount > 0) {
            if (!countText.isEmpty()) {
                countText += TEXT_SPLITTER;
            }
            countText += ResourceUtils.getQuantityFormattedString(R.plurals.bc_countpattern_try_count_capital, (int)tryCount, tryCount);
        }
        if (joinCount != null && joinCount > 0) {
            if (!countText.isEmpty()) {
                countText += TEXT_SPLITTER;
            }
            countText += ResourceUtils.getQuantityFormattedString(R.plurals.bc_countpattern_join_count_capital, joinCount, joinCount);
        }
        if (voteCount != null && voteCount > 0) {
            if (!countText.isEmpty()) {
                countText += TEXT_SPLITTER;
            }
            countText += ResourceUtils.getQuantityFormattedString(R.plurals.bc_countpattern_vote_count_capital, voteCount.intValue(), voteCount);
        }
        if (viewCount > 0) {
            if (!countText.isEmpty()) {
                countText += TEXT_SPLITTER;
            }
            countText += ResourceUtils.getQuantityFormattedString(R.plurals.bc_countpattern_video_view_count_capital, (int) viewCount, viewCount);
        }

        // With nothing to show, the view is hidden but not cleared, so any earlier text stays in
        // it, out of sight.
        if (countText.isEmpty()) {
            countTextView.setVisibility(View.GONE);
            return false;
        } else {
            countTextView.setText(countText);
            countTextView.setVisibility(View.VISIBLE);
            return true;
        }
    }

    /**
     * Compares dot-separated numeric parts from left to right and stops at the first difference:
     * current 2.10 against required 2.9 returns true because 10 > 9, while 1.4 against 1.5 returns
     * false. It returns true when all shared parts match (such as 1.2 against 1.2.1), when the
     * version is null, or when the parse gives null. A non-numeric part throws
     * NumberFormatException.
     */
    public static boolean isVersionSupported(String currentVerString, String extraData) {
        Comment.ExtComment extComment = ModelX.parse(Comment.ExtComment.class, extraData, true);
        if (extComment != null && extComment.version != null && currentVerString != null) {
            String[] currentVer = currentVerString.split("\\.");
            String[] newStickerVer = extComment.version.toString().split("\\.");
            for (int i = 0; i < currentVer.length && i < newStickerVer.length; ++i) {
                if (currentVer[i] != null && newStickerVer[i] != null) {
                    int cur = Integer.parseInt(currentVer[i]);
                    int req = Integer.parseInt(newStickerVer[i]);
                    if (cur < req) {
                        return false;
                    } else if (cur > req) {
                        return true;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Uses the largest unit that the elapsed time strictly exceeds and rounds down. Examples: 3
     * days 5 hours gives 3 days; exactly one week still gives 7 days; exactly one hour gives 60
     * minutes. Anything under two minutes, including a future timestamp with negative elapsed
     * time, shows 1 minute.
     */
    public static String formatTimeAgo(Date timeStamp) {
        if (timeStamp == null) {
            return "";
        }
        long elapsedTime = System.currentTimeMillis() - timeStamp.getTime();

        if (elapsedTime > ONE_WEEK) {
            // week
            int count = (int) (elapsedTime/ONE_WEEK);
            return String.format(Locale.getDefault(), ResourceUtils.getString(R.string.bc_short_time_week), count);
        } else if (elapsedTime > ONE_DAY) {
            // day
            int count = (int) (elapsedTime/ONE_DAY);
            return String.format(Locale.getDefault(), ResourceUtils.getString(R.string.bc_short_time_day), count);
        } else if (elapsedTime > ONE_HOUR) {
            // hour
            int count = (int) (elapsedTime/ONE_HOUR);
            return String.format(Locale.getDefault(), ResourceUtils.getString(R.string.bc_short_time_hour), count);
        } else {
            // min
            int count = (int) (elapsedTime/ONE_MIN);
            count = count < 1 ? 1 : count;
            return String.format(Locale.getDefault(), ResourceUtils.getString(R.string.bc_short_time_min), count);
        }
    }

    /**
     * Three spaces placed only between phrases, never before the first.
     */
    private static final String TEXT_SPLITTER = "   ";
    private static final long ONE_MIN = 60000;
    private static final long ONE_HOUR = ONE_MIN * 60;
    private static final long ONE_DAY = ONE_HOUR * 24;
    private static final long ONE_WEEK = ONE_DAY * 7;
}
