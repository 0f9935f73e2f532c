/*
 * Shows a list of recorded network requests, kept as request metrics, that can be re-sorted by one
 * of six keys and shown in ascending or descending order. Each row shows the request's status,
 * timing, sizes and cache state. Tapping a row opens its URI, tapping the left panel copies the
 * URI, and the web button opens a dialog listing the path and query parameters. The records live
 * in a static list that setConnections must fill before the activity is created. The adapter wraps
 * that same list, so sortBy reorders it in place and notifyDataSetChanged redraws the rows.
 * getView reads sortMode and sortOrder to decide numbering, deltas and which value is highlighted.
 */
package com.torletro.beautycircle.controller.activity;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.fragment.TopBarFragment;
import com.pf.common.utility.HtmlUtils;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.RequestMetrics;
import com.pf.common.utility.ToastUtils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class ConnectionHistoryActivity extends BaseActivity {
    /**
     * Index of the current sort key, 0 to 5 as handled in sortBy. getView reads it to pick what
     * the duration column shows and whether launch deltas apply.
     */
    private int sortMode = 0;
    /**
     * Either 1 for ascending or -1 for descending. Each comparator result is multiplied by it, so
     * flipping the sign reverses the order.
     */
    private int sortOrder = 1;

    /**
     * Formats request timestamps down to milliseconds in the device locale for each row's date
     * line.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.getDefault());
    /**
     * Static, so it outlives any one activity instance. The adapter is built over this exact list,
     * which is why in-place sorts show up after notifyDataSetChanged.
     */
    private static ArrayList<RequestMetrics> connections = null;
    /**
     * Baseline for the launch deltas shown on each row, where zero means not yet set. Being
     * static, once onCreate sets it, later openings of the screen keep the same value.
     */
    private static long launchTime = 0;
    private ArrayAdapter<RequestMetrics> adapter;

    /**
     * Copies the caller's elements into a new list, so sorting here never reorders the caller's
     * list; the records themselves are shared.
     */
    public static void setConnections(ArrayList<RequestMetrics> cs) {
        connections = new ArrayList<>();
        connections.addAll(cs);
    }

    /**
     * Sorts the shared list in place with a comparator chosen by mode and signed by sortOrder,
     * then records the mode. Every caller follows it with notifyDataSetChanged so the list view
     * redraws.
     */
    private void sortBy(final int mode) {
        Collections.sort(connections, new Comparator<RequestMetrics>() {
            @Override
            public int compare(RequestMetrics k1, RequestMetrics k2) {
                int ret = 0;
                switch (mode) {
                    // Covers mode 0 and any value not listed, so an unknown mode falls back to
                    // request-time order.
                    default: // Request time
                        ret = Long.compare(k1.requestTime, k2.requestTime) * sortOrder;
                        break;
                    case 1: // Response time
                        // Compares end instants: a request at 1000 with connect 50 and stream 30
                        // ends at 1080.
                        ret = Long.compare(k1.requestTime + k1.connectTime + k1.streamTime, k2.requestTime + k2.connectTime + k2.streamTime) * sortOrder;
                        break;
                    case 2: // Request size
                        // Uses the length of the URI string as the request size, so the shorter
                        // URI comes first when ascending.
                        ret = (k1.uri.toString().length() - k2.uri.toString().length()) * sortOrder;
                        break;
                    case 3: // Data size
                        // The sign of the difference in response bytes decides the order; 3456
                        // against 1200 gives a positive result, so the larger response sorts later
                        // when ascending.
                        ret = (int)(k1.responseSize - k2.responseSize) * sortOrder;
                        break;
                    case 4: // Response duration
                        // Duration is connect plus stream time, without the request start.
                        ret = Long.compare(k1.connectTime + k1.streamTime, k2.connectTime + k2.streamTime) * sortOrder;
                        break;
                    case 5: // Path
                        // A record without a URI or path returns -1 as the first argument and 1 as
                        // the second, whatever sortOrder is. Two such records compare equal.
                        if ((k1.uri == null || k1.uri.getPath() == null) && (k2.uri == null || k2.uri.getPath() == null)) {
                            ret = 0;
                        }
                        else if (k1.uri == null || k1.uri.getPath() == null) {
                            ret = -1;
                        }
                        else if (k2.uri == null || k2.uri.getPath() == null) {
                            ret = 1;
                        }
                        else {
                            // Paths of equal length are ordered by the URIs' own compareTo.
                            // Identical URIs fall back to request time, so repeated calls to one
                            // endpoint stay in time order.
                            if (k1.uri.getPath().length() == k2.uri.getPath().length()) {
                                if (k1.uri.equals(k2.uri)) {
                                    ret = Long.compare(k1.requestTime, k2.requestTime) * sortOrder;
                                }
                                else {
                                    ret = k1.uri.compareTo(k2.uri) * sortOrder;
                                }
                            }
                            else {
                                // Shorter paths come first when ascending: "/a" against "/abc"
                                // gives 2 - 4 = -2.
                                ret = (k1.uri.getPath().length() - k2.uri.getPath().length()) * sortOrder;
                            }
                        }
                        break;
                }
                return ret;
            }
        });
        // Stored only after sorting, so the Ascending toggle can re-sort with the same key.
        sortMode = mode;
    }

    /**
     * Builds a fresh popup anchored on v each time, with six sort keys and an Ascending check
     * item. Picking a key keeps the current direction, re-sorts, refreshes the list and retitles
     * the top bar.
     */
    public void ShowMoreOption(View v) {
        PopupMenu menu = new PopupMenu(this, v);
        Menu menus = menu.getMenu();

        menus.add("Request Time").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                sortBy(0);
                adapter.notifyDataSetChanged();
                updateTopBarTitle("Sort by Request Time");
                return true;
            }
        });

        menus.add("Response Time").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                sortBy(1);
                adapter.notifyDataSetChanged();
                updateTopBarTitle("Sort by Response Time");
                return true;
            }
        });

        menus.add("Request Size").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                sortBy(2);
                adapter.notifyDataSetChanged();
                updateTopBarTitle("Sort by Request Size");
                return true;
            }
        });

        menus.add("Response Size").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                sortBy(3);
                adapter.notifyDataSetChanged();
                updateTopBarTitle("Sort by Response Size");
                return true;
            }
        });

        menus.add("Response Duration").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                sortBy(4);
                adapter.notifyDataSetChanged();
                updateTopBarTitle("Sort by Response Duration");
                return true;
            }
        });

        menus.add("Path Name").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                sortBy(5);
                adapter.notifyDataSetChanged();
                updateTopBarTitle("Sort by Path Name");
                return true;
            }
        });

        // The check mark is taken from sortOrder when the menu is built. A tap flips the sign and
        // re-sorts with the saved sortMode, leaving the title unchanged, and the next menu shows
        // the new state.
        menus.add("Ascending").setCheckable(true).setChecked(sortOrder > 0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                sortOrder *= -1;
                sortBy(sortMode);
                adapter.notifyDataSetChanged();
                return true;
            }
        });

        menu.show();
    }

    /**
     * Shared by every row's web button, which carries its record as the view tag. If parsing the
     * URL fails, params stays null and the dialog shows only the path.
     */
    private final View.OnClickListener launchByWebListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final RequestMetrics connection = (RequestMetrics)v.getTag();
            if (connection != null && connection.uri != null) {
                Map<String, String> params = null;
                try {
                    params = HtmlUtils.parseParams(new URL(connection.uri.toString()));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(ConnectionHistoryActivity.this, AlertDialog.THEME_HOLO_DARK);
                // The path is shown in bold, followed by a small-text block with one line per
                // query parameter.
                String htmlMsg = "<br><b>" + connection.uri.getPath() + "</b><br><small>";
                if (params != null) {
                    // A TreeMap puts the parameter names in alphabetical order. Null and empty
                    // values get visible placeholders so they are not mistaken for missing keys.
                    Map<String, String> sortedParams = new TreeMap<String, String>(params);
                    for (Map.Entry<String, String> e: sortedParams.entrySet()) {
                        if (e.getValue() == null) {
                            htmlMsg += String.format("<br>%s = <font color=\"#00ff00\">&lt;null&gt;</font>", e.getKey());
                        }
                        else if (e.getValue().length() == 0) {
                            htmlMsg += String.format("<br>%s = <font color=\"#00ff00\">&lt;empty&gt;</font>", e.getKey());
                        }
                        else {
                            htmlMsg += String.format("<br>%s = <font color=\"#00ff00\">%s</font>", e.getKey(), e.getValue());
                        }
                    }
                }
                htmlMsg += "</small>";
                builder.setMessage(Html.fromHtml(htmlMsg));

                // Captured as a final local so the Copy button's listener can use it after this
                // method returns.
                final String url = connection.uri.toString();

                // A null listener means Ok only dismisses the dialog.
                builder.setPositiveButton("Ok", null);
                // Copy sits on the negative button and puts the full URI, including the query, on
                // the clipboard as plain text.
                builder.setNegativeButton("Copy", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText(null, url);
                        clipboard.setPrimaryClip(clip);
                        ToastUtils.showText("Copy Link to Clipboard: " + url);
                    }
                });
                builder.show();
            }
        }
    };

    /**
     * Tapping anywhere on a row that the left panel and web button do not handle opens the
     * record's URI through Intents.openUri, passing the two fixed labels shown.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
            final RequestMetrics connection = (RequestMetrics)adapterView.getItemAtPosition(position);
            Intents.openUri(ConnectionHistoryActivity.this, connection.uri, "BeautyCircle", "connection_history");
        }
    };

    /**
     * The top bar's right button opens the sort menu.
     */
    @Override
    public void onRightBtnClick(View v) {
        ShowMoreOption(v);
    }

    /**
     * The steps must run in this order: the list is sorted by request time before launchTime is
     * read, and the adapter is attached last. A null static list here means setConnections was not
     * called first.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bc_activity_connection_history);

        useDefaultTopBar = false;
        setupTopBar("Sort by Request Time");
        getTopBar().setup(0xE4000000,
                TopBarFragment.TopBarFlag.LEFT_BUTTON, TopBarFragment.TopBarFlag.RIGHT_BUTTON, 0);
        // sortOrder starts at 1, so this sorts ascending by request time and puts the earliest
        // request at index 0.
        sortBy(0);

        // Only the first opening with a non-empty list sets the baseline. For example, records at
        // 1500, 1000 and 1800 sort to 1000 first, so launchTime becomes 1000.
        if (launchTime == 0 && connections.size() > 0) {
            RequestMetrics first = connections.get(0);
            if (first != null) launchTime = first.requestTime; // For debugging, putting the most early record as launch timestamp.
        }

        final ListView listView = (ListView)findViewById(R.id.bc_log_browser_list_view);

        // Binds each record into a row, reusing recycled views. Every visibility and background is
        // set explicitly, so values left by a previously shown record do not carry over.
        adapter = new ArrayAdapter<RequestMetrics>(ConnectionHistoryActivity.this, R.layout.bc_view_item_connection, connections) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // Because a non-null root is passed, inflate attaches the item layout to the new
                // LinearLayout and returns that LinearLayout, so the row is the item wrapped in
                // it.
                if (view == null) {
                    LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.bc_view_item_connection, new LinearLayout(getContext()));
                }

                final RequestMetrics connection = getItem(position);
                if (connection != null) {
                    TextView connection_number = (TextView) view.findViewById(R.id.connection_number);
                    if (connection_number != null) {
                        // When ascending, rows count up from #1. When descending, they count down
                        // from the size, so with 10 records the top row shows #10 and a record
                        // keeps its ascending number. A trailing asterisk marks a retried record.
                        if (sortOrder > 0) {
                            connection_number.setText("#" + (position + 1) + (connection.retryCount != 0 ? "*" : ""));

                        }
                        else {
                            connection_number.setText("#" + (connections.size() - position) + (connection.retryCount != 0 ? "*" : ""));
                        }
                    }

                    View connection_item = view.findViewById(R.id.connection_item);
                    if (connection_item != null) {
                        // Tints the row by host prefix: hosts starting with "live-" get blue,
                        // hosts starting with "app" get yellow, and all others get white.
                        if (connection.uri.getHost().startsWith("live-")) {
                            connection_item.setBackgroundResource(R.drawable.bc_general_radius_lite_blue_background_no_border);
                        }
                        else if (connection.uri.getHost().startsWith("app")) {
                            connection_item.setBackgroundResource(R.drawable.bc_general_radius_lite_yellow_background_no_border);
                        }
                        else {
                            connection_item.setBackgroundResource(R.drawable.bc_general_radius_white_background_no_border);
                        }
                    }

                    TextView connection_path = (TextView) view.findViewById(R.id.connection_path);
                    if (connection_path != null) {
                        connection_path.setText(connection.uri.getPath());
                    }

                    TextView connection_uri = (TextView) view.findViewById(R.id.connection_uri);
                    if (connection_uri != null) {
                        connection_uri.setText(connection.uri.toString());
                    }

                    TextView connection_info = (TextView) view.findViewById(R.id.connection_info);
                    if (connection_info != null) {
                        if (connection.summary != null) {
                            // For example, retryCount 2, a 120-character URI and 3456 response
                            // bytes give "[2] <summary>, 120 -> 3456 Bytes, <source>". The source
                            // reads "n/a" when it is null. The whole line is hidden when summary
                            // is null.
                            final String info = (connection.retryCount != 0 ? "[" + connection.retryCount + "] " : "")
                                    + connection.summary
                                    + ", " + connection.uri.toString().length()
                                    + " -> " + connection.responseSize
                                    + " Bytes, " + (connection.responseSource != null ? connection.responseSource : "n/a");
                            connection_info.setVisibility(View.VISIBLE);
                            connection_info.setText(info);
                        } else {
                            connection_info.setVisibility(View.GONE);
                        }
                    }

                    TextView connection_date = (TextView) view.findViewById(R.id.connection_date);
                    if (connection_date != null) {
                        // A zero requestTime is treated as not recorded, and the date line is
                        // hidden.
                        if (connection.requestTime != 0) {
                            final Date date = new Date(connection.requestTime);
                            connection_date.setVisibility(View.VISIBLE);

                            String launchDelta = "";
                            // Deltas are only meaningful in ascending request-time order, where
                            // the row above is the previous request. For example, launchTime 1000,
                            // a previous row at 1500 and this row at 1800 give ", launch: +800 ms
                            // (+300 ms) ". On the first row both deltas are measured from
                            // launchTime.
                            if (sortOrder > 0 && sortMode == 0) {
                                long beforeTime = launchTime;
                                if (position > 0) {
                                    RequestMetrics beforeRecord = getItem(position - 1);
                                    if (beforeRecord != null) {
                                        beforeTime = beforeRecord.requestTime;
                                    }
                                }
                                launchDelta = String.format(Locale.US, ", launch: +%,d ms (+%,d ms) ",
                                        connection.requestTime - launchTime,
                                        connection.requestTime - beforeTime);
                            }
                            connection_date.setText(dateFormat.format(date) + launchDelta);
                        }
                        else {
                            connection_date.setVisibility(View.GONE);
                        }
                    }

                    TextView connection_time_stamp = (TextView) view.findViewById(R.id.connection_time_stamp);
                    if (connection_time_stamp != null) {
                        // Locale.US with %,d groups thousands with commas, so 12345 shows as
                        // "12,345".
                        connection_time_stamp.setText(String.format(Locale.US,
                                "connect (%,d ms) + stream (%,d ms) = resp.(%,d ms)",
                                connection.connectTime,
                                connection.streamTime,
                                connection.connectTime + connection.streamTime));
                    }

                    View cache_info = view.findViewById(R.id.cache_info);
                    if (cache_info != null) {
                        // The cache badge appears only for the two exact strings "CACHE 200" and
                        // "CONDITIONAL_CACHE 304", each with its own background. Any other source,
                        // or null, hides it.
                        if (connection.responseSource == null || (!connection.responseSource.equals("CACHE 200") && !connection.responseSource.equals("CONDITIONAL_CACHE 304"))) {
                            cache_info.setVisibility(View.GONE);
                        } else {
                            cache_info.setVisibility(View.VISIBLE);
                            if (connection.responseSource.equals("CACHE 200")) {
                                cache_info.setBackgroundResource(R.drawable.bc_general_radius_connect_cache_background);
                            }
                            else {
                                cache_info.setBackgroundResource(R.drawable.bc_general_radius_connect_post_background);
                            }
                        }
                    }

                    TextView connection_response = (TextView) view.findViewById(R.id.connection_response);
                    if (connection_response != null) {
                        // Precedence order: a non-zero errorCode wins and shows TO, BR, CC or the
                        // raw code. Next, no response code on an unfinished request shows WAIT.
                        // Otherwise the response code is shown, with -1 as BAD. Only 200 gets the
                        // success background.
                        connection_response.setVisibility(View.VISIBLE);
                        if (connection.errorCode != 0) {
                            if (connection.errorCode == NetTask.ErrorCode.TIMEOUT.getCode()) {
                                connection_response.setText("TO");
                            }
                            else if (connection.errorCode == NetTask.ErrorCode.BAD_REQUEST.getCode()) {
                                connection_response.setText("BR");
                            }
                            else if (connection.errorCode == NetTask.ErrorCode.CONNECT_CANCELLED.getCode()) {
                                connection_response.setText("CC");
                            }
                            else {
                                connection_response.setText(String.format("%d", connection.errorCode));
                            }
                            connection_response.setBackgroundResource(R.drawable.bc_general_radius_connect_fail_background);
                        }
                        else if (connection.responseCode == 0 && !connection.finished) {
                            connection_response.setText("WAIT");
                            connection_response.setBackgroundResource(R.drawable.bc_general_radius_connect_wait_background);
                        }
                        else {
                            if (connection.responseCode == -1) {
                                connection_response.setText("BAD");
                            }
                            else {
                                connection_response.setText(String.format(Locale.US, "%d", connection.responseCode));
                            }
                            if (connection.responseCode == 200) {
                                connection_response.setBackgroundResource(R.drawable.bc_general_radius_connect_success_background);
                            }
                            else {
                                connection_response.setBackgroundResource(R.drawable.bc_general_radius_connect_fail_background);
                            }
                        }
                    }

                    View connection_leftpanel = view.findViewById(R.id.connection_leftpanel);

                    if (connection_leftpanel != null) {
                        // The tag carries the record into the click handler, and the listener is
                        // re-set on each bind so a recycled row copies its current record's URI.
                        connection_leftpanel.setTag(connection);
                        connection_leftpanel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final RequestMetrics connection = (RequestMetrics)v.getTag();
                                ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText(null, connection.uri.toString());
                                clipboard.setPrimaryClip(clip);
                                ToastUtils.showText("Copy DeepLink to Clipboard: " + connection.uri);
                            }
                        });
                    }

                    TextView connection_duration = (TextView) view.findViewById(R.id.connection_duration);
                    if (connection_duration != null) {
                        // Reset first, because a recycled row may still carry the yellow highlight
                        // from a previously shown record.
                        connection_duration.setBackgroundColor(Color.TRANSPARENT);
                        // The column shows whatever the current sort uses. Mode 2 shows the URI
                        // length, highlighted above 500. Mode 3 shows response bytes, highlighted
                        // above 1000. Every other mode shows connect plus stream time, highlighted
                        // above 3000 ms, or BAD when connectTime is -1.
                        switch (sortMode)
                        {
                            case 2: // Request size
                                connection_duration.setText(String.format(Locale.US, " %,d Bytes ", connection.uri.toString().length()));
                                if(connection.uri.toString().length() > 500) connection_duration.setBackgroundColor(0xffffff00);
                                break;
                            case 3: // Data size
                                connection_duration.setText(String.format(Locale.US, " %,d Bytes ", connection.responseSize));
                                if(connection.responseSize > 1000) connection_duration.setBackgroundColor(0xffffff00);
                                break;
                            default:
                                if(connection.connectTime == -1) {
                                    connection_duration.setText("BAD");
                                    break;
                                }
                                long totalTime = connection.connectTime + connection.streamTime;
                                connection_duration.setText(String.format(Locale.US, " %,d ms ", totalTime));
                                if(totalTime > 3000) connection_duration.setBackgroundColor(0xffffff00);
                                break;
                        }
                    }

                    // The tag lets launchByWebListener recover this row's record.
                    View launch_by_web = view.findViewById(R.id.launch_by_web);
                    if (launch_by_web != null) {
                        launch_by_web.setTag(connection);
                        launch_by_web.setOnClickListener(launchByWebListener);
                    }
                }
                return view;
            }
        };

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        // Scrolls to the last row; with 10 rows that is index 9, the latest request under the
        // initial ascending request-time sort.
        listView.setSelection(listView.getCount() - 1);
    }
}
