/*
 * Describes one entry in the share list: either a fixed share action (itemType ShareAction, with
 * actionType set) or a resolved activity (IntentActivity, with resolveInfo set). Every field
 * starts null, so the type must be set before the adapter reads it.
 */
package com.renvivel.ycf.pages.shareview;

import android.content.pm.ResolveInfo;

import com.renvivel.ycf.kernelctrl.ShareActionProvider;

public class ShareItem {
    /**
     * The adapter picks its drawing and sharing path from this value.
     */
    public enum ShareItemType {ShareAction, IntentActivity}
    private ShareActionProvider.ShareActionType actionType = null;
    private ResolveInfo resolveInfo = null;

    private ShareItem.ShareItemType itemType;

    public void setItemType(ShareItem.ShareItemType type) {
        itemType = type;
    }

    public ShareItem.ShareItemType getItemType() {
        return itemType;
    }

    public void setActionType(ShareActionProvider.ShareActionType actionType) {
        this.actionType = actionType;
    }

    public ShareActionProvider.ShareActionType getActionType() {
        return this.actionType;
    }

    public void setResolveInfo(ResolveInfo info) {
        this.resolveInfo = info;
    }

    public ResolveInfo getResolveInfo() { return this.resolveInfo; }

}
