/*
 * Wires a user's follow button. A click reads the account token and asks the user to sign in when
 * there is none; otherwise it sends a follow or unfollow request chosen from the user's current
 * state. Only a successful request updates the user's isFollowed, fires the follow refresh event
 * and reaches the listener. setupFollowButton wraps the caller's listener so the button's selected
 * state and text track each change. FollowButtonBinder builds on it, repeating the click after
 * sign-in.
 */
package com.torletro.beautycircle.utility;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.UserInfo;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ResourceUtils;

/**
 * The follow button of a user: a click follows or unfollows the user (asking the user to sign in
 * first when needed), keeps the user's follow state, and tells the listener and the follow event.
 */
public class FollowClickHelper {

    /**
     * Receives the results of a follow click; only onFollowChanged has to be implemented.
     */
    public interface FollowActionListener {
        void onFollowChanged(UserInfo user, boolean followed);

        /** The user signed in to follow: the click is to be repeated. */
        default void onFollowRequired() {
            // By default a sign-in made to follow goes to onRetry, which does nothing unless
            // overridden, so the click is not repeated on its own.
            onRetry();
        }

        default void onRetry() {
        }
    }

    public interface FollowCallback {
        void onFollow();
    }

    /** A click listener that follows or unfollows the user, flipping its state. */
    public static View.OnClickListener createClickListener(final UserInfo user, final FollowActionListener listener) {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                String token = AccountManager.getAccountToken();
                // Without a token the click follows no one: it asks to sign in with the follow
                // prompt, and a successful sign-in only reports onFollowRequired, leaving any
                // repeat to the listener.
                if (token == null) {
                    AccountManager.requestAccountToken(activityOf(view.getContext()),
                            ResourceUtils.getString(R.string.bc_promote_register_title_follow), new AccountManager.AccountCallback() {
                                @Override
                                public void onSuccess(String accountToken) {
                                    listener.onFollowRequired();
                                }
                            });
                    return;
                }
                // The request is the opposite of the current state; null counts as not followed,
                // so a user with no state gets followed.
                final boolean follow = !Boolean.TRUE.equals(user.isFollowed);
                PromisedTask<?, ?, Void> task = follow ? PointActions.followUser(token, user.id, true)
                        : NetworkUser.unfollowUser(token, user.id);
                task.then(new PromisedTask.PromisedTaskCallback<Void>() {
                    @Override
                    protected void onDone(Void result) {
                        // State is set only once the request succeeds, so before that, and after a
                        // failure, isFollowed keeps its old value.
                        user.isFollowed = follow;
                        RefreshManager.followRefreshEvent.notifyListeners(null);
                        listener.onFollowChanged(user, follow);
                    }
                });
            }
        };
    }

    /** Shows the user's follow state on the button and makes a click follow or unfollow. */
    public static void setupFollowButton(final View button, final TextView text, UserInfo user, final FollowActionListener listener) {
        showState(button, text, Boolean.TRUE.equals(user.isFollowed));
        // The wrapper repaints the button before the caller hears of the change, and passes
        // sign-in requests straight on, so the caller's own onFollowRequired or default onRetry
        // decides what happens next.
        button.setOnClickListener(createClickListener(user, new FollowActionListener() {
            @Override
            public void onFollowChanged(UserInfo changed, boolean followed) {
                showState(button, text, followed);
                listener.onFollowChanged(changed, followed);
            }

            @Override
            public void onFollowRequired() {
                listener.onFollowRequired();
            }
        }));
    }

    public static void bindFollowButton(View button, TextView text, UserInfo user, FollowActionListener listener) {
        setupFollowButton(button, text, user, listener);
    }

    private static void showState(View button, TextView text, boolean followed) {
        button.setSelected(followed);
        if (text != null) {
            text.setText(followed ? R.string.bc_user_following : R.string.bc_user_follow);
        }
    }

    private static Activity activityOf(Context context) {
        // Unwraps each ContextWrapper layer until it reaches an Activity, for views whose context
        // wraps their activity.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }

    /** Binds a follow button that, once started, tells the callback when the user is followed. */
    public static class FollowButtonBinder {
        private final View button;
        private final TextView text;
        private final UserInfo user;
        /**
         * Not final: it is read when a follow succeeds, so bind can set or replace it before or
         * after start.
         */
        private FollowCallback callback;

        public FollowButtonBinder(View button, TextView text, UserInfo user) {
            this.button = button;
            this.text = text;
            this.user = user;
        }

        public FollowButtonBinder bind(FollowCallback callback) {
            this.callback = callback;
            return this;
        }

        public FollowButtonBinder start() {
            setupFollowButton(button, text, user, new FollowActionListener() {
                @Override
                public void onFollowChanged(UserInfo changed, boolean followed) {
                    // Only a follow, never an unfollow, reaches the callback, and only when one is
                    // bound.
                    if (followed && callback != null) {
                        callback.onFollow();
                    }
                }

                @Override
                public void onFollowRequired() {
                    // Once sign-in has stored a token, the repeated click passes the token check
                    // and sends the follow request.
                    button.performClick();
                }
            });
            return this;
        }
    }
}
