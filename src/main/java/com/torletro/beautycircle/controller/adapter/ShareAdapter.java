/*
 * Offers share targets in a plain one-line list. The mode picks the targets once at construction,
 * and each row shows its target's label.
 */
package com.torletro.beautycircle.controller.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/** The places to share to, as the share dialog lists them. */
public class ShareAdapter extends ArrayAdapter<ShareAdapter.ShareTarget> {

    public enum ShareTarget {
        MORE("More"), EMAIL("E-mail"), CONTACTS("Messages"), MESSAGE("Beauty Circle message");

        public final String label;

        ShareTarget(String label) {
            this.label = label;
        }

        /**
         * ArrayAdapter puts toString() into the row's text, so the label is what the user sees.
         */
        @Override
        public String toString() {
            return label;
        }
    }

    /** Which places a dialog lists. */
    public enum ShareListMode {
        WhiteList, WhiteListWithoutMessage
    }

    public ShareAdapter(Context context, ShareListMode mode) {
        super(context, android.R.layout.simple_list_item_1, targets(mode));
    }

    private static List<ShareTarget> targets(ShareListMode mode) {
        List<ShareTarget> targets = new ArrayList<>();
        targets.add(ShareTarget.MORE);
        targets.add(ShareTarget.EMAIL);
        targets.add(ShareTarget.CONTACTS);
        // Only WhiteList adds the in-app message target; WhiteListWithoutMessage, or a null mode,
        // gets the first three only.
        if (mode == ShareListMode.WhiteList) {
            targets.add(ShareTarget.MESSAGE);
        }
        return targets;
    }
}
