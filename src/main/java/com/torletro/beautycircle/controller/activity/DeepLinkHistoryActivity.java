/*
 * Lists the shared static DeepLinkActivity.recentUris as a scrolling history, one row per link,
 * numbered from 1 in list order. The adapter wraps that list object itself, and the row click
 * handler and each row's left panel both look links up by position in it, so adapter positions and
 * list indexes always name the same entry. Each row shows the scheme and host, the full link, and
 * a background colour chosen by scheme. Every web button carries its row's Uri as a view tag, and
 * one shared listener reads it.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.pf.common.utility.ToastUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Developer screen listing the deep links held in DeepLinkActivity.recentUris. Tapping a row
 * or its left panel copies the link to the clipboard. The web button opens the link through
 * Intents.launchUriByWeb.
 */
public class DeepLinkHistoryActivity extends BaseActivity {

    /**
     * One listener serves every row's web button. It learns which link to open only from the Uri
     * that getView stores as the button's tag, so the tag must be set on each bind.
     */
    private final View.OnClickListener launchByWebListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Uri uri = (Uri)view.getTag();
            Intents.launchUriByWeb(DeepLinkHistoryActivity.this, uri, "BeautyCircle", "connection_history");
        }
    };

    /**
     * The position indexes recentUris directly. This works because the adapter is built over
     * that same list, so adapter positions and list indexes match.
     */
    private final AdapterView.OnItemClickListener historyItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Uri destination = DeepLinkActivity.recentUris.get(position);
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(null, destination.toString());
            clipboard.setPrimaryClip(clip);
            ToastUtils.showText("Copy DeepLink to Clipboard: " + destination);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bc_activity_history_deeplink);

        setTitleResource(R.string.bc_developer_deeplink_history);

        final ListView listView = (ListView)findViewById(R.id.bc_log_browser_list_view);
        // This is the same list object that DeepLinkActivity holds, not a copy, so
        // historyUris.get(position) and getItem(position) return the same Uri.
        final ArrayList<Uri> historyUris = DeepLinkActivity.recentUris;

        ArrayAdapter<Uri> itemsAdapter =
                new ArrayAdapter<Uri>(this, R.layout.bc_view_item_connection, historyUris) {
                    @Override
                    public View getView(final int position, View view, ViewGroup parent) {
                        // A new row is inflated only when the ListView has no recycled row to
                        // offer. A recycled row still holds the tags and text of its old link, so
                        // every field below is rebound on each call.
                        if (view == null) {
                            // The two-argument inflate attaches the row layout to this new
                            // LinearLayout and returns the LinearLayout. The findViewById lookups
                            // below still reach the row's children through it.
                            view = ((LayoutInflater)getContext().getSystemService(Context
                                    .LAYOUT_INFLATER_SERVICE)).inflate(R.layout.bc_view_item_connection, new LinearLayout
                                    (getContext()));
                        }

                        TextView cellViewNumber = ((TextView) view.findViewById(R.id.connection_number));
                        // Numbers start at 1, so position 0 shows "#1" and position 4 shows "#5".
                        // Locale.US keeps the digits ASCII on any device locale.
                        cellViewNumber.setText(String.format( Locale.US, "#%d", position+1));

                        Uri uri = getItem(position);

                        TextView cellViewPath = (TextView)view.findViewById(R.id.connection_path);
                        if (cellViewPath != null && uri != null) {
                            cellViewPath.setText(uri.getScheme() + "://" + uri.getHost());
                        }

                        TextView cellViewInfo = (TextView)view.findViewById(R.id.connection_info);
                        if (cellViewInfo != null) {
                            // The info, time and date fields are hidden on every bind, so a
                            // recycled row never shows them.
                            cellViewInfo.setVisibility(View.GONE);
                        }

                        TextView cellViewTime = (TextView)view.findViewById(R.id.connection_time_stamp);
                        if (cellViewTime != null) {
                            cellViewTime.setVisibility(View.GONE);
                        }

                        TextView cellViewDate = (TextView)view.findViewById(R.id.connection_date);
                        if (cellViewDate != null) {
                            cellViewDate.setVisibility(View.GONE);
                        }

                        TextView cellViewUrl = (TextView)view.findViewById(R.id.connection_uri);
                        if (cellViewUrl != null && uri != null) {
                            cellViewUrl.setText(uri.toString());
                        }

                        View leftPanel = view.findViewById(R.id.connection_leftpanel);
                        if (leftPanel != null) {
                            leftPanel.setTag(historyUris.get(position));
                            // A new listener is made on each bind. It reads the link from the tag
                            // when clicked, so a recycled row copies whichever link it was last
                            // bound to.
                            leftPanel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Uri url = (Uri) v.getTag();
                                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData clip = ClipData.newPlainText(null, url.toString());
                                    clipboard.setPrimaryClip(clip);
                                    ToastUtils.showText("Copy DeepLink to Clipboard: " + url);
                                }
                            });
                        }

                        View item = view.findViewById(R.id.connection_item);
                        if (item != null) {
                            // The case-sensitive scheme match picks the colour: ymk is pink, ycp
                            // is blue, ycn or ycf is yellow, and every other scheme, including
                            // "YMK", is white.
                            if (uri.getScheme().equals("ymk")) {
                                item.setBackgroundResource(R.drawable.bc_general_radius_lite_pink_background_no_border);
                            }
                            else if (uri.getScheme().equals("ycp")) {
                                item.setBackgroundResource(R.drawable.bc_general_radius_lite_blue_background_no_border);
                            }
                            else if (uri.getScheme().equals("ycn") || uri.getScheme().equals("ycf")) {
                                item.setBackgroundResource(R.drawable.bc_general_radius_lite_yellow_background_no_border);
                            }
                            else {
                                item.setBackgroundResource(R.drawable.bc_general_radius_white_background_no_border);
                            }
                        }

                        View launchByWebView = view.findViewById(R.id.launch_by_web);
                        if (launchByWebView != null) {
                            // Rebinding the tag on each call keeps a recycled row's web button
                            // opening this row's link rather than the link it showed before.
                            launchByWebView.setTag(uri);
                            launchByWebView.setOnClickListener(launchByWebListener);
                        }

                        return view;
                    }
                };


        listView.setAdapter(itemsAdapter);
        listView.setOnItemClickListener(historyItemClickListener);
        // Scrolls to the end of the list, where the last entry of recentUris sits.
        listView.setSelection(listView.getCount() - 1);
    }
}
