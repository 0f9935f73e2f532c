/*
 * Sets a user's badge image and visibility, and reports whether a type badge or icon badge
 * applied.
 */
package com.torletro.beautycircle.utility;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.UserInfo;

public class UserBadgeHelper {
    public static boolean bindUserBadges(UserInfo userInfo, TextView userNameView, ImageView userBadgeView) {
        boolean hasBadge = false;

        if (userBadgeView != null) {
            if (userInfo == null || (userInfo != null && userInfo.userType == null)) {
                userBadgeView.setVisibility(View.GONE);
            }
            else {
                int userType = userInfo.getUserTypeCode();
                int badge = userInfo.getBadgeIconRes();

                if (userType == 0) {
                    userBadgeView.setVisibility(View.GONE);
                }
                else {
                    userBadgeView.setVisibility(View.VISIBLE);
                    hasBadge = true;
                }

                // The icon check runs after the type check and overrides its visibility, so a
                // typed user with icon 0 ends hidden but still returns true.
                if (badge == 0) {
                    userBadgeView.setVisibility(View.GONE);
                }
                else {
                    userBadgeView.setVisibility(View.VISIBLE);
                    userBadgeView.setImageResource(badge);
                    hasBadge = true;
                }
            }
        }


        // A good badge replaces the image and forces visibility last, but it does not change the
        // returned value.
        if (userBadgeView != null && (userInfo != null && userInfo.hasGoodBadge())) {
            userBadgeView.setVisibility(View.VISIBLE);
            userBadgeView.setImageResource(R.drawable.bc_ico_good);
        }

        return hasBadge;
    }
}
