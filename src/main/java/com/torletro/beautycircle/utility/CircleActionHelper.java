package com.torletro.beautycircle.utility;

import android.app.Activity;
import android.view.View;

import com.pf.common.utility.PromisedTask;
import com.torletro.beautycircle.model.CircleDetail;
import com.torletro.beautycircle.model.network.NetworkCircle;

/**
 * The follow button of a circle someone else made: it shows whether the user follows the circle
 * (selected) and follows or unfollows it when tapped, after signing in if needed.
 */
public final class CircleActionHelper {
    private CircleActionHelper() {
    }

    /**
     * @param button the view tapped
     * @param stateView the view whose selected state shows the follow state (often the button)
     */
    public static void setupActionButton(final View button, final View stateView, final CircleDetail circle) {
        if (button == null || circle == null) {
            return;
        }
        stateView.setSelected(Boolean.TRUE.equals(circle.isFollowed));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (!(v.getContext() instanceof Activity) || circle.id == null) {
                    return;
                }
                AccountManager.requestAccountToken((Activity) v.getContext(), "", new AccountManager.AccountCallback() {
                    @Override
                    public void onSignedIn(String token) {
                        toggleFollow(token, stateView, circle);
                    }
                });
            }
        });
    }

    static void toggleFollow(String token, final View stateView, final CircleDetail circle) {
        final boolean follow = !Boolean.TRUE.equals(circle.isFollowed);
        // Shown at once; a failed call puts the old state back.
        apply(stateView, circle, follow);
        PromisedTask<?, ?, Void> task = follow ? NetworkCircle.followCircle(token, circle.id) : NetworkCircle.unfollowCircle(token, circle.id);
        task.then(new PromisedTask.PromisedTaskCallback<Void>() {
            @Override
            protected void onError(int errorCode) {
                apply(stateView, circle, !follow);
            }
        });
    }

    private static void apply(View stateView, CircleDetail circle, boolean followed) {
        long count = circle.followerCount == null ? 0 : circle.followerCount;
        if (followed != Boolean.TRUE.equals(circle.isFollowed)) {
            circle.followerCount = Math.max(0, count + (followed ? 1 : -1));
        }
        circle.isFollowed = followed;
        stateView.setSelected(followed);
    }
}
