/*
 * Shows the signed-in user's circles in a single-choice list whose last row always opens circle
 * creation. loadCircles fetches circles over the network, drops entries with certain group
 * attributes and, on a fresh load outside pick mode, restores the selection saved in preferences
 * or falls back to the first circle. Clicking a row goes through setCircleSelected, which keeps at
 * most one selected circle, saves its id and reports the change to the CircleListener. While
 * attached to a window, the view listens for new-circle notifications and reloads. Icons come from
 * a URL or from a generated letter badge.
 */
package com.torletro.beautycircle.view.widgetpool.common;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BeautyCirclePreferences;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.CircleBasic;
import com.torletro.beautycircle.model.network.NetworkCircle;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.RefreshManager;
import com.renvivel.model.Model;
import com.pf.common.android.DeveloperMode;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.LifecycleChecks;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;

import w.PfImageView;

public class CircleList extends ListView {

    /**
     * In pick mode rows are not check-marked, a refresh does not clear the saved selection, and
     * selections are neither restored nor saved to preferences.
     */
    private boolean pickMode;

    private BaseActivity activity;
    /**
     * Backing data for the adapter, in server order after filtering; row index i maps to
     * circles.get(i).
     */
    private ArrayList<CircleBasic> circles = new ArrayList<>();
    /**
     * Ordered by circle id alone, so two CircleBasic objects with the same id count as one entry;
     * setCircleSelected keeps it at zero or one element.
     */
    private TreeSet<CircleBasic> selectedCircles = new TreeSet<>(new Comparator() {
        @Override
        public int compare(Object o, Object o1) {
            return compareCircles((CircleBasic)o, (CircleBasic)o1);
        }

        public int compareCircles(CircleBasic lhs, CircleBasic rhs) {
            return lhs.id.compareTo(rhs.id);
        }
    });
    /**
     * Registered only between attach and detach, so a notification that arrives while the view is
     * off screen does not reload it.
     */
    private RefreshManager.RefreshListener refreshListener = new RefreshManager.RefreshListener() {

        @Override
        public void onRefresh(Bundle bundle) {
            // Someone else has created a new circle, and notified this instance to refresh
            Log.debug("OnNewCircle");
            if (pickMode) {
                loadCircles(true);
            } else {
                selectedCircles.clear();
                // Outside pick mode the cleared selection is saved first, as an empty id list, so
                // the reload that follows finds nothing to restore and falls back to the first
                // circle.
                CircleList.saveLastShareInCircleIds(new TreeSet<>(selectedCircles)).then(new PromisedTask.PromisedTaskCallback<Void>() {
                    @Override
                    protected void onDone(Void result) {
                        loadCircles(true);
                    }
                });
            }
            CircleList.this.scrollTo(0, 0);
        }
    };
    /**
     * Optional; every call site checks it for null, so the list works with no listener set.
     */
    private CircleListener eventListener = null;
    private CircleListAdapter adapter = new CircleListAdapter();

    /**
     * Callbacks from loading, the trailing create row and selection changes; onSelectionChanged
     * receives the live selectedCircles set, not a copy.
     */
    public static interface CircleListener {
        void onLoadStart();
        void onLoadEnd();
        void onLoadError(int errorCode);
        void onCreateCircleClicked();
        void onSelectionChanged(TreeSet<CircleBasic> selected);
    }

    public CircleList(Context context) {
        super(context);
        init();
    }

    public CircleList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Both constructors end here so the adapter is in place before any load and the list starts in
     * single-choice mode.
     */
    private void init() {
        setChoiceMode(CHOICE_MODE_SINGLE);
        setAdapter(adapter);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        RefreshManager.newCircleNotifier.register(refreshListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        RefreshManager.newCircleNotifier.unregister(refreshListener);
        super.onDetachedFromWindow();
    }

    /**
     * Call before loadCircles, because the load reads pickMode to decide whether to restore the
     * saved selection.
     */
    public void setPickMode(boolean enabled){
        pickMode = enabled;
        setChoiceMode(pickMode?CHOICE_MODE_NONE:CHOICE_MODE_SINGLE);
    }

    /**
     * With userInitialize true, the existing rows and selection are cleared before the request.
     * With false, new results are appended to whatever is already in circles.
     */
    public void loadCircles(boolean userInitialize) {
        try {
            // The busy indicator is shown only when the context is a BaseActivity; if the cast
            // fails, activity keeps its earlier value, which is null on the first call.
            activity = (BaseActivity) getContext();
        } catch (Exception e) {
            Log.e();
        }

        // Without a signed-in user, no request is made and only onLoadError is reported;
        // onLoadStart and onLoadEnd are not called by this method.
        Long userId = AccountManager.getUserId();
        if (userId == null) {
            if (eventListener != null) {
                eventListener.onLoadError(32769);
            }
            return;
        }

        // Notifying right away empties the visible list at once instead of leaving stale rows
        // while the request runs.
        if (userInitialize) {
            circles.clear();
            selectedCircles.clear();
            adapter.notifyObservers();
        }

        if (activity != null) {
            activity.showBusyIndicator();
        }
        NetworkCircle.listCircle(userId, userId).then(new PromisedTask.PromisedTaskCallback<NetworkCommon.ListResponse<CircleBasic>>() {

            @Override
            protected void onDone(NetworkCommon.ListResponse<CircleBasic> result) {
                // A null response or result list hides the busy indicator and returns without any
                // error callback.
                if (result == null || result.results == null) {
                    if (activity != null) {
                        activity.hideBusyIndicator();
                    }
                    return;
                }
                if (!result.results.isEmpty()) {
                    circles.addAll(result.results);

                    // The iterator walks the whole accumulated list, not just the new page, so
                    // rows kept from an earlier append are filtered again too.
                    Iterator<CircleBasic> iter = circles.iterator();
                    while (iter.hasNext()) {
                        CircleBasic circle = iter.next();

                        // Circles whose gAttr is exactly "R_ON" or "NONE" are removed, and any
                        // other value, null included, is kept; for example, attributes [null,
                        // "NONE", "X"] leave the first and third circles.
                        if(!("R_ON".equals(circle.gAttr)||"NONE".equals(circle.gAttr))){
                            continue;
                        }

                        iter.remove();
                    }
                    adapter.notifyObservers();
                }

                // Runs even when the server returned no circles; the callbacks below then find
                // nothing to select.
                if (userInitialize && !pickMode) {
                    loadLastShareInCircleIds().then(new PromisedTask.PromisedTaskCallback<ArrayList<Long>>() {
                        @Override
                        protected void onDone(ArrayList<Long> result) {
                            // Only the first circle in list order whose id is in the saved list is
                            // selected; for saved [7, 3] and circles with ids [3, 5, 7], circle 3
                            // wins.
                            if (!CollectionUtils.isEmpty(result)) {
                                for (CircleBasic circleBasic : CircleList.this.circles) {
                                    if (result.contains(circleBasic.id)) {
                                        CircleList.this.setCircleSelected(circleBasic);
                                        break;
                                    }
                                }
                            }
                            // The fallback also covers a saved id that no longer matches any
                            // loaded circle.
                            if (selectedCircles.isEmpty() && !CircleList.this.circles.isEmpty()) {
                                CircleList.this.setCircleSelected(CircleList.this.circles.get(0));
                            }
                        }
                    });
                }
                if (activity != null) {
                    activity.hideBusyIndicator();
                }
            }

            // A failed request leaves circles and selectedCircles as they were before the call,
            // which is empty after a userInitialize load.
            @Override
            protected void onError(int errorCode) {
                if (activity != null) {
                    activity.hideBusyIndicator();
                }
                if (eventListener != null) {
                    eventListener.onLoadError(errorCode);
                }
            }
        });
    }

    /**
     * Reads the ids in a PromisedTask; with no stored key the JSON string passed to the parser is
     * null.
     */
    public static PromisedTask<?, ?, ArrayList<Long>> loadLastShareInCircleIds() {
        return new PromisedTask<Void, Void, ArrayList<Long>>() {
            @Override
            protected ArrayList<Long> run(Void params) {
                String circleIdsJson = BeautyCirclePreferences.getInstance().getString("LastShareInCircleIds", null);
                return Model.listFromJsonString(Long.class, circleIdsJson);
            }
        }.start(null);
    }

    /**
     * The caller passes a copy of the set, so the background run does not iterate the live
     * selectedCircles while the UI thread changes it.
     */
    public static PromisedTask<?, ?, Void> saveLastShareInCircleIds(final TreeSet<CircleBasic> selectedCircles) {
        return new PromisedTask<TreeSet<CircleBasic>, Void, Void>() {
            @Override
            protected Void run(TreeSet<CircleBasic> params) {
                ArrayList<Long> ids = new ArrayList<>();
                // A null set stores an empty JSON array rather than removing the key.
                if (selectedCircles != null) {
                    for (CircleBasic circleBasic : selectedCircles) {
                        ids.add(circleBasic.id);
                    }
                }
                BeautyCirclePreferences.getInstance().putString("LastShareInCircleIds", Model.listToJsonArray(ids).toString());
                return null;
            }
        }.start(selectedCircles);
    }

    /**
     * Null input is ignored entirely, and no listener call is made.
     */
    private void setCircleSelected(CircleBasic circleBasic) {
        if (circleBasic != null) {
            // Row 0 is checked before the loop, so if the circle is not among the loaded rows, row
            // 0 stays checked while selectedCircles still holds the given circle.
            setItemChecked(0, true);
            for (int i = 0; i < circles.size(); i++) {
                if (circleBasic.id.equals(circles.get(i).id)) {
                    setItemChecked(i, true);
                    break;
                }
            }
            // Clearing before adding keeps the single-selection rule even when the new circle has
            // a different id from the old one.
            selectedCircles.clear();
            selectedCircles.add(circleBasic);
            if(!pickMode){
                saveLastShareInCircleIds(new TreeSet<>(selectedCircles));
            }
            if (eventListener != null) {
                eventListener.onSelectionChanged(selectedCircles);
            }
        }
    }

    /**
     * Badge background colors, picked by a letter's char code modulo the array length, so the
     * index is always in 0 to 7.
     */
    protected static final int[] avatarColors = {
            0xff7fc789,
            0xff93c2cc,
            0xffc4a8a4,
            0xffcfb4d5,
            0xffdec092,
            0xfff2a9bb,
            0xfffec576,
            0xffffa59b,
    };

    // Round badge showing the first letter of the text, colored by that letter
    private static Bitmap createIconBitmap(String text) {
        // A null or empty text draws a space; its code 32 gives 32 % 8 = 0, the first color.
        char firstChar = ' ';
        if (text != null && text.length() > 0) {
            firstChar = text.toUpperCase(Locale.US).charAt(0);
        }
        // For "bob" the uppercased first char is 'B', code 66, and 66 % 8 = 2 picks the third
        // color.
        int index = firstChar % avatarColors.length;

        // Drawn at a fixed 80x80 pixels, so circle center and radius are both 40; the text
        // baseline at y=53 sits below the center, and the 40px letter appears roughly centered
        // vertically.
        Bitmap bitmap = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(avatarColors[index]);
        canvas.drawCircle(40.0F, 40.0F, 40.0F, paint);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(40.0F);
        canvas.drawText(Character.toString(firstChar), 0, 1, 40.0F, 53.0F, paint);

        return bitmap;
    }

    /**
     * A null uri gives a letter badge, the literal string "null" gives a transparent resource, and
     * anything else loads through the image view with a badge as the failure fallback.
     */
    public static void loadImageUri(final w.PfImageView imageView, final Uri uri, final String fallbackText) {
        if (uri == null) {
            imageView.setImageLoadingListener(null);
            imageView.setImageBitmap(createIconBitmap(fallbackText));
        } else if (uri.toString().equals("null")) {
            imageView.setImageLoadingListener(null);
            imageView.setImageResource(R.color.transparent_background);
        } else {
            imageView.setImageURI(uri);
            // The listener is set after setImageURI; if the view signals failure before the
            // listener is attached, this fallback is not used.
            imageView.setImageLoadingListener(new w.PfImageView.BitmapLoadingListener() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    // Detaching first stops a later failure for this view from running this stale
                    // fallback again.
                    imageView.setImageLoadingListener(null);
                    if (DeveloperMode.isEnabled()) {
                        Log.e(uri);
                        imageView.setImageBitmap(createIconBitmap("!"));
                    } else {
                        imageView.setImageBitmap(createIconBitmap(fallbackText));
                    }
                    // Returning false in both callbacks leaves the loading library to finish its
                    // normal handling after this code runs.
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    return false;
                }

            });
        }
    }

    /**
     * Mutates the shared CircleBasic: it caches the generated badge in iconBmp and, after a failed
     * load, sets iconUrl to null so later binds skip the network.
     */
    public static void loadCircleIcon(final w.PfImageView imageView, final CircleBasic circle) {
        if (circle.iconUrl == null) {
            // The badge is built once per circle and reused on every later bind of that row.
            if (circle.iconBmp == null) {
                circle.iconBmp = createIconBitmap(circle.circleName);
            }
            imageView.setImageLoadingListener(null);
            imageView.setImageBitmap(circle.iconBmp);
        } else {
            // Posting delays the load until the view's message queue runs it, and the check inside
            // skips it when the view no longer belongs to a live Activity.
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    Context context = imageView.getContext();
                    if (!(context instanceof Activity) || !LifecycleChecks.forActivity((Activity)context).isAlive()) {
                        return;
                    }
                    imageView.setImageLoadingListener(new w.PfImageView.BitmapLoadingListener() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            imageView.setImageLoadingListener(null);
                            if (DeveloperMode.isEnabled()) {
                                Log.e(circle.iconUrl);
                                circle.iconBmp = createIconBitmap("!");
                            } else {
                                circle.iconBmp = createIconBitmap(circle.circleName);
                            }
                            // After this, loadCircleIcon takes the badge path for this circle on
                            // every later call.
                            circle.iconUrl = null;
                            imageView.setImageBitmap(circle.iconBmp);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    });
                    imageView.setImageURI(circle.iconUrl);
                }
            });
        }
    }

    public void setEventListener(CircleListener listener) {
        eventListener = listener;
    }

    /**
     * A hand-written ListAdapter with one view type; it reports data changes through
     * notifyObservers instead of a base adapter class.
     */
    protected class CircleListAdapter implements ListAdapter {

        /**
         * The set means a duplicate registration of the same observer is stored once, and the lock
         * guards against changes while notifyObservers iterates.
         */
        private HashSet<DataSetObserver> observers = new HashSet<>();

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            synchronized (observers) {
                observers.add(observer);
            }
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            synchronized (observers) {
                observers.remove(observer);
            }
        }

        public void notifyObservers() {
            synchronized (observers) {
                for (DataSetObserver o : observers) {
                    o.onChanged();
                }
            }
        }

        /**
         * The count is never below 1, so the trailing create row shows even when the user has no
         * circles.
         */
        @Override
        public int getCount() {
            // If user has no circle, it will return 1 for create circle
            return circles.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // The create row at index circles.size() has no item, so this returns null for it.
            return (position < circles.size()) ? circles.get(position) : null;
        }

        /**
         * The create row gets id -1, which keeps it distinct from every real circle id as long as
         * no circle id is -1.
         */
        @Override
        public long getItemId(int position) {
            // If item id cannot be identified, return -1
            return (position < circles.size()) ? circles.get(position).id : -1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        /**
         * Ids come from circle ids, so the list can keep checked states by id across data changes.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Recycled rows are reset each time: visibility, tag and click listener are all set on
         * every path, so no stale circle leaks into another row.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.bc_view_item_category_list, parent, false);
            }
            view.setVisibility(View.VISIBLE);
            // The row's selected state mirrors the ListView's check state, which setCircleSelected
            // sets through setItemChecked.
            view.setSelected(isItemChecked(position));

            w.PfImageView imageView = (w.PfImageView)view.findViewById(R.id.sharein_category_icon);
            TextView textView = (TextView)view.findViewById(R.id.sharein_category_text);

            // The last index is the create row; its click goes to the listener and never changes
            // the selection.
            if (position == circles.size()) {
                view.setTag(null);
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (eventListener != null) {
                            eventListener.onCreateCircleClicked();
                        }
                    }
                });
                imageView.setImageResource(R.drawable.bc_icon_tags_add);
                textView.setText(R.string.bc_me_create_circle);
            } else {
                // getItem returns null only past the end of circles, so this branch hides a row
                // the list asked for out of range.
                CircleBasic circle = (CircleBasic) getItem(position);
                if (circle == null) {
                    Log.e("No circle at position(", position, "), circle list size(", circles.size(), ")");
                    view.setVisibility(View.GONE);
                    view.setTag(null);
                    view.setOnClickListener(null);
                } else {
                    view.setTag(circle);
                    // The circle is read back from the tag at click time, so a recycled view
                    // selects the circle it currently shows.
                    view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setCircleSelected((CircleBasic) v.getTag());
                        }
                    });
                    loadCircleIcon(imageView, circle);
                    textView.setText(circle.circleName);
                }
            }

            return view;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        /**
         * Always false here, since getCount returns at least 1.
         */
        @Override
        public boolean isEmpty() {
            return this.getCount() == 0;
        }
    }

}
