/*
 * Invite screen with three tabs, contacts, Twitter and more, each showing its own panel of invite
 * buttons. onCreateView inflates the layout and binds the tab buttons. It then binds the panel
 * buttons, which applies the first tab, and attaches to the bottom bar. A tab click stores the
 * choice in selectedTab, and updateTabState shows the matching panel and activates the matching
 * button. Every invite button uses one ShareInfo built while the panels are bound, and sharing
 * needs a BaseFbActivity host.
 */
package com.torletro.beautycircle.controller.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.BaseFbActivity;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.adapter.ShareAdapter;
import com.torletro.beautycircle.controller.clflurry.InviteFriendsEvent;
import com.torletro.beautycircle.utility.ShareOutUtils;
import com.pf.common.android.PackageUtils2;
import com.pf.common.utility.Log;

import app.dialogs.AlertDialog;

public class InviteFriendFragment extends PagingListFragment {
    /** Set by the screen once the page shows. */
    public boolean isShown;
    private View rootView;
    private View contactsButton;
    private View twitterButton;
    private View moreButton;
    private View contactsPanel;
    private View twitterPanel;
    private View morePanel;
    /**
     * 0 is contacts, 2 is Twitter and 3 is more; this class never sets 1.
     */
    private int selectedTab = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.bc_fragment_page_invite_friend, container, false);
        // bindTabs must run first, because bindInvitePanels ends with updateTabState, which
        // touches the tab buttons set here.
        bindTabs();
        bindInvitePanels();
        attachToBottomBar();
        return rootView;
    }

    private void bindTabs() {
        contactsButton = rootView.findViewById(R.id.bc_invite_contacts);
        twitterButton = rootView.findViewById(R.id.bc_invite_twitter);
        moreButton = rootView.findViewById(R.id.bc_invite_more);
        // The Twitter tab is made visible only when PackageUtils2 reports the Twitter app enabled;
        // otherwise it keeps the visibility from the layout.
        if (PackageUtils2.isAppEnabled(getContext(), "com.twitter.android")) {
            twitterButton.setVisibility(View.VISIBLE);
        }

        contactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tab click builds an InviteFriendsEvent with the click action and the
                // platform before switching panels.
                new InviteFriendsEvent("click_platform","contact");
                selectedTab = 0;
                updateTabState();
            }
        });

        twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new InviteFriendsEvent("click_platform","twitter");
                selectedTab = 2;
                updateTabState();
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new InviteFriendsEvent("click_platform","more");
                selectedTab = 3;
                updateTabState();
            }
        });
    }

    private void bindInvitePanels() {
        contactsPanel = rootView.findViewById(R.id.bc_invite_panel_contacts);
        twitterPanel = rootView.findViewById(R.id.bc_invite_panel_twitter);
        morePanel = rootView.findViewById(R.id.bc_invite_panel_more);

        // Built once per view and captured by every invite button. If it is null, every click only
        // logs an error.
        final ShareOutUtils.ShareInfo shareInfo = ShareOutUtils.createInviteInfo();
        View view;

        // Each button is wired only if the layout contains it.
        view = rootView.findViewById(R.id.bc_invite_via_contacts);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new InviteFriendsEvent("invite_via_contact","contact");
                    FragmentActivity activity = getActivity();
                    // A host that is not a BaseFbActivity, including no host at all, fails the
                    // instanceof check and only logs.
                    if (activity instanceof BaseFbActivity && shareInfo != null) {
                        ShareOutUtils.shareTo((BaseFbActivity) activity, shareInfo, ShareAdapter.ShareTarget.CONTACTS);
                    } else {
                        Log.error("Send invitation without a BaseFbActivity: ", shareInfo);
                    }
                }
            });
        }

        view = rootView.findViewById(R.id.bc_invite_via_twitter);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new InviteFriendsEvent("invite_via_twitter","twitter");
                    FragmentActivity activity = getActivity();
                    if (activity instanceof BaseFbActivity && shareInfo != null) {
                        // Twitter and LINE invites go straight to the app package, while contacts
                        // and email go through share targets.
                        ShareOutUtils.shareToPackage((BaseFbActivity) activity, shareInfo, "com.twitter.android");
                    } else {
                        Log.error("Send invitation without a BaseFbActivity: ", shareInfo);
                    }
                }
            });
        }

        view = rootView.findViewById(R.id.bc_invite_via_email);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new InviteFriendsEvent("invite_via_mail","more");
                    FragmentActivity activity = getActivity();
                    if (activity instanceof BaseFbActivity && shareInfo != null) {
                        ShareOutUtils.shareTo((BaseFbActivity) activity, shareInfo, ShareAdapter.ShareTarget.EMAIL);
                    } else {
                        Log.error("Send invitation without a BaseFbActivity: ", shareInfo);
                    }
                }
            });
        }

        view = rootView.findViewById(R.id.bc_invite_via_line);
        // The LINE button is shown and wired only when the LINE app is reported enabled.
        if (view != null && PackageUtils2.isAppEnabled(getContext(), "jp.naver.line.android")) {
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new InviteFriendsEvent("invite_via_line","more");
                    FragmentActivity activity = getActivity();
                    if (activity instanceof BaseFbActivity && shareInfo != null) {
                        ShareOutUtils.shareToPackage((BaseFbActivity) activity, shareInfo, "jp.naver.line.android");
                    } else {
                        Log.error("Send invitation without a BaseFbActivity: ", shareInfo);
                    }
                }
            });
        }

        view = rootView.findViewById(R.id.bc_invite_via_copy_link);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new InviteFriendsEvent("copy_link","more");
                    FragmentActivity activity = getActivity();
                    if (activity instanceof BaseFbActivity && shareInfo != null) {
                        // The clipboard text is the invite message, a space, then a share link
                        // built with the copylink tag. A dialog then confirms the copy.
                        String clip = shareInfo.message + " " + ((BaseFbActivity) activity).buildShareLink(shareInfo, "copylink");
                        ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboardManager.setPrimaryClip(ClipData.newPlainText(null, clip));
                        String titleDesc = activity.getString(R.string.bc_invite_copy_link_dialog_title);
                        String description = activity.getString(R.string.bc_invite_copy_link_dialog_desc);
                        new AlertDialog.Builder(activity).setTitle(titleDesc).setPositiveButton(R.string.bc_dialog_button_ok, null).setMessage(description).show();
                    } else {
                        Log.error("Send invitation without a BaseFbActivity: ", shareInfo);
                    }
                }
            });
        }

        // Applies the first tab, contacts, once all three panels have been found.
        updateTabState();
    }

    /**
     * Shows one panel and activates its button; any other selectedTab value would hide all three.
     */
    private void updateTabState() {
        contactsPanel.setVisibility(selectedTab == 0 ? View.VISIBLE : View.GONE);
        twitterPanel.setVisibility(selectedTab == 2 ? View.VISIBLE : View.GONE);
        morePanel.setVisibility(selectedTab == 3 ? View.VISIBLE : View.GONE);

        contactsButton.setActivated(selectedTab == 0);
        twitterButton.setActivated(selectedTab == 2);
        moreButton.setActivated(selectedTab == 3);
    }
}
