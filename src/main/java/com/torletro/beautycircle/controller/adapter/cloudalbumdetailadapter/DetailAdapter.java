/*
 * Builds the rows of a detail list for one cloud album look: a product section for features whose
 * SKU the server returned, and a look section for features that carry makeup data in the metadata.
 * The constructor asks CloudApi for SKU info. buildRows then runs every feature object on the
 * computation scheduler and hands the joined rows to setItems on the main thread. Each ViewType
 * constant creates a holder whose bindRow reads a DetailFeature, and static helpers pull names,
 * image paths and links out of the SKU JSON strings. The productItems and lookItems lists are
 * filled during row building and read again while binding.
 */
package com.torletro.beautycircle.controller.adapter.cloudalbumdetailadapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.Cloud;
import com.torletro.beautycircle.model.CloudAlbumDetailMetadata;
import com.torletro.beautycircle.model.CloudAlbumDetailMetadata.Feature;
import com.torletro.beautycircle.model.network.ClientInfo;
import com.torletro.beautycircle.model.network.CloudApi;
import com.google.common.collect.ImmutableList;
import com.pf.common.PfCommon;
import com.pf.common.glide.transformation.AlphaTransformation;
import com.pf.common.utility.AssetUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.Lists2;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;


import w.MultiColorView;
import w.TwoColorGradientView;

/**
 * Rows are grouped into two sections, each led by a header row. setItems is reached only after the
 * SKU request and the background row build have both finished.
 */
public class DetailAdapter extends BaseDetailAdapter<DetailAdapter.ListRow, DetailAdapter.ItemViewHolder> {
    private static final String TAG = "DetailAdapter";

    /**
     * Filled once by buildRows off the main thread, with the header at index 0. isLastInSection
     * and isProductEmpty read it afterwards. A second buildRows call would append to it, because
     * nothing here clears it.
     */
    private final List<ListRow> productItems = new ArrayList<>();
    /**
     * Same lifecycle as productItems, but for the look section. Its last entry marks where the
     * list ends.
     */
    private final List<ListRow> lookItems = new ArrayList<>();

    /**
     * Handing the superclass every ViewType constant lets it create a holder for any row type.
     * Loading starts here, so the adapter is empty until the asynchronous work calls setItems.
     */
    public DetailAdapter(Activity activity, CloudAlbumDetailMetadata metadata) {
        super(activity, Arrays.asList(ViewType.values()));
        loadSkus(metadata);
    }

    /**
     * Turns the metadata and the fetched SKUs into the final row list. The work runs in a callable
     * on the computation scheduler, and the result is delivered on the main thread. The skuMap may
     * be empty when there were no SKU IDs or the request failed. In that case only look rows can
     * appear.
     */
    private void buildRows(final CloudAlbumDetailMetadata metadata, final Map<String, Cloud.Sku> skuMap) {
        // FaceArtFeature.hasFeature waits on fetchSystemData while this body runs, so the body has
        // to stay off the main thread.
        io.reactivex.Observable.fromCallable(new Callable<List<ListRow>>() {
            @Override
            public List<ListRow> call() {
                try {
                    // The order of this list sets the row order inside each section, from eye
                    // shadow first to hat last. Every feature shares the same metadata and skuMap
                    // instances.
                    List<BaseDetailFeature> features = ImmutableList.<BaseDetailFeature>of(
                            new EyeShadowFeature(metadata, skuMap),
                            new EyeLineFeature(metadata, skuMap),
                            new EyeLashFeature(metadata, skuMap),
                            new EyeBrowFeature(metadata, skuMap),
                            new EyeContactFeature(metadata, skuMap),
                            new LipstickFeature(metadata, skuMap),
                            new BlushFeature(metadata, skuMap),
                            new FoundationFeature(metadata, skuMap),
                            new FaceContourFeature(metadata, skuMap),
                            new WigFeature(metadata, skuMap),
                            new DoubleEyelidFeature(metadata, skuMap),
                            new FaceArtFeature(metadata, skuMap),
                            new EyewearFeature(metadata, skuMap),
                            new HairBandFeature(metadata, skuMap),
                            new HairDyeFeature(metadata, skuMap),
                            new NecklaceFeature(metadata, skuMap),
                            new EarringsFeature(metadata, skuMap),
                            new HatFeature(metadata, skuMap));
                    // Example: a lipstick with colors, patterns and a fetched SKU adds a PRODUCT
                    // row and a LIPSTICK look row. A hat with a fetched SKU adds only a PRODUCT
                    // row. A hat with patterns but no fetched SKU adds only an ACCESSORY look row.
                    for (DetailFeature feature : features) {
                        // getSkuId returns the metadata skuId only while hasFeature holds. A
                        // product row therefore needs both feature data and a SKU that came back
                        // from the server.
                        if (skuMap.containsKey(feature.getSkuId())) {
                            productItems.add(new ListRow(feature.getTitle(), feature, ViewType.PRODUCT));
                            // Accessory features are standalone, so once they get a product row
                            // they are kept out of the look section. Other features go on to the
                            // look check and can appear in both sections.
                            if (feature.isStandalone()) {
                                continue;
                            }
                        }

                        // hasFeature decides look rows by itself. A feature whose SKU was not
                        // returned still shows its makeup parameters.
                        if (feature.hasFeature()) {
                            // The feature chooses its own view type here, unlike product rows,
                            // which are always PRODUCT.
                            lookItems.add(new ListRow(feature.getTitle(), feature,
                                    feature.getViewType()));
                        }
                    }

                    // Headers are added after the loop and only to non-empty lists, so an empty
                    // section has no header at all. Inserting at index 0 keeps the header above
                    // its rows.
                    if (!productItems.isEmpty()) {
                        String header = PfCommon.getContext().getString(R.string.details_product);
                        productItems.add(0, new ListRow(header, null, ViewType.SECTION_PRODUCT));
                    }

                    if (!lookItems.isEmpty()) {
                        String header = PfCommon.getContext().getString(R.string.details_look);
                        lookItems.add(0, new ListRow(header, null, ViewType.SECTION_DETAIL));
                    }
                    // Product rows come before look rows. The joined list holds the same ListRow
                    // objects as the two fields, which isLastInSection relies on when it compares
                    // by identity.
                    return Lists2.concat(productItems, lookItems);
                } catch (Throwable e) {
                    // On any failure the list shows no rows. productItems and lookItems still keep
                    // whatever was added before the throw.
                    Log.d(TAG, "doAfterDone", e);
                }
                return Collections.emptyList();
            }
        })
                .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<List<ListRow>>() {
                    @Override
                    public void accept(List<ListRow> rows) {
                        // Runs on the main thread because of observeOn, so setItems touches the
                        // adapter on the UI thread.
                        setItems(rows);
                    }
                }, io.reactivex.internal.functions.Functions.ERROR_CONSUMER);
    }

    /**
     * Collects the SKUs named in the metadata into a map keyed by skuGUID, then builds rows. Every
     * path ends in exactly one buildRows call, whether there are no IDs, the request succeeds or
     * it fails.
     */
    private void loadSkus(final CloudAlbumDetailMetadata metadata) {
        final Map<String, Cloud.Sku> skuMap = new HashMap<>();
        List<String> skuIds = metadata.getSkuIds();
        // With no SKU IDs there is nothing to request, so rows are built at once from an empty map
        // and only look rows result.
        if (CollectionUtils.isEmpty(skuIds)) {
            buildRows(metadata, skuMap);
        } else {
            // The same skuMap instance is captured by the callback and filled there before
            // buildRows reads it.
            CloudApi.getSkuInfo(skuIds)
                    .then(new PromisedTask.PromisedTaskCallback() {
                        @Override
                        protected void onDone(Object result) {
                            // onDone treats the result as a GetSkuResponse; a null or empty skus
                            // list simply leaves the map empty.
                            Cloud.GetSkuResponse response = (Cloud.GetSkuResponse) result;
                            if (!CollectionUtils.isEmpty(response.skus)) {
                                for (Cloud.Sku sku : response.skus) {
                                    // If the response repeats a skuGUID, the later SKU replaces
                                    // the earlier one.
                                    skuMap.put(sku.skuGUID, sku);
                                }
                            }
                            buildRows(metadata, skuMap);
                        }

                        @Override
                        protected void onError(int errorCode) {
                            // A failed request still builds rows with the empty map. The look
                            // section appears, but no product rows.
                            buildRows(metadata, skuMap);
                        }
                    });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The ordinal doubles as the view type, and it equals the constant's index in the list
        // given to the superclass constructor. Adding or reordering constants changes both
        // together.
        return getItem(position).viewType.ordinal();
    }

    @Override
    public void onBindItem(ItemViewHolder holder, int position) {
        super.onBindItem(holder, position);

        // Every row starts disabled. Only ProductHolder.bindRow enables its item again, when a
        // purchase or more-info button is visible.
        holder.itemView.setEnabled(false);
        // Dispatches to the holder subclass that the row's ViewType created. The base
        // ItemViewHolder.bindRow does nothing.
        holder.bindRow(getItem(position));

        // Hides the divider below the last row of each section. SectionHolder inherits the no-op
        // setDividerVisible, so header rows ignore this call.
        holder.setDividerVisible(!isLastInSection(position));
    }

    /**
     * Compares by reference against the last entry of each section list. This works because
     * setItems received those same ListRow objects. Example: with one header and two product rows,
     * the row at index 2 returns true.
     */
    private boolean isLastInSection(final int position) {
        final ListRow row = getItem(position);
        if (!productItems.isEmpty() && row == productItems.get(productItems.size() - 1)) {
            return true;
        } else if (!lookItems.isEmpty() && row == lookItems.get(lookItems.size() - 1)) {
            return true;
        }
        return false;
    }

    /**
     * Glide loads the URI as a bitmap with the ARGB_8888 decode preference, using the application
     * context from PfCommon rather than the holder's context.
     */
    private static void loadImage(Uri uri, ImageView imageView) {
        Glide.with(PfCommon.getContext())
                .asBitmap()
                .load(uri)
                .apply(new com.bumptech.glide.request.RequestOptions().format(DecodeFormat.PREFER_ARGB_8888))
                .into(imageView);
    }

    /**
     * Applies the feature's transformation when it has one; otherwise it falls back to a plain
     * loadImage. FaceContourFeature and EyeShadowFeature return an alpha 0.7 transform, features
     * with usesImageTransform return 0.75, and the rest return null.
     */
    private static void loadImageWithTransform(Uri uri, ImageView imageView, DetailFeature feature)   {
        if(feature.getImageTransform() != null) {
            Glide.with(PfCommon.getContext())
                    .asBitmap()
                    .load(uri)
                    .apply(new com.bumptech.glide.request.RequestOptions()
                            .transform(feature.getImageTransform())
                            .format(DecodeFormat.PREFER_ARGB_8888))
                    .into(imageView);
        } else {
            loadImage(uri, imageView);
        }
    }

    /**
     * Parses sku.info and walks room.skus[i].sku[j] to find the object whose attr_guid equals the
     * SKU's own skuGUID. Returns null when the info is empty, a level is missing, nothing matches
     * or parsing throws.
     */
    private static JSONObject findRoomJson(Cloud.Sku sku) {
        if (!TextUtils.isEmpty(sku.info)) {
            try {
                JSONObject skuJson = new JSONObject(sku.info);
                JSONObject roomJson = skuJson.optJSONObject("room");
                if (roomJson != null) {
                    JSONArray skus = roomJson.optJSONArray("skus");
                    if (skus != null) {
                        for (int i = 0; i < skus.length(); i++) {
                            // An entry that is not an object, or that has no "sku" array, yields a
                            // null skuArray.
                            final JSONArray skuArray;
                            if (skus.optJSONObject(i) != null) {
                                skuArray = skus.optJSONObject(i).optJSONArray("sku");
                            } else {
                                skuArray = null;
                            }
                            if (skuArray == null) {
                                // This break leaves the outer loop, so no later room.skus entry is
                                // searched after the first entry without a "sku" array.
                                break;
                            }

                            for (int j = 0; j < skuArray.length(); j ++) {
                                final JSONObject skuObj = skuArray.optJSONObject(j);
                                if (skuObj != null) {
                                    final String attrGuid = skuObj.optString("attr_guid");
                                    // The first matching object wins. Its image and button arrays
                                    // are what findBrandImage, findItemThumbnailUri and
                                    // getButtonAction read.
                                    if (sku.skuGUID.equals(attrGuid)) {
                                        return skuObj;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                Log.d(TAG, "findRoomJson", e);
            }
        }
        return null;
    }

    private static Uri findBrandImageUri(Cloud.Sku sku, String skuItemId) {
        try {
            // Look for the brand image in each skuItem until we find it.
            if (CollectionUtils.isEmpty(sku.items)) {
                return Uri.EMPTY;
            }
            for (Cloud.SkuItem skuItem : sku.items) {
                // Null items and items without info are skipped, so one incomplete item does not
                // end the search.
                if (skuItem == null || TextUtils.isEmpty(skuItem.info)) {
                    continue;
                }

                final JSONObject skuJson = new JSONObject(skuItem.info);
                final JSONObject itemContent = skuJson.optJSONObject("itemContent");
                if (itemContent == null) {
                    continue;
                }

                final JSONArray patterns = itemContent.optJSONArray("pattern");
                if (patterns == null) {
                    continue;
                }

                for (int i = 0; i < patterns.length(); i ++) {
                    final JSONObject pattern = patterns.optJSONObject(i);
                    if (pattern == null) {
                        continue;
                    }

                    final String attrGuid = pattern.optString("attr_guid");
                    // optString yields an empty string for a missing key, so a pattern without
                    // attr_guid never matches a real item ID.
                    if (!attrGuid.equals(skuItemId)) {
                        continue;
                    }

                    final String path = pattern.optString("attr_thumbnail");
                    // The first match returns even when attr_thumbnail is absent, so later items
                    // are not tried.
                    return toDomainUri(path);
                }
            }
        } catch (Throwable e) {
            Log.d(TAG, "getBrandImageUri", e);
        }
        return Uri.EMPTY;
    }

    /**
     * Finds the pattern whose attr_guid equals skuItemId and reads its localized name. The lookup
     * goes into name[0], under the key for the current LocaleEnum, falling back to the def key.
     * Any miss or exception yields an empty string.
     */
    private static String findPatternName(Cloud.Sku sku, String skuItemId) {
        try {
            // Look for each skuItem pattern name.
            if (CollectionUtils.isEmpty(sku.items)) {
                return "";
            }
            for (Cloud.SkuItem skuItem : sku.items) {
                if (skuItem == null || TextUtils.isEmpty(skuItem.info)) {
                    continue;
                }

                final JSONObject skuJson = new JSONObject(skuItem.info);
                final JSONObject itemContent = skuJson.optJSONObject("itemContent");
                if (itemContent == null) {
                    continue;
                }

                final JSONArray patterns = itemContent.optJSONArray("pattern");
                if (patterns == null) {
                    continue;
                }

                for (int i = 0; i < patterns.length(); i ++) {
                    final JSONObject pattern = patterns.optJSONObject(i);
                    if (pattern == null) {
                        continue;
                    }

                    final String attrGuid = pattern.optString("attr_guid");
                    if (!attrGuid.equals(skuItemId)) {
                        continue;
                    }

                    final JSONArray name = pattern.optJSONArray("name");
                    if (name == null || name.length() == 0) {
                        // A matching pattern with no name array ends the search with an empty
                        // name; later items are not tried.
                        return "";
                    }

                    final JSONObject nameObj = name.optJSONObject(0);
                    // Example: on a device whose LocaleEnum is jpn, this reads name[0].jpn. If
                    // that key is absent, it reads name[0].def instead.
                    JSONArray locNames = nameObj.optJSONArray(LocaleEnum.fromCurrentLocale().name());
                    if (locNames == null) {
                        locNames = nameObj.optJSONArray(LocaleEnum.def.name());
                    }
                    if (locNames.length() == 0) {
                        return "";
                    }
                    final JSONObject locName = locNames.optJSONObject(0);
                    // An empty object as the first localized entry counts as no name.
                    if (locName != null && locName.length() == 0) {
                        return "";
                    }

                    // Returns the first localized entry as text. A string element comes back as
                    // is; other values come back in their JSON form.
                    return locNames.optString(0);
                }
            }
        } catch (Throwable e) {
            Log.d(TAG, "findPatternName", e);
        }
        return "";
    }

    /**
     * Like findPatternName, but reads itemContent.text entries, matched on attr_item_guid rather
     * than attr_guid, and returns attr_value. BaseDetailFeature.getNameText tries this first and
     * falls back to findColorNumber when the result is empty.
     */
    private static String findSkuItemName(Cloud.Sku sku, String skuItemId) {
        try {
            // Look for each skuItem text name.
            if (CollectionUtils.isEmpty(sku.items)) {
                return "";
            }
            for (Cloud.SkuItem skuItem : sku.items) {
                if (skuItem == null || TextUtils.isEmpty(skuItem.info)) {
                    continue;
                }

                final JSONObject skuJson = new JSONObject(skuItem.info);
                final JSONObject itemContent = skuJson.optJSONObject("itemContent");
                if (itemContent == null) {
                    continue;
                }

                final JSONArray texts = itemContent.optJSONArray("text");
                if (texts == null) {
                    continue;
                }

                for (int i = 0; i < texts.length(); i ++) {
                    final JSONObject text = texts.optJSONObject(i);
                    if (text == null) {
                        continue;
                    }

                    // The text entries use the key attr_item_guid, while the pattern and palette
                    // entries use attr_guid.
                    final String attrGuid = text.optString("attr_item_guid");
                    if (!attrGuid.equals(skuItemId)) {
                        continue;
                    }

                    return text.optString("attr_value");
                }
            }
        } catch (Throwable e) {
            Log.d(TAG, "findSkuItemName", e);
        }
        return "";
    }

    /**
     * Reads itemContent.palette entries matched on attr_guid and returns attr_color_number. It is
     * used as the shade text when the item has no text name.
     */
    private static String findColorNumber(Cloud.Sku sku, String skuItemId) {
        try {
            // Look for each skuItem color number.
            if (CollectionUtils.isEmpty(sku.items)) {
                return "";
            }
            for (Cloud.SkuItem skuItem : sku.items) {
                if (skuItem == null || TextUtils.isEmpty(skuItem.info)) {
                    continue;
                }

                final JSONObject skuJson = new JSONObject(skuItem.info);
                final JSONObject itemContent = skuJson.optJSONObject("itemContent");
                if (itemContent == null) {
                    continue;
                }

                final JSONArray palette = itemContent.optJSONArray("palette");
                if (palette == null) {
                    continue;
                }

                for (int i = 0; i < palette.length(); i ++) {
                    final JSONObject color = palette.optJSONObject(i);
                    if (color == null) {
                        continue;
                    }

                    final String attrGuid = color.optString("attr_guid");
                    if (!attrGuid.equals(skuItemId)) {
                        continue;
                    }

                    return color.optString("attr_color_number");
                }
            }
        } catch (Throwable e) {
            Log.d(TAG, "findColorNumber", e);
        }
        return "";
    }

    /**
     * Resolves a SKU-level brand image from the room object that findRoomJson matched. An image
     * named sku_thumbnail is preferred over one named menu_popup_n. Uri.EMPTY covers missing info,
     * no room object, no images array and failures.
     */
    private static Uri findBrandImage(Cloud.Sku sku) {
        if (TextUtils.isEmpty(sku.info)) {
            return Uri.EMPTY;
        }
        try {
            final JSONObject roomJson;
            roomJson = findRoomJson(sku);
            if (roomJson == null) {
                return Uri.EMPTY;
            }
            final JSONArray images = roomJson.optJSONArray("image");
            if (images != null) {
                for (int i = 0; i < images.length(); i ++) {
                    final JSONObject imageJson = images.optJSONObject(i);
                    final String name = imageJson.optString("attr_name");
                    // First pass: sku_thumbnail, compared without case. Example: images
                    // [menu_popup_n, SKU_THUMBNAIL] returns the second entry's path, because this
                    // pass runs over the whole array before the fallback pass.
                    if ("sku_thumbnail".equalsIgnoreCase(name)) {
                        String path = imageJson.optString("attr_path");
                        return toDomainUri(path);
                    }
                }
                // Fallback pass, reached only when no sku_thumbnail entry exists.
                for (int i = 0; i < images.length(); i ++) {
                    final JSONObject imageJson = images.optJSONObject(i);
                    final String name = imageJson.optString("attr_name");
                    if ("menu_popup_n".equalsIgnoreCase(name)) {
                        final String path = imageJson.optString("attr_path");
                        return toDomainUri(path);
                    }
                }
            }
        } catch (Throwable e) {
            Log.d(TAG, "findBrandImage", e);
        }
        return Uri.EMPTY;
    }

    /**
     * Finds the room image named item_thumbnail whose attr_item_guid equals skuItemId, ignoring
     * case in both comparisons. EyeShadowFeature and FaceContourFeature use this for their product
     * image.
     */
    private static Uri findItemThumbnailUri(Cloud.Sku sku, String skuItemId) {
        if (TextUtils.isEmpty(sku.info)) {
            return Uri.EMPTY;
        }
        try {
            final JSONObject roomJson;
            roomJson = findRoomJson(sku);
            if (roomJson == null) {
                return Uri.EMPTY;
            }
            final JSONArray images = roomJson.optJSONArray("image");
            if (images != null) {
                for (int i = 0; i < images.length(); i ++) {
                    final JSONObject imageJson = images.optJSONObject(i);
                    final String name = imageJson.optString("attr_name");
                    final String itemGuid = imageJson.optString("attr_item_guid");
                    if ("item_thumbnail".equalsIgnoreCase(name) && skuItemId.equalsIgnoreCase(itemGuid)) {
                        final String path = imageJson.optString("attr_path");
                        return toDomainUri(path);
                    }
                }
            }
        } catch (Throwable e) {
            Log.d(TAG, "findBrandImage", e);
        }
        return Uri.EMPTY;
    }

    /**
     * Returns the attr_action of the room button named room_promo_icon, or an empty string when
     * there is no room object, no button array or no such button. A null SKU throws inside
     * findRoomJson and is caught here, giving an empty string.
     */
    private static String getButtonAction(Cloud.Sku sku) {
        try {
            final JSONObject roomJson = findRoomJson(sku);
            if (roomJson == null) {
                return "";
            }

            final JSONArray buttons = roomJson.optJSONArray("button");
            if (buttons == null) {
                return "";
            }

            for (int i = 0; i < buttons.length(); i ++) {
                final JSONObject button = buttons.optJSONObject(i);
                if (button == null) {
                    continue;
                }

                final String name = button.optString("attr_name");
                if ("room_promo_icon".equalsIgnoreCase(name)) {
                    return button.optString("attr_action");
                }
            }
        } catch (Throwable e) {
            Log.d(TAG, "getButtonAction", e);
        }
        return "";
    }

    /**
     * Returns the trimmed shoppingURL of the SKU item whose itemGUID equals skuItemGuid, but only
     * when the room button action is empty or "shopping". Any exception, including a null SKU or
     * item list, gives an empty string.
     */
    public static String getPurchaseLink(final Cloud.Sku sku, final String skuItemGuid) {
        try {
            String action = getButtonAction(sku);
            for (Cloud.SkuItem item : sku.items) {
                if (item.itemGUID != null && item.itemGUID.equals(skuItemGuid)) {
                    // Example: action "moreInfo" skips every matching item, so the result is empty
                    // even when the item has a shopping URL.
                    if (!TextUtils.isEmpty(action) && !"shopping".equalsIgnoreCase(action)) {
                        continue;
                    }

                    // A matching item with an empty shoppingURL does not end the loop, so a later
                    // item with the same GUID can still supply a link.
                    if (!TextUtils.isEmpty(item.shoppingURL)) {
                        return item.shoppingURL.trim();
                    }
                }
            }
        } catch (Throwable e) {
            Log.d(TAG, "getPurchaseLink", e);
        }
        return "";
    }

    /**
     * Picks a secondary link for the matching SKU item. moreInfoURL is allowed when the action is
     * empty or "moreInfo", and freeSampleURL when it is empty or "freeSample".
     */
    public static String getMoreInfoLink(final Cloud.Sku sku, final String skuItemGuid) {
        try {
            String action = getButtonAction(sku);
            for (Cloud.SkuItem item : sku.items) {
                if (item.itemGUID != null && item.itemGUID.equals(skuItemGuid)) {
                    // With an empty action both URLs qualify, and the more-info URL wins when
                    // present. Example: an empty action and an empty moreInfoURL fall through to
                    // freeSampleURL.
                    if (TextUtils.isEmpty(action) || "moreInfo".equalsIgnoreCase(action)) {
                        if (!TextUtils.isEmpty(item.moreInfoURL)) {
                            return item.moreInfoURL.trim();
                        }
                    }

                    if (TextUtils.isEmpty(action) || "freeSample".equalsIgnoreCase(action)) {
                        if (!TextUtils.isEmpty(item.freeSampleURL)) {
                            return item.freeSampleURL.trim();
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Log.d(TAG, "getMoreInfoLink", e);
        }
        return "";
    }

    /**
     * Requests system data for the pattern GUIDs and maps each result payload to a PatternItem
     * holding the pattern's thumbnail URI and its attr_hidden_in_room flag. Results keep the
     * response order, so index 0 belongs to the first returned payload.
     */
    private static PromisedTask<?, ?, List<PatternItem>> fetchSystemData(final List<String> patternGuids) {
        return CloudApi.getIdSystemData(patternGuids.toArray(new String[patternGuids.size()]))
                .then(new PromisedTask<Cloud.GetIDSystemDataResponse, Object, List<PatternItem>>() {
                    @Override
                    protected List<PatternItem> run(Cloud.GetIDSystemDataResponse response) {
                        // An empty or missing result list gives an empty list, which callers treat
                        // as "show nothing".
                        if (CollectionUtils.isEmpty(response.result)) {
                            return Collections.emptyList();
                        }
                        try {
                            final List<PatternItem> result = new ArrayList<>();
                            for (Cloud.SystemDataResult data : response.result) {
                                // Null entries are dropped, which shifts the positions of later
                                // items in the returned list.
                                if(data == null)   {
                                    continue;
                                }
                                // A missing payload is parsed as an empty string. The JSONObject
                                // constructor rejects that, and the catch below returns an empty
                                // list.
                                final String json = !TextUtils.isEmpty(data.payload) ? data.payload : "";
                                final JSONObject root = new JSONObject(json);
                                // A payload without a pattern object throws here. The catch then
                                // discards the items already built, so one bad payload empties the
                                // whole batch.
                                final String path = root.optJSONObject("pattern").optString("attr_thumbnail");

                                final Uri thumbnailUri = toDomainUri(path);
                                final String hiddenInRoom = root.optJSONObject("pattern").optString("attr_hidden_in_room");

                                result.add(new PatternItem.PatternItemBuilder().thumbnailUri(thumbnailUri).hiddenInRoom(hiddenInRoom).build());
                            }
                            return result;
                        } catch (Throwable e) {
                            Log.d(TAG, "getIDSystemData", e);
                        }
                        return Collections.emptyList();
                    }
                });
    }

    /**
     * Substitutes ClientInfo.domain for every ${DOMAIN} placeholder before parsing. A null path
     * throws, is caught and gives Uri.EMPTY.
     */
    private static Uri toDomainUri(String path) {
        try {
            return Uri.parse(path.replace("${DOMAIN}", ClientInfo.domain));
        } catch (Throwable e) {
            Log.d(TAG, "getHeDomainUri", e);
        }
        return Uri.EMPTY;
    }

    /**
     * True when no SKU produced a product row, and also before buildRows has run, because the list
     * starts empty.
     */
    public boolean isProductEmpty()   {
        return productItems.isEmpty();
    }

    public boolean isLookEmpty()  {
        return lookItems.isEmpty();
    }

    /**
     * Aliases of the two emptiness checks under section names.
     */
    public boolean isProductSectionEmpty() { return isProductEmpty(); }
    public boolean isDetailSectionEmpty() { return isLookEmpty(); }

    /**
     * One list entry. Header rows carry only a title and a null feature; feature rows carry the
     * feature that binding reads. The private constructor means rows are only created by
     * buildRows.
     */
    public static class ListRow implements BaseDetailAdapter.RowItem {

        /**
         * Header text or the feature's upper-cased title, shown by the holder.
         */
        private final String title;
        public final DetailFeature feature;
        public final ViewType viewType;

        private ListRow(String title, DetailFeature feature, ViewType viewType) {
            this.title = title;
            this.feature = feature;
            this.viewType = viewType;
        }

    }

    /**
     * Each constant is also a holder factory, and its ordinal is the adapter view type. Several
     * constants share a layout. HAIR_DYE builds the same ProductHolder and layout as PRODUCT, so
     * hair dye look rows look like product rows.
     */
    public enum ViewType implements MultiTypeAdapter.ViewHolderFactory<ItemViewHolder> {
        SECTION_PRODUCT {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ItemViewHolder.SectionHolder(inflater
                        .inflate(R.layout.view_item_detail_section, parent, false));
            }
        },
        /**
         * Same holder and layout as SECTION_PRODUCT. A separate constant keeps the two headers
         * distinguishable by view type.
         */
        SECTION_DETAIL {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ItemViewHolder.SectionHolder(inflater
                        .inflate(R.layout.view_item_detail_section, parent, false));
            }
        },
        PRODUCT {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ItemViewHolder.ProductHolder(inflater
                        .inflate(R.layout.view_item_detail_product, parent, false));
            }
        },
        GENERAL_FEATURE {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ItemViewHolder.ParameterHolder(inflater
                        .inflate(R.layout.view_item_detail_parameter, parent, false));
            }
        },
        EYE_SHADOW {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ItemViewHolder.EyeShadowHolder(inflater
                        .inflate(R.layout.view_item_detail_parameter_eyeshadow, parent, false));
            }
        },
        EYE_BROW {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ItemViewHolder.EyeBrowHolder(inflater
                        .inflate(R.layout.view_item_detail_parameter_shape, parent, false));
            }
        },
        EYE_CONTACT {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ItemViewHolder.EyeContactHolder(inflater
                        .inflate(R.layout.view_item_detail_parameter_shape, parent, false));
            }
        },
        EYE_LINES {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ItemViewHolder.EyeLinesHolder(inflater
                        .inflate(R.layout.view_item_detail_parameter, parent, false));
            }
        },
        EYE_LASHES {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ItemViewHolder.EyeLashesHolder(inflater
                        .inflate(R.layout.view_item_detail_parameter, parent, false));
            }
        },
        FOUNDATION {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ItemViewHolder.FoundationHolder(inflater
                        .inflate(R.layout.view_item_detail_parameter, parent, false));
            }
        },
        WIG {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ItemViewHolder.WigHolder(inflater
                        .inflate(R.layout.view_item_detail_parameter_wig, parent, false));
            }
        },
        FACE_ART {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ItemViewHolder.FaceArtHolder(inflater
                        .inflate(R.layout.view_item_detail_parameter_face_art, parent, false));
            }
        },
        FACE_CONTOUR_PATTERN {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ItemViewHolder.FaceContourHolder(inflater
                        .inflate(R.layout.view_item_detail_parameter_face_contour, parent, false));
            }
        },
        HAIR_DYE {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ItemViewHolder.ProductHolder(inflater
                        .inflate(R.layout.view_item_detail_product, parent, false));
            }
        },
        ACCESSORY {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ItemViewHolder.AccessoryHolder(inflater
                        .inflate(R.layout.view_item_detail_parameter_accessory, parent, false));
            }
        },
        BLUSH {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ItemViewHolder.BlushHolder(inflater
                        .inflate(R.layout.view_item_detail_parameter, parent, false));
            }
        },
        DOUBLE_EYELID {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ItemViewHolder.DoubleEyelidHolder(inflater
                        .inflate(R.layout.view_item_detail_parameter, parent, false));
            }
        },
        LIPSTICK {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ItemViewHolder.LipstickHolder(inflater
                        .inflate(R.layout.view_item_detail_parameter, parent, false));
            }
        }
    }

    /**
     * Base holder. bindRow and setDividerVisible do nothing here, so subclasses that do not
     * override them ignore the row or the divider.
     */
    public static class ItemViewHolder extends MultiTypeAdapter.BaseViewHolder {

        public ItemViewHolder(View itemView) {
            super(itemView);
        }

        void bindRow(ListRow row) {
        }

        void setDividerVisible(boolean visible) {
        }

        /**
         * Header holder; it only shows the row title.
         */
        static class SectionHolder extends ItemViewHolder {
            final TextView sectionTitle;

            public SectionHolder(View itemView) {
                super(itemView);
                sectionTitle = (TextView) itemView.findViewById(R.id.details_section_title);
            }

            @Override
            void bindRow(ListRow row) {
                sectionTitle.setText(row.title);
            }
        }

        /**
         * Generic parameter row showing the title, color swatches, the first color's intensity and
         * the first pattern thumbnail. Subclasses override bindRow, loadPatternImage or
         * formatIntensity for particular features.
         */
        static class ParameterHolder extends FeatureTitleHolder {
            final TextView intensityText;
            final ImageView patternImage;
            final MultiColorView colorView;
            final TwoColorGradientView gradientView;
            /**
             * Set by setColors and read by getColorInt, so getColorInt is only valid after
             * setColors.
             */
            List<CloudAlbumDetailMetadata.Color> colors;

            public ParameterHolder(View itemView) {
                super(itemView);
                intensityText = (TextView) findViewById(R.id.details_intensity);
                patternImage = (ImageView) findViewById(R.id.details_pattern_image);
                colorView = (MultiColorView) findViewById(R.id.details_colors);
                gradientView = (TwoColorGradientView) findViewById(R.id.details_gradient_colors);
            }

            @Override
            void bindRow(ListRow row) {
                featureNameText.setText(row.title);
                setColors(row.feature.getColors());
                intensityText.setText(formatIntensity(row.feature));
                // The pattern request is skipped when there are no GUIDs. FoundationFeature always
                // returns an empty list, so FoundationHolder sets its image from an asset instead.
                if (!CollectionUtils.isEmpty(row.feature.getPatternGuids())) {
                    loadPatternImage(row.feature);
                }
            }

            /**
             * Fetches system data for all pattern GUIDs but shows only the first returned item in
             * patternImage. A hidden or missing first item leaves the view unchanged.
             */
            void loadPatternImage(DetailFeature feature) {
                fetchSystemData(feature.getPatternGuids())
                        .then(new PromisedTask.PromisedTaskCallback() {
                            @Override
                            protected void onDone(Object result) {
                                final List<PatternItem> items = (List<PatternItem>) result;
                                // Patterns flagged "1" are hidden in room.
                                if (!CollectionUtils.isEmpty(items) &&
                                        !"1".equalsIgnoreCase(items.get(0).getHiddenInRoom())) {
                                    loadImage(items.get(0).getThumbnailUri(), patternImage);
                                }
                            }
                        });
            }

            /**
             * Example: colors [{intensity 60}, {intensity 20}] give "60%". An empty list gives
             * "0%".
             */
            String formatIntensity(DetailFeature feature) {
                return (feature.getColors().isEmpty() ? 0 :
                        feature.getColors().get(0).intensity) + "%";
            }

            /**
             * Builds "#" plus the stored rgb for Color.parseColor. An empty rgb gives 0, which is
             * fully transparent.
             */
            int getColorInt(int index) {
                final String rgb = colors.get(index).rgb;
                return !TextUtils.isEmpty(rgb) ? Color.parseColor("#" + rgb) : 0;
            }

            /**
             * Chooses the MultiColorView call by color count. One color uses a plain background
             * color, and two to four colors pass each one in.
             */
            void setColors(List<CloudAlbumDetailMetadata.Color> colors) {
                this.colors = colors;
                switch (colors.size()) {
                    case 1:
                        colorView.setBackgroundColor(getColorInt(0));
                        break;
                    case 2:
                        colorView.setColors(getColorInt(0), getColorInt(1));
                        break;
                    case 3:
                        // Example: three colors pass colors 0, 1 and 2 together with the extra
                        // argument 0.7f.
                        colorView.setColors(getColorInt(0), getColorInt(1), getColorInt(2), 0.7f);
                        break;
                    case 4:
                        colorView.setColors(getColorInt(0), getColorInt(1), getColorInt(2), getColorInt(3));
                        break;
                    // Zero colors, or more than four, only log an error; the view keeps whatever
                    // it showed before.
                    default:
                        Log.e(TAG, "colors is empty", new IllegalArgumentException());
                        break;
                }
            }

            void setGradientColors(int c1, int c2) {
                gradientView.setColors(c1, c2);
            }

            void setGradientVisible(boolean visible) {
                gradientView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }

            /**
             * The gradient appears only with at least two colors and a style other than
             * upper_lower, compared without case. It uses the first two colors; INVISIBLE keeps
             * the view's space in the layout.
             */
            void setGradient(List<CloudAlbumDetailMetadata.Color> colors,String s) {
                if(colors.size() < 2)   {
                    setGradientVisible(false);
                } else {
                    if ("upper_lower".equalsIgnoreCase(s)) {
                        setGradientVisible(false);
                    } else {
                        setGradientColors(Color.parseColor("#" + colors.get(0).rgb), Color.parseColor("#" + colors.get(1).rgb));
                        setGradientVisible(true);
                    }
                }
            }
        }

        /**
         * Product row showing the vendor, the SKU's display name, the shade name and the brand
         * image, plus at most one of the purchase and more-info buttons.
         */
        static class ProductHolder extends FeatureTitleHolder {
            final ImageView brandImage;
            final TextView brandName;
            final TextView productLongName;
            final TextView shadeLongName;
            final View purchaseButton;
            final View moreInfoButton;

            ProductHolder(View itemView) {
                super(itemView);
                brandImage = (ImageView) findViewById(R.id.details_brand_image);
                brandName = (TextView) findViewById(R.id.details_brand_name);
                productLongName = (TextView) findViewById(R.id.details_product_long_name);
                shadeLongName = (TextView) findViewById(R.id.details_shade_long_name);
                purchaseButton = findViewById(R.id.details_purchase);
                moreInfoButton = findViewById(R.id.details_more_info);
            }

            @Override
            void bindRow(ListRow row) {
                featureNameText.setText(row.title);
                brandName.setText(row.feature.getVendor());
                productLongName.setText(row.feature.getDisplayName());
                shadeLongName.setText(row.feature.getNameText());
                loadBrandImage(row.feature);

                final String purchaseLink = getPurchaseLink(row.feature.getSku(), row.feature.getSkuItemId());
                final String moreInfoLink = getMoreInfoLink(row.feature.getSku(), row.feature.getSkuItemId());
                // A purchase link wins. The more-info button appears only when there is no
                // purchase link and a more-info link exists, so the two buttons are never both
                // visible.
                boolean shouldShowPurchase = !TextUtils.isEmpty(purchaseLink);
                boolean shouldShowMoreInfo = !shouldShowPurchase && !TextUtils.isEmpty(moreInfoLink);

                purchaseButton.setVisibility(shouldShowPurchase ? View.VISIBLE : View.GONE);
                moreInfoButton.setVisibility(shouldShowMoreInfo ? View.VISIBLE : View.GONE);

                // Re-enables the row that onBindItem disabled, but only when a button is visible.
                // Example: no purchase link and a free sample link show more-info and enable the
                // row.
                itemView.setEnabled(purchaseButton.getVisibility() == View.VISIBLE ||
                                moreInfoButton.getVisibility() == View.VISIBLE);
            }

            /**
             * Waits for the feature's image task, then loads the resolved URI with the feature's
             * transformation.
             */
            void loadBrandImage(final DetailFeature feature) {
                feature
                        .getImageTask()
                        .then(new PromisedTask.PromisedTaskCallback() {
                            @Override
                            protected void onDone(Object result) {
                                loadImageWithTransform((Uri) result, brandImage, feature);
                            }
                        });
            }
        }

        /**
         * Shared parent for feature rows: it holds the feature title and the divider that
         * onBindItem toggles through setDividerVisible.
         */
        static class FeatureTitleHolder extends ItemViewHolder {

            final View divider;
            final TextView featureNameText;

            FeatureTitleHolder(View itemView) {
                super(itemView);
                divider = findViewById(R.id.details_divider);
                featureNameText = (TextView) findViewById(R.id.details_feature_name);
            }

            @Override
            void setDividerVisible(boolean visible) {
                divider.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * Parameter holder whose color bar uses eyeshadow color and shine drawables.
         */
        static class EyeShadowHolder extends ColorIntensityHolder {
            public EyeShadowHolder(View itemView) {
                super(itemView);
            }

            /**
             * Called from the ColorIntensityHolder constructor before this class's own constructor
             * body runs, so it may only use itemView.
             */
            @Override
            ColorBar.Builder createBarBuilder() {
                final Drawable shineDrawable = itemView.getResources()
                        .getDrawable(R.drawable.colorbtn_eyeshadow_color_shine);
                final Drawable colorDrawable = itemView.getResources()
                        .getDrawable(R.drawable.colorbtn_eyeshadow_color);
                return new ColorBar.Builder(itemView).useColorDrawable().colorDrawable(colorDrawable).shineDrawable(shineDrawable);
            }
        }

        /**
         * Color bar with only the shine drawable; no color drawable is set.
         */
        static class FaceContourHolder extends ColorIntensityHolder {
            FaceContourHolder(View itemView) {
                super(itemView);
            }

            @Override
            ColorBar.Builder createBarBuilder() {
                final Drawable shineDrawable = itemView.getResources()
                        .getDrawable(R.drawable.colorbtn_eyeshadow_color_shine);
                return new ColorBar.Builder(itemView).shineDrawable(shineDrawable);
            }
        }

        /**
         * Replaces the swatch and single intensity with a ColorBar and up to five per-color
         * intensity labels. Subclasses choose the bar styling through createBarBuilder.
         */
        abstract static class ColorIntensityHolder extends ParameterHolder {
            /**
             * Five label IDs cap how many per-color intensities can be shown; colors past the
             * fifth get no label.
             */
            static final List<Integer> intensityIds = ImmutableList.of(R.id.colorIntensity1,
                    R.id.colorIntensity2, R.id.colorIntensity3, R.id.colorIntensity4,
                    R.id.colorIntensity5);
            final List<TextView> intensityTexts = new ArrayList<>();
            final ColorBar colorBar;

            ColorIntensityHolder(View itemView) {
                super(itemView);

                // Built after the super constructor returns. Any path that reaches setColors
                // before this line would find colorBar still null.
                colorBar = createBarBuilder().build();
                for (int id : intensityIds) {
                    intensityTexts.add((TextView) findViewById(id));
                }
            }

            @Override
            void bindRow(ListRow row) {
                featureNameText.setText(row.title);
                setColors(row.feature.getColors());
                // Unlike ParameterHolder.bindRow, the pattern is loaded even without a GUID check.
                // The features that use this holder require pattern GUIDs in hasFeature.
                loadPatternImage(row.feature);
            }

            @Override
            void setColors(List<CloudAlbumDetailMetadata.Color> colors) {
                colorBar.setColors(colors);
                // Example: two colors at 40 and 70 show labels one and two as "40%" and "70%".
                // Labels three to five are hidden and set to "0%".
                for (int i = 0; i < intensityTexts.size(); i++) {
                    intensityTexts.get(i).setVisibility(i < colors.size() ? View.VISIBLE : View.GONE);
                    intensityTexts.get(i).setText((i < colors.size() ? colors.get(i).intensity : 0) + "%");
                }
            }

            abstract ColorBar.Builder createBarBuilder();
        }

        /**
         * Adds the two-color gradient, driven by the feature's style GUID, to the generic
         * parameter row.
         */
        static class LipstickHolder extends ParameterHolder {
            public LipstickHolder(View itemView) {super(itemView);}

            @Override
            void bindRow(ListRow row) {
                super.bindRow(row);
                setGradient(row.feature.getColors(), row.feature.getStyleGuid());
            }
        }

        static class BlushHolder extends ParameterHolder {
            public BlushHolder(View itemView) {super(itemView);}
            @Override
            void bindRow(ListRow row) {
                super.bindRow(row);
            }
        }

        static class DoubleEyelidHolder extends ParameterHolder {
            public DoubleEyelidHolder(View itemView) {super(itemView);}
            @Override
            void bindRow(ListRow row) {
                super.bindRow(row);
            }
        }

        /**
         * The foundation pattern image always comes from a bundled asset, set after super.bindRow,
         * which skipped the network pattern because the GUID list is empty.
         */
        static class FoundationHolder extends ParameterHolder {
            public FoundationHolder(View itemView) {super(itemView);}
            @Override
            void bindRow(ListRow row) {
                super.bindRow(row);
                patternImage.setImageBitmap(AssetUtils.loadBitmap(
                        "assets://makeup/skintoner/pattern_foundation.png"));
            }
        }

        static class EyeLashesHolder extends ParameterHolder {
            EyeLashesHolder(View itemView) {super(itemView);}
            @Override
            void bindRow(ListRow row) {
                super.bindRow(row);
            }
        }

        static class EyeLinesHolder extends ParameterHolder {
            EyeLinesHolder(View itemView) {super(itemView);}
            @Override
            void bindRow(ListRow row) {
                super.bindRow(row);
            }
        }

        /**
         * Shape row for contact lenses with a fixed asset in the shape image.
         */
        static class EyeContactHolder extends ShapeHolder {
            EyeContactHolder(View itemView) {super(itemView);}
            @Override
            void bindRow(ListRow row) {
                super.bindRow(row);
                shapeImage.setImageBitmap(AssetUtils.loadBitmap(
                        "assets://makeup/misc/strenth_eyecontact.png"));
            }
        }

        /**
         * Shape row for eyebrows. A general eyebrow pattern shows a "common_original" label
         * instead of a fetched thumbnail.
         */
        static class EyeBrowHolder extends ShapeHolder {
            final TextView patternText;
            EyeBrowHolder(View itemView) {super(itemView);
                patternText = (TextView) findViewById(R.id.details_pattern_text);}
            @Override
            void bindRow(ListRow row) {
                super.bindRow(row);
                shapeImage.setImageBitmap(AssetUtils.loadBitmap(
                        "assets://makeup/misc/strenth_eyebrowahape.png"));
            }

            @Override
            void loadPatternImage(DetailFeature feature) {
                // Only the first GUID is checked. Example: ["Eyebrow_general", "x"] clears the
                // image and shows the label without any network request.
                boolean useSystemDefault =
                        !feature.getPatternGuids().isEmpty() &&
                                "Eyebrow_general".equals(feature.getPatternGuids().get(0));
                if (useSystemDefault) {
                    patternImage.setImageBitmap(null);
                    patternText.setText(itemView.getContext().getString(R.string.common_original));
                } else {
                    super.loadPatternImage(feature);
                }
            }
        }

        /**
         * Adds a second image and a radius label to the parameter row. formatRadius needs a
         * feature that overrides getRadius, because the base implementation throws
         * UnsupportedOperationException.
         */
        static class ShapeHolder extends ParameterHolder {
            final ImageView shapeImage;
            final TextView shapeIntensityText;

            ShapeHolder(View itemView) {
                super(itemView);
                shapeImage = (ImageView) findViewById(R.id.details_shape_image);
                shapeIntensityText = (TextView) findViewById(R.id.details_shape_intensity);
            }

            @Override
            void bindRow(ListRow row) {
                featureNameText.setText(row.title);
                setColors(row.feature.getColors());
                intensityText.setText(formatIntensity(row.feature));
                shapeIntensityText.setText(formatRadius(row.feature));
                loadPatternImage(row.feature);
            }

            /**
             * Example: a radius of 35 shows "35%". EyeContactFeature supplies eye_contact.radius
             * and EyeBrowFeature supplies hiddenIntensity.
             */
            static String formatRadius(DetailFeature feature) {
                return feature.getRadius() + "%";
            }
        }

        static class FaceArtHolder extends ParameterHolder {
            /**
             * Field initializers run right after super(itemView) returns, so the item view is
             * already set when these lookups happen.
             */
            final ImageView patternImageView1 = (ImageView) findViewById(R.id.details_pattern_image1);
            final ImageView patternImageView2 = (ImageView) findViewById(R.id.details_pattern_image2);
            final ImageView patternImageView3 = (ImageView) findViewById(R.id.details_pattern_image3);
            /**
             * Three pattern slots. showPatternImage indexes this list directly by the item's
             * position in the fetched list.
             */
            final List<ImageView> patternImageViews =
                    Arrays.asList(patternImageView1, patternImageView2, patternImageView3);

            public FaceArtHolder(View itemView) {super(itemView);}
            @Override
            void bindRow(ListRow row) {
                featureNameText.setText(row.title);
                loadPatternImage(row.feature);
            }

            @Override
            void loadPatternImage(DetailFeature feature) {
                fetchSystemData(feature.getPatternGuids())
                        .then(new PromisedTask.PromisedTaskCallback() {
                               @Override
                               protected void onDone(Object result) {
                                   final List<PatternItem> items = (List<PatternItem>) result;
                                   Log.debug("loadPatternImages done");
                                   if (!CollectionUtils.isEmpty(items)) {
                                       // Hidden items leave their slot untouched, so slot
                                       // positions keep matching the fetched order.
                                       for (int i = 0; i < items.size(); i++) {
                                           if (!"1".equalsIgnoreCase(items.get(i).getHiddenInRoom())) {
                                               showPatternImage(i, items.get(i).getThumbnailUri());
                                           }
                                       }
                                   }
                               }
                           }
                        );
            }

            /**
             * Makes the slot visible before loading; slots never filled keep their layout
             * visibility.
             */
            void showPatternImage(int idx, Uri uri) {
                patternImageViews.get(idx).setVisibility(View.VISIBLE);
                loadImage(uri, patternImageViews.get(idx));
            }
        }

        /**
         * Hair row whose intensity shows the complement of the stored value.
         */
        static class WigHolder extends ParameterHolder {
            public WigHolder(View itemView) {super(itemView);}
            @Override
            void bindRow(ListRow row) {
                super.bindRow(row);
                intensityText.setText(formatIntensity(row.feature));
            }

            @Override
            String formatIntensity(DetailFeature feature) {
                return (100 - (feature.getColors().isEmpty() ? 0 : feature.getColors().get(0).intensity)) + "%";
            }
        }

        /**
         * Accessory row showing only the title and the first visible pattern thumbnail, since
         * accessory features have no colors.
         */
        static class AccessoryHolder extends ParameterHolder {

            public AccessoryHolder(View itemView) {super(itemView);}

            @Override
            void bindRow(ListRow row) {
                featureNameText.setText(row.title);
                loadPatternImage(row.feature);
            }
        }
    }

    /**
     * Hair feature backed by metadata.wig. It needs both colors and pattern GUIDs, and names its
     * shade from the pattern name.
     */
    private static final class WigFeature extends BaseDetailFeature {

        WigFeature(CloudAlbumDetailMetadata metadata, Map<String, Cloud.Sku> skuMap) {
            super(metadata, skuMap);
        }

        @Override
        public Feature getFeature() {
            return metadata.wig;
        }
        @Override
        public String getTitle() {
            // Titles are upper-cased with Locale.US so the result does not depend on the device
            // locale's casing rules.
            return getLocalizedString(R.string.details_hair).toUpperCase(Locale.US);
        }

        @Override
        public boolean hasFeature() {
            Feature feature = getFeature();
            return feature != null &&
                    !CollectionUtils.isEmpty(feature.colors) &&
                    !CollectionUtils.isEmpty(feature.patternGuids);
        }

        @Override
        public ViewType getViewType() {
            return ViewType.WIG;
        }

        @Override
        public String getNameText() {
            return DetailAdapter.findPatternName(getSku(), getSkuItemId());
        }
    }

    /**
     * Face art feature backed by metadata.face_art. It has no colors, and whether it shows depends
     * on its patterns' hidden flags.
     */
    private static final class FaceArtFeature extends BaseDetailFeature {

        FaceArtFeature(CloudAlbumDetailMetadata metadata, Map<String, Cloud.Sku> skuMap) {
            super(metadata, skuMap);
        }

        @Override
        public String getTitle() {
            return getLocalizedString(R.string.details_face_art).toUpperCase(Locale.US);
        }

        /**
         * Blocks on fetchSystemData. getSkuId and getSkuItemId call hasFeature, so each of those
         * calls also waits on a fetch.
         */
        @Override
        public boolean hasFeature() {
            Feature feature = getFeature();
            if (feature == null || CollectionUtils.isEmpty(feature.patternGuids)) {
                return false;
            }

            // Show the feature unless every pattern is hidden in room.
            try {
                final List<PatternItem> patterns = fetchSystemData(feature.patternGuids).get();
                // Example: two patterns flagged "1" and "0" show the feature; two flagged "1" hide
                // it. An empty result also hides it.
                return !CollectionUtils.isEmpty(patterns) && !allHidden(patterns);
            } catch (com.pf.common.utility.PromisedTask.TaskError e) {
                Log.debug(e);
            } catch (Throwable e) {
                Log.debug(e);
            }
            // Failures during the fetch fall through to true, so the row still appears when the
            // hidden flags cannot be read.
            return true;
        }

        /**
         * Counts hidden patterns and compares the count with the list size. An empty list counts
         * as all hidden, though hasFeature checks emptiness first.
         */
        private boolean allHidden(List<PatternItem> patterns) {
            int count = 0;
            for (PatternItem pattern : patterns) {
                if ("1".equalsIgnoreCase(pattern.getHiddenInRoom())) {
                    count ++;
                }
            }
            return count == patterns.size();
        }

        /**
         * Face art has no colors, which keeps ParameterHolder.setColors from ever receiving its
         * metadata colors.
         */
        @Override
        public List<CloudAlbumDetailMetadata.Color> getColors() {
            return Collections.emptyList();
        }

        @Override
        public ViewType getViewType() {
            return ViewType.FACE_ART;
        }

        @Override
        public Feature getFeature() {
            return metadata.face_art;
        }
    }

    /**
     * Face contour feature backed by metadata.face_contour_pattern. Its product image comes from
     * the item thumbnail, drawn at alpha 0.7.
     */
    private static final class FaceContourFeature extends BaseDetailFeature {

        FaceContourFeature(CloudAlbumDetailMetadata metadata, Map<String, Cloud.Sku> skuMap) {
            super(metadata, skuMap);
        }

        @Override
        public String getTitle() {
            return getLocalizedString(R.string.details_contour_face).toUpperCase(Locale.US);
        }

        @Override
        public boolean hasFeature() {
            Feature feature = getFeature();
            return feature != null &&
                    !CollectionUtils.isEmpty(feature.colors) &&
                    !CollectionUtils.isEmpty(feature.patternGuids);
        }

        @Override
        public ViewType getViewType() {
            return ViewType.FACE_CONTOUR_PATTERN;
        }

        @Override
        public Feature getFeature() {
            return metadata.face_contour_pattern;
        }

        /**
         * Resolves the item thumbnail in the started task instead of the SKU-level brand image
         * from BaseDetailFeature.
         */
        @Override
        public PromisedTask<?, ?, Uri> getImageTask() {
            return new PromisedTask<Void, Void, Uri>() {
                @Override
                protected Uri run(Void param) {
                    return findItemThumbnailUri(
                            skuMap.get(getSkuId()), getSkuItemId());
                }
            }
            .start(null);
        }

        /**
         * Uses only the item's text name, without the color number fallback from
         * BaseDetailFeature.
         */
        @Override
        public String getNameText() {
            return DetailAdapter.findSkuItemName(getSku(), getSkuItemId());
        }

        @Override
        public com.bumptech.glide.load.Transformation<Bitmap> getImageTransform() {
            return new AlphaTransformation(0.7);
        }
    }

    /**
     * Double eyelid feature backed by metadata.eye_lid; it needs both colors and pattern GUIDs.
     */
    private static final class DoubleEyelidFeature extends BaseDetailFeature {

        DoubleEyelidFeature(CloudAlbumDetailMetadata metadata, Map<String, Cloud.Sku> skuMap) {
            super(metadata, skuMap);
        }

        @Override
        public Feature getFeature() {
            return metadata.eye_lid;
        }

        @Override
        public String getTitle() {
            return getLocalizedString(R.string.details_eyelid).toUpperCase(Locale.US);
        }

        @Override
        public boolean hasFeature() {
            return getFeature() != null &&
                    !CollectionUtils.isEmpty(getFeature().colors) &&
                    !CollectionUtils.isEmpty(getFeature().patternGuids);
        }

        @Override
        public ViewType getViewType() {
            return ViewType.DOUBLE_EYELID;
        }
    }

    /**
     * Foundation feature backed by metadata.skin_toner. Only colors are required, and pattern
     * GUIDs are always reported as empty.
     */
    private static final class FoundationFeature extends BaseDetailFeature {

        FoundationFeature(CloudAlbumDetailMetadata metadata, Map<String, Cloud.Sku> skuMap) {
            super(metadata, skuMap);
        }

        @Override
        public String getTitle() {
            return getLocalizedString(R.string.details_skin_whiten).toUpperCase(Locale.US);
        }

        @Override
        public boolean hasFeature() {
            Feature feature = getFeature();
            return feature != null && !CollectionUtils.isEmpty(feature.colors);
        }

        /**
         * An empty list stops ParameterHolder from requesting a pattern; FoundationHolder supplies
         * a bundled image instead.
         */
        @Override
        public List<String> getPatternGuids() {
            return Collections.emptyList();
        }

        @Override
        public Feature getFeature() {
            return metadata.skin_toner;
        }

        @Override
        public ViewType getViewType() {
            return ViewType.FOUNDATION;
        }

        @Override
        protected boolean usesImageTransform() {
            return true;
        }
    }

    /**
     * Blush feature backed by metadata.blush, with the 0.75 alpha brand image transform.
     */
    private static final class BlushFeature extends BaseDetailFeature {

        BlushFeature(CloudAlbumDetailMetadata metadata, Map<String, Cloud.Sku> skuMap) {
            super(metadata, skuMap);
        }

        @Override
        public String getTitle() {
            return getLocalizedString(R.string.details_complexion).toUpperCase(Locale.US);
        }

        @Override
        public boolean hasFeature() {
            Feature feature = getFeature();
            return feature != null &&
                    !CollectionUtils.isEmpty(feature.colors) &&
                    !CollectionUtils.isEmpty(feature.patternGuids);
        }

        @Override
        public Feature getFeature() {
            return metadata.blush;
        }

        @Override
        public ViewType getViewType() {
            return ViewType.BLUSH;
        }

        @Override
        protected boolean usesImageTransform() {
            return true;
        }
    }

    /**
     * Lipstick feature backed by metadata.lipstick. It exposes the style GUID that LipstickHolder
     * passes to setGradient.
     */
    private static final class LipstickFeature extends BaseDetailFeature {

        /**
         * Reads styleGuid straight from the feature. LipstickHolder only calls it for rows that
         * passed hasFeature, where the feature is non-null.
         */
        @Override
        public String getStyleGuid() {
            return getFeature().styleGuid;
        }

        LipstickFeature(CloudAlbumDetailMetadata metadata, Map<String, Cloud.Sku> skuMap) {
            super(metadata, skuMap);
        }

        @Override
        public String getTitle() {
            return getLocalizedString(R.string.details_lip_stick).toUpperCase(Locale.US);
        }

        @Override
        public boolean hasFeature() {
            Feature feature = getFeature();
            return feature != null &&
                    !CollectionUtils.isEmpty(feature.colors) &&
                    !CollectionUtils.isEmpty(feature.patternGuids);
        }

        @Override
        public Feature getFeature() {
            return metadata.lipstick;
        }

        @Override
        public ViewType getViewType() {
            return ViewType.LIPSTICK;
        }

        @Override
        protected boolean usesImageTransform() {
            return true;
        }
    }

    /**
     * Eyelash feature backed by metadata.eye_lash; it needs colors and pattern GUIDs.
     */
    private static final class EyeLashFeature extends BaseDetailFeature {

        EyeLashFeature(CloudAlbumDetailMetadata metadata, Map<String, Cloud.Sku> skuMap) {
            super(metadata, skuMap);
        }

        @Override
        public String getTitle() {
            return getLocalizedString(R.string.details_eye_lashes).toUpperCase(Locale.US);
        }

        @Override
        public boolean hasFeature() {
            Feature feature = getFeature();
            return feature != null &&
                    !CollectionUtils.isEmpty(feature.colors) &&
                    !CollectionUtils.isEmpty(feature.patternGuids);
        }

        @Override
        public Feature getFeature() {
            return metadata.eye_lash;
        }

        @Override
        public ViewType getViewType() {
            return ViewType.EYE_LASHES;
        }

        @Override
        protected boolean usesImageTransform() {
            return true;
        }
    }

    /**
     * Contact lens feature backed by metadata.eye_contact. It supplies the radius shown by
     * ShapeHolder and a text-only shade name.
     */
    private static final class EyeContactFeature extends BaseDetailFeature {

        EyeContactFeature(CloudAlbumDetailMetadata metadata, Map<String, Cloud.Sku> skuMap) {
            super(metadata, skuMap);
        }

        @Override
        public String getTitle() {
            return getLocalizedString(R.string.details_eye_contact).toUpperCase(Locale.US);
        }

        @Override
        public boolean hasFeature() {
            Feature feature = getFeature();
            return feature != null &&
                    !CollectionUtils.isEmpty(feature.colors) &&
                    !CollectionUtils.isEmpty(feature.patternGuids);
        }

        @Override
        public Feature getFeature() {
            return metadata.eye_contact;
        }

        /**
         * Reads metadata.eye_contact directly rather than through getFeature; both return the same
         * field.
         */
        @Override
        public int getRadius() {
            return metadata.eye_contact.radius;
        }

        @Override
        public ViewType getViewType() {
            return ViewType.EYE_CONTACT;
        }

        @Override
        protected boolean usesImageTransform() {
            return true;
        }

        @Override
        public String getNameText() {
            return DetailAdapter.findSkuItemName(getSku(), getSkuItemId());
        }
    }

    /**
     * Eye shadow feature backed by metadata.eye_shadow. Like face contour, its product image is
     * the item thumbnail at alpha 0.7.
     */
    private static final class EyeShadowFeature extends BaseDetailFeature {
        EyeShadowFeature(CloudAlbumDetailMetadata metadata, Map<String, Cloud.Sku> skuMap) {
            super(metadata, skuMap);
        }

        @Override
        public Feature getFeature() {
            return metadata.eye_shadow;
        }

        @Override
        public String getTitle() {
            return getLocalizedString(R.string.details_eye_shadow).toUpperCase(Locale.US);
        }

        @Override
        public boolean hasFeature() {
            Feature feature = getFeature();
            return feature != null &&
                    !CollectionUtils.isEmpty(feature.colors) &&
                    !CollectionUtils.isEmpty(feature.patternGuids);
        }

        @Override
        public ViewType getViewType() {
            return ViewType.EYE_SHADOW;
        }

        @Override
        public PromisedTask<?, ?, Uri> getImageTask() {
            return new PromisedTask<Void, Void, Uri>() {
                @Override
                protected Uri run(Void param) {
                    return findItemThumbnailUri(
                            skuMap.get(getSkuId()), getSkuItemId());
                }
            }
            .start(null);
        }

        @Override
        public String getNameText() {
            return DetailAdapter.findSkuItemName(getSku(), getSkuItemId());
        }

        @Override
        public com.bumptech.glide.load.Transformation<Bitmap> getImageTransform() {
                return new AlphaTransformation(0.7);
        }
    }

    /**
     * Eyeliner feature backed by metadata.eye_line; it needs colors and pattern GUIDs.
     */
    private static final class EyeLineFeature extends BaseDetailFeature {

        EyeLineFeature(CloudAlbumDetailMetadata metadata, Map<String, Cloud.Sku> skuMap) {
            super(metadata, skuMap);
        }

        @Override
        public String getTitle() {
            return getLocalizedString(R.string.details_eye_lines).toUpperCase(Locale.US);
        }

        @Override
        public boolean hasFeature() {
            Feature feature = getFeature();
            return feature != null &&
                    !CollectionUtils.isEmpty(feature.colors) &&
                    !CollectionUtils.isEmpty(feature.patternGuids);
        }

        @Override
        public Feature getFeature() {
            return metadata.eye_line;
        }

        @Override
        public ViewType getViewType() {
            return ViewType.EYE_LINES;
        }

        @Override
        protected boolean usesImageTransform() {
            return true;
        }
    }

    /**
     * Eyebrow feature backed by metadata.eye_brow. It is bound by EyeBrowHolder, which shows a
     * label for the general pattern.
     */
    private static final class EyeBrowFeature extends BaseDetailFeature {

        EyeBrowFeature(CloudAlbumDetailMetadata metadata, Map<String, Cloud.Sku> skuMap) {
            super(metadata, skuMap);
        }

        @Override
        public String getTitle() {
            return getLocalizedString(R.string.details_eye_brow).toUpperCase(Locale.US);
        }

        @Override
        public boolean hasFeature() {
            Feature feature = getFeature();
            return feature != null &&
                    !CollectionUtils.isEmpty(feature.colors) &&
                    !CollectionUtils.isEmpty(feature.patternGuids);
        }

        @Override
        public Feature getFeature() {
            return metadata.eye_brow;
        }

        /**
         * The radius slot shows the feature's hiddenIntensity value.
         */
        @Override
        public int getRadius() {
            return getFeature().hiddenIntensity;
        }

        @Override
        public ViewType getViewType() {
            return ViewType.EYE_BROW;
        }

        @Override
        protected boolean usesImageTransform() {
            return true;
        }
    }

    /**
     * Hat accessory backed by metadata.hat. Pattern GUIDs alone qualify it, because accessories
     * have no colors.
     */
    private static final class HatFeature extends AccessoryFeature {

        HatFeature(CloudAlbumDetailMetadata metadata, Map<String, Cloud.Sku> skuMap) {
            super(metadata, skuMap);
        }

        @Override
        public String getTitle() {
            return getLocalizedString(R.string.details_hat).toUpperCase(Locale.US);
        }

        @Override
        public Feature getFeature() {
            return metadata.hat;
        }

        @Override
        public boolean hasFeature() {
            Feature feature = getFeature();
            return feature != null &&
                    !CollectionUtils.isEmpty(feature.patternGuids);
        }
    }

    /**
     * Earrings accessory backed by metadata.earrings; it only needs pattern GUIDs.
     */
    private static final class EarringsFeature extends AccessoryFeature {

        EarringsFeature(CloudAlbumDetailMetadata metadata, Map<String, Cloud.Sku> skuMap) {
            super(metadata, skuMap);
        }

        @Override
        public String getTitle() {
            return getLocalizedString(R.string.details_earrings).toUpperCase(Locale.US);
        }

        @Override
        public Feature getFeature() {
            return metadata.earrings;
        }

        @Override
        public boolean hasFeature() {
            Feature feature = getFeature();
            return feature != null &&
                    !CollectionUtils.isEmpty(feature.patternGuids);
        }
    }

    /**
     * Necklace accessory backed by metadata.necklace; it only needs pattern GUIDs.
     */
    private static final class NecklaceFeature extends AccessoryFeature {

        NecklaceFeature(CloudAlbumDetailMetadata metadata, Map<String, Cloud.Sku> skuMap) {
            super(metadata, skuMap);
        }

        @Override
        public String getTitle() {
            return getLocalizedString(R.string.details_necklace).toUpperCase(Locale.US);
        }

        @Override
        public Feature getFeature() {
            return metadata.necklace;
        }

        @Override
        public boolean hasFeature() {
            Feature feature = getFeature();
            return feature != null &&
                    !CollectionUtils.isEmpty(feature.patternGuids);
        }
    }

    /**
     * Hair dye feature backed by metadata.hair_dye. It needs only colors, and its look row uses
     * the product layout.
     */
    private static final class HairDyeFeature extends BaseDetailFeature {
        HairDyeFeature(CloudAlbumDetailMetadata metadata, Map<String, Cloud.Sku> skuMap) {
            super(metadata, skuMap);
        }

        @Override
        public String getTitle() {
            return getLocalizedString(R.string.details_hair_color).toUpperCase(Locale.US);
        }

        @Override
        public boolean hasFeature() {
            Feature feature = getFeature();
            return feature != null &&
                    !CollectionUtils.isEmpty(feature.colors);
        }

        @Override
        public Feature getFeature() {
            return metadata.hair_dye;
        }

        /**
         * HAIR_DYE builds a ProductHolder, so the look row shows vendor, name and buttons from the
         * SKU map even though the row is in the look section.
         */
        @Override
        public ViewType getViewType() {
            return ViewType.HAIR_DYE;
        }

        @Override
        protected boolean usesImageTransform() {
            return true;
        }
    }

    /**
     * Hair band accessory backed by metadata.hair_band; it only needs pattern GUIDs.
     */
    private static final class HairBandFeature extends AccessoryFeature {

        HairBandFeature(CloudAlbumDetailMetadata metadata, Map<String, Cloud.Sku> skuMap) {
            super(metadata, skuMap);
        }

        @Override
        public String getTitle() {
            return getLocalizedString(R.string.details_hair_band).toUpperCase(Locale.US);
        }

        @Override
        public Feature getFeature() {
            return metadata.hair_band;
        }

        @Override
        public boolean hasFeature() {
            Feature feature = getFeature();
            return feature != null &&
                    !CollectionUtils.isEmpty(feature.patternGuids);
        }
    }

    /**
     * Eyewear accessory backed by metadata.eye_wear; it only needs pattern GUIDs.
     */
    private static final class EyewearFeature extends AccessoryFeature {

        EyewearFeature(CloudAlbumDetailMetadata metadata, Map<String, Cloud.Sku> skuMap) {
            super(metadata, skuMap);
        }

        @Override
        public String getTitle() {
            return getLocalizedString(R.string.details_eyewear).toUpperCase(Locale.US);
        }

        @Override
        public Feature getFeature() {
            return metadata.eye_wear;
        }

        @Override
        public boolean hasFeature() {
            Feature feature = getFeature();
            return feature != null &&
                    !CollectionUtils.isEmpty(feature.patternGuids);
        }
    }

    /**
     * What the holders and buildRows read from a feature. Implementations resolve SKU data through
     * the shared skuMap, and some methods are valid only for certain view types.
     */
    public interface DetailFeature {

        String getSkuId();

        String getSkuItemId();

        String getTitle();

        String getNameText();

        String getVendor();

        String getDisplayName();

        /**
         * Decides whether the feature has a look row. It also gates getSkuId and getSkuItemId in
         * BaseDetailFeature.
         */
        boolean hasFeature();

        List<String> getPatternGuids();

        String getStyleGuid();

        List<CloudAlbumDetailMetadata.Color> getColors();

        Cloud.Sku getSku();

        PromisedTask<?, ?, Uri> getImageTask();

        ViewType getViewType();

        /**
         * True keeps a feature out of the look section once it has a product row.
         */
        boolean isStandalone();

        /**
         * Supported only by the contact lens and eyebrow features; others throw.
         */
        int getRadius();

        com.bumptech.glide.load.Transformation<Bitmap> getImageTransform();
    }

    /**
     * Default feature behavior built on getFeature: IDs come from the metadata feature, and names,
     * vendor and images come from the SKU JSON found in skuMap.
     */
    private static abstract class BaseDetailFeature implements DetailFeature {
        final CloudAlbumDetailMetadata metadata;
        final Map<String, Cloud.Sku> skuMap;

        BaseDetailFeature(CloudAlbumDetailMetadata metadata, Map<String, Cloud.Sku> skuMap) {
            this.metadata = metadata;
            this.skuMap = skuMap;
        }


        /**
         * Reads strings through the application context from PfCommon, so titles follow the app's
         * current resources.
         */
        protected static String getLocalizedString(int stringId) {
            return PfCommon.getContext().getString(stringId);
        }

        public Cloud.Sku getSku() {
            return skuMap.get(getSkuId());
        }

        /**
         * Final, so every feature reports an ID only while hasFeature holds; otherwise it reports
         * an empty string.
         */
        @Override
        public final String getSkuId() {
            return hasFeature() ? getFeature().skuId : "";
        }

        @Override
        public final String getSkuItemId() {
            return hasFeature()? getFeature().skuItemId : "";
        }

        /**
         * The vendor comes from the fetched SKU when present, otherwise an empty string.
         */
        @Override
        public String getVendor() {
            return skuMap.containsKey(getSkuId()) ? skuMap.get(getSkuId()).vendor : "";
        }

        /**
         * Prefers skuLongName and falls back to skuName when the long name is empty. A missing SKU
         * gives an empty string.
         */
        @Override
        public String getDisplayName() {
            final Cloud.Sku sku = getSku();
            if (sku == null) {
                return "";
            }
            return (!TextUtils.isEmpty(sku.skuLongName)) ? sku.skuLongName : sku.skuName;
        }

        /**
         * Example: an item with no text entry but a palette color number shows that number as the
         * shade name.
         */
        @Override
        public String getNameText() {
            String name = DetailAdapter.findSkuItemName(getSku(), getSkuItemId());
            return TextUtils.isEmpty(name) ? DetailAdapter.findColorNumber(getSku(), getSkuItemId()) : name;
        }

        /**
         * getPatternGuids and getColors dereference getFeature() without a null check. buildRows
         * reaches the holders only for features that passed hasFeature.
         */
        @Override
        public List<String> getPatternGuids() {
            return getFeature().patternGuids;
        }

        @Override
        public List<CloudAlbumDetailMetadata.Color> getColors() {
            return getFeature().colors;
        }

        @Override
        public String getStyleGuid() {
            return "";
        }

        /**
         * The default product image is the SKU-level brand image; the task is created and started
         * on each call.
         */
        @Override
        public PromisedTask<?, ?, Uri> getImageTask() {
            return new PromisedTask<Void, Void, Uri>() {
                @Override
                protected Uri run(Void param) {
                    return findBrandImage(skuMap.get(getSkuId()));
                }
            }
            .start(null);
        }

        /**
         * Throws for every feature that does not override it. ShapeHolder is the only caller.
         */
        @Override
        public int getRadius() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isStandalone() {
            return false;
        }

        /**
         * A new 0.75 alpha transformation for subclasses that opt in through usesImageTransform,
         * otherwise null, which loadImageWithTransform treats as "no transform".
         */
        @Override
        public com.bumptech.glide.load.Transformation<Bitmap> getImageTransform() {
            return usesImageTransform() ? new AlphaTransformation(0.75) : null;
        }

        protected boolean usesImageTransform() {
            return false;
        }

        public abstract Feature getFeature();
    }

    /**
     * Shared accessory behavior: an ACCESSORY look row, no colors, the pattern thumbnail as
     * product image, the pattern name as shade, and standalone placement.
     */
    private abstract static class AccessoryFeature extends BaseDetailFeature {
        AccessoryFeature(CloudAlbumDetailMetadata metadata, Map<String, Cloud.Sku> skuMap) {
            super(metadata, skuMap);
        }

        @Override
        public ViewType getViewType() {
            return ViewType.ACCESSORY;
        }

        @Override
        public List<CloudAlbumDetailMetadata.Color> getColors() {
            return Collections.emptyList();
        }

        /**
         * Uses the pattern thumbnail that matches the SKU item, not the room images used by other
         * features.
         */
        @Override
        public PromisedTask<?, ?, Uri> getImageTask() {
            return new PromisedTask<Void, Void, Uri>() {
                @Override
                protected Uri run(Void param) {
                    return findBrandImageUri(
                            skuMap.get(getSkuId()), getSkuItemId());
                }
            }
            .start(null);
        }

        @Override
        public String getNameText() {
            return DetailAdapter.findPatternName(getSku(), getSkuItemId());
        }

        /**
         * Standalone accessories with a fetched SKU appear only in the product section.
         */
        @Override
        public boolean isStandalone()   {
            return true;
        }

    }

    // Constant names are the locale keys of the pattern name JSON.
    enum LocaleEnum {
        enu,
        cht,
        chs,
        jpn,
        kor,
        deu,
        esp,
        fra,
        ita,
        plk,
        ptb,
        ptg,
        prt,
        rus,
        nld,
        idn,
        mys,
        tha,
        tur,
        def;

        /**
         * Maps Java locale tags, either "language" or "language_country", to the keys used in the
         * pattern name JSON. The map is unmodifiable.
         */
        public static final Map<String, LocaleEnum> localeMap = buildLocaleMap();

        private static Map<String, LocaleEnum> buildLocaleMap(){
            Map<String, LocaleEnum> map = new HashMap<>();
            map.put("en", enu);
            map.put("zh_TW", cht);
            map.put("zh_CN", chs);
            map.put("ja", jpn);
            map.put("ko", kor);
            map.put("de", deu);
            map.put("es", esp);
            map.put("fr", fra);
            map.put("it", ita);
            map.put("pl", plk);
            map.put("pt_BR", ptb);
            map.put("pt_PT", ptg);
            // Plain "pt" catches Portuguese locales with countries other than BR and PT, through
            // the language fallback in fromCurrentLocale.
            map.put("pt", prt);
            map.put("ru", rus);
            map.put("nl", nld);
            map.put("in", idn);
            map.put("ms", mys);
            map.put("th", tha);
            map.put("tr", tur);
            return Collections.unmodifiableMap(map);
        }

        /**
         * Looks up language_country first, then the bare language. Chinese without a listed
         * country maps to cht, and everything else maps to def.
         */
        public static LocaleEnum fromCurrentLocale() {
            final String language = java.util.Locale.getDefault().getLanguage();
            final String country = java.util.Locale.getDefault().getCountry();

            // Example: pt_BR matches ptb directly, while pt_AO misses here and then matches "pt",
            // giving prt.
            LocaleEnum result = localeMap.get(language + "_" + country);
            if (result == null) {
                result = localeMap.get(language);
            }

            if (result == null) {
                // Example: zh_HK matches neither key and gets cht; a locale such as sv gets def.
                result = "zh".equals(language) ? cht : def;
            }
            return result;
        }
    }
}
