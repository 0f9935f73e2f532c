/*
 * Supplies the rows of a share-target list. Each row is a TextView from bc_view_item_share_out
 * showing a 40dp icon to the left of the option's title. The three options and their order are
 * chosen once, when the adapter is built, based on AccountManager.isFacebookAvailable().
 */
package com.torletro.beautycircle.controller.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.ShareOption;
import com.torletro.beautycircle.utility.AccountManager;
import com.pf.common.utility.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class ShareOptionAdapter extends ArrayAdapter<ShareOption> {
    Context context;
    public ShareOptionAdapter(Context context) {
        // The options list is built once here, so a later change in isFacebookAvailable() has no
        // effect on this adapter.
        super(context, R.layout.bc_view_item_share_out, buildShareOptions());
        this.context = context;
    }

    public static List<ShareOption> buildShareOptions() {
        List<ShareOption> shareOptions = new ArrayList<>();
        // Each branch adds exactly three options; the only difference is which targets appear and
        // in what order.
        if (AccountManager.isFacebookAvailable()) {
            shareOptions.add(new ShareOption(R.drawable.bc_ico_sns_weibo, R.string.bc_register_weibo));
            shareOptions.add(new ShareOption(R.drawable.bc_ico_sns_fb, R.string.bc_register_fb));
            shareOptions.add(new ShareOption(R.drawable.bc_ico_sns_twitter, R.string.bc_register_twitter));
        } else {
            shareOptions.add(new ShareOption(R.drawable.bc_ico_sns_twitter, R.string.bc_register_twitter));
            shareOptions.add(new ShareOption(R.drawable.bc_ico_sns_wechat, R.string.bc_register_wechat));
            shareOptions.add(new ShareOption(R.drawable.bc_ico_sns_weibo, R.string.bc_register_weibo));
        }

        return shareOptions;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The row layout's root must be a TextView, because the view from the base adapter is cast
        // to one without a check.
        View view = super.getView(position, convertView, parent);
        TextView itemTextView = (TextView) view;
        ShareOption item = getItem(position);

        String txt = context.getResources().getString(item.titleResId);
        Drawable drawable = context.getResources().getDrawable(item.iconResId);
        // setCompoundDrawables uses the bounds already set on the drawable, so they must be set
        // first; here they make a t40dp square.
        drawable.setBounds(0, 0, ResourceUtils.getDimensionPixelSize(R.dimen.t40dp), ResourceUtils.getDimensionPixelSize(R.dimen.t40dp));
        itemTextView.setCompoundDrawables(drawable, null, null, null); //to set the compound drawables
        itemTextView.setText(txt);

        return view;
    }
}
