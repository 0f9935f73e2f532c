/*
 * Shows a list dialog whose options depend on the Type chosen at construction: DUAL lists decline
 * and decline-and-block, CIRCLE lists only decline. The listeners are read when an item is tapped,
 * not when show runs, and each one is called with a null view.
 */
package com.torletro.you.widgetpool.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.torletro.you.R;
import com.torletro.you.database.Group;

/**
 * Asks how to turn down an invitation: decline only, or decline and block the inviter (one to one
 * chats only).
 */
public class MessageDeclineDialog {

    public enum Type {
        DUAL, CIRCLE
    }

    public static Type getType(Group group) {
        // Only the exact, case-sensitive group type "Circle" yields CIRCLE; any other value, null
        // included, yields DUAL.
        return "Circle".equals(group.groupType) ? Type.CIRCLE : Type.DUAL;
    }

    private final Context context;
    private final Type type;
    private View.OnClickListener declineListener;
    private View.OnClickListener declineAndBlockListener;

    public MessageDeclineDialog(Context context, Type type) {
        this.context = context;
        this.type = type;
    }

    public void setDeclineListener(View.OnClickListener listener) {
        declineListener = listener;
    }

    public void setDeclineAndBlockListener(View.OnClickListener listener) {
        declineAndBlockListener = listener;
    }

    public void show() {
        final String[] items = type == Type.DUAL
                ? new String[]{context.getString(R.string.u_decline), context.getString(R.string.u_decline_and_block)}
                : new String[]{context.getString(R.string.u_decline)};
        new AlertDialog.Builder(context)
                .setItems(items, (dialog, which) -> {
                    // Index 0 is always decline, and index 1 exists only in a DUAL list, so
                    // decline-and-block can never fire for a circle.
                    View.OnClickListener l = which == 0 ? declineListener : declineAndBlockListener;
                    // With no listener set, the choice only closes the dialog.
                    if (l != null) l.onClick(null);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
