/*
 * Binds a list of users, each row showing an avatar, a name, an optional luxury ribbon and a
 * follow button. getView reuses the ArrayAdapter row, then fills it from the UserInfo, or clears
 * it for a missing or zero-id user. Follow clicks go through FollowClickHelper, whose callback
 * refreshes the button through updateFollowState. That method also creates an editorial, Looksalon
 * or brand view event when a click turns following on, using the listType, brandId and source set
 * by the caller.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.clflurry.BrandPageViewEvent;
import com.torletro.beautycircle.controller.clflurry.EditorialPageViewEvent;
import com.torletro.beautycircle.controller.clflurry.LooksalonPageViewEvent;
import com.torletro.beautycircle.model.UserInfo;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.FollowClickHelper;
import com.torletro.beautycircle.view.widgetpool.common.CheckableLinearLayout;

/**
 * User list adapter
 */
public class UserListAdapter extends ArrayAdapter<UserInfo> {
    protected Activity activity;
    /**
     * Supplies the value passed to the editorial and brand events, and those events are skipped
     * while it is null.
     */
    private BrandSelectionListener source = null;
    private NetworkUser.UserListType listType = null;
    private boolean followHidden = false;
    private CheckableLinearLayout.CheckListener checkListener = null;
    /**
     * When it is "YMK" or "YCN", follow events use LooksalonPageViewEvent unless the list is
     * EDITORIAL with a source.
     */
    public String brandId = null;

    public UserListAdapter(Activity activity, int resource, int textViewResourceId) {
        super(activity, resource, textViewResourceId);
        this.activity = activity;
    }

    public void setSource(BrandSelectionListener source) {
        this.source = source;
    }

    public void setListType(NetworkUser.UserListType listType) {
        this.listType = listType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ArrayAdapter inflates the row or reuses convertView, so every view below must be reset
        // on each call, not only set.
        View v = super.getView(position, convertView, parent);
        final UserInfo data = getItem(position);
        ImageView userImage = (ImageView)v.findViewById(R.id.bc_publications_image);
        TextView userName = (TextView)v.findViewById(R.id.bc_publications_name);
        final ImageView btnFollow = (ImageView)v.findViewById(R.id.bc_publications_follow);
        // A null item or an id of 0 is treated as an empty row.
        if (data != null && data.id != 0) {
            v.setTag(data);
            userImage.setImageURI(data.avatarUrl);
            userName.setText(data.displayName);
            View lux_ribbon = v.findViewById(R.id.luxury_ribbon);
            UserInfo.MoreInfo moreInfo = data.getMoreInfo();
            if (lux_ribbon != null) {
                // The ribbon shows only for a "LUXURY" brand type, and only while follow buttons
                // are not hidden.
                if (moreInfo != null && "LUXURY".equals(moreInfo.brandType) && !followHidden)
                    lux_ribbon.setVisibility(View.VISIBLE);
                else
                    lux_ribbon.setVisibility(View.GONE);
            }
            if (followHidden)
                btnFollow.setVisibility(View.GONE);
            else {
                btnFollow.setVisibility(View.VISIBLE);
                // The initial state does not come from a click, so no event is created here.
                updateFollowState(btnFollow, data.isFollowed, false, data.id);
                btnFollow.setOnClickListener(FollowClickHelper.createClickListener(data, new FollowClickHelper.FollowActionListener() {
                    @Override
                    public void onFollowChanged(UserInfo user, boolean followed) {
                        updateFollowState(btnFollow, followed, true, data.id);
                    }

                    @Override
                    public void onFollowRequired() {
                        // Replays the click on the same button, which runs the follow listener
                        // again.
                        btnFollow.performClick();
                    }
                }));
            }
        }
        else {
            // Clears the recycled row so it shows no stale user; the null follow state below hides
            // the button.
            v.setTag(null);
            userImage.setImageDrawable(null);
            userName.setText("");
            View lux_ribbon = v.findViewById(R.id.luxury_ribbon);
            if (lux_ribbon != null)
                lux_ribbon.setVisibility(View.GONE);
            if (!followHidden) {
                updateFollowState(btnFollow, null, false, 0);
                btnFollow.setOnClickListener(null);
            }
        }
        if (v instanceof CheckableLinearLayout) {
            ((CheckableLinearLayout)v).setCheckListener(checkListener);
        }
        return v;
    }

    private void updateFollowState(ImageView btnFollow, Boolean isFollowed, boolean fromClick, long clickUserId) {
        // Example: listType BRAND, brandId "YMK" and a click that follows produce a Looksalon
        // event, not a brand event, because the branches are tried in order. Unfollows, initial
        // binds and a null listType create no event.
        if (isFollowed != null && isFollowed.booleanValue() && fromClick && listType != null) {
            if (listType == NetworkUser.UserListType.EDITORIAL && source != null) {
                new EditorialPageViewEvent("follow", source.getSource());
            } else if ("YMK".equals(brandId) || "YCN".equals(brandId)) {
                new LooksalonPageViewEvent("brand_follow", brandId, 0, false, clickUserId);
            } else if (listType == NetworkUser.UserListType.BRAND && source != null) {
                new BrandPageViewEvent("follow", source.getSource());
            }
        }
        // A null state hides the button; otherwise the selected state marks the user as followed.
        if (isFollowed != null) {
            btnFollow.setSelected(isFollowed);
            btnFollow.setVisibility(View.VISIBLE);
        } else
            btnFollow.setVisibility(View.GONE);
    }

}
