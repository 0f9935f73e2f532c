/*
 * Tracks which parts of the UI should show a "new" badge. It compares the newest template id the
 * server reports for each content kind with the newest id the user has seen, and stores every
 * value through PreferenceHelper so badges survive restarts. updateBadges is the entry point: it
 * raises the stored server maxima from a status response, then turns any gap between server and
 * seen maxima into sticky flags, both for fixed enum kinds and for per-category keys built at
 * runtime. UI code reads the flags with isItemNew or isDynamicNew; after showing content it calls
 * markViewSeen or markDynamicSeen, and clearItemNew or clearDynamicNew.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.state;

import com.google.common.base.Joiner;
import com.renvivel.ycf.database.more.types.CategoryType;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetStatusResponse;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TemplateCategoryStatus;
import com.pf.common.utility.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class NewBadgeState {
    private final NetworkManager networkManager;

    /**
     * Newest template id reported by the server for each data kind; only updateServerMaxTid raises
     * it, and markViewSeen copies it into the seen maximum.
     */
    private final HashMap<BadgeDataType, Long> serverMaxTids;
    /**
     * Newest id the user has seen for each view; an item turns new when the server maximum for its
     * data kind exceeds this value.
     */
    private final HashMap<BadgeViewType, Long> seenMaxTids;
    /**
     * Sticky new flags per item: once true, a flag stays true until clearItemNew, whatever the
     * server or seen ids do.
     */
    private final HashMap<BadgeItemType, Boolean> itemNewFlags;

    /**
     * The dynamic maps are keyed by dynamicKey strings such as "TemplateCategory_42". They hold
     * entries only for ids that loadDynamicPrefs has loaded during updateBadges, so they start
     * empty on every construction.
     */
    private final HashMap<String, Long> dynamicServerMaxIds;
    private final HashMap<String, Long> dynamicSeenMaxIds;
    private final HashMap<String, Boolean> dynamicNewFlags;

    /**
     * Preference keys embed the enum constant name, e.g. serverMaxTidKey(Collage) gives
     * "NewBadgeState.Server_MAX_TID(Collage)"; renaming a constant orphans its stored value.
     */
    private static String serverMaxTidKey(final BadgeDataType badgeDataType) { return "NewBadgeState.Server_MAX_TID(" + badgeDataType + ")"; }
    private static String seenMaxTidKey(final BadgeViewType badgeViewType) { return "NewBadgeState.Seen_MAX_TID(" + badgeViewType + ")"; }
    private static String itemNewKey(final BadgeItemType badgeItemType) { return "NewBadgeState.IS_NEW(" + badgeItemType + ")"; }
    private static String dynamicServerMaxIdKey(final String dynamicKey) { return "NewBadgeState.Server_MAX_ID(" + dynamicKey + ")"; }
    private static String dynamicSeenMaxIdKey(final String dynamicKey) { return "NewBadgeState.Seen_MAX_ID(" + dynamicKey + ")"; }
    /**
     * Shares the IS_NEW prefix with itemNewKey, but dynamic keys carry an underscore and an id,
     * e.g. "NewBadgeState.IS_NEW(TemplatePreview_7)", so they differ from the enum-named item
     * keys.
     */
    private static String dynamicNewKey(final String dynamicKey) { return "NewBadgeState.IS_NEW(" + dynamicKey + ")"; }

    public NewBadgeState(final NetworkManager networkManager) {
        this.networkManager = networkManager;
        serverMaxTids = new HashMap<BadgeDataType, Long>();
        seenMaxTids   = new HashMap<BadgeViewType, Long>();
        itemNewFlags  = new HashMap<BadgeItemType, Boolean>();
        dynamicServerMaxIds = new HashMap<String, Long>();
        dynamicSeenMaxIds   = new HashMap<String, Long>();
        dynamicNewFlags     = new HashMap<String, Boolean>();
        // Every constant of the three fixed enums is preloaded, defaulting to 0 or false, which is
        // why the unboxing gets elsewhere in this class find a value for each fixed key.
        for (final BadgeDataType badgeDataType : BadgeDataType.values()) { serverMaxTids.put(badgeDataType, PreferenceHelper.getLong(serverMaxTidKey(badgeDataType), 0L)); }
        for (final BadgeViewType badgeViewType : BadgeViewType.values()) { seenMaxTids.put(badgeViewType, PreferenceHelper.getLong(seenMaxTidKey(badgeViewType), 0L)); }
        for (final BadgeItemType badgeItemType : BadgeItemType.values()) { itemNewFlags.put(badgeItemType, PreferenceHelper.getBoolean(itemNewKey(badgeItemType), false)); }
        Log.info("NewBadgeState", "constructed");
    }

    public boolean isItemNew(final BadgeItemType badgeItemType) { return itemNewFlags.get(badgeItemType); }

    /**
     * Raises the stored server maximum of each fixed kind from the response and propagates the
     * item flags once if any rose. It then does the same per template category for collage and
     * frame categories. It fires a single notifyBadgeStateChanged, and only if some fixed or
     * dynamic maximum changed.
     */
    public void updateBadges(final GetStatusResponse getStatusResponse) {
        boolean serverMaxTidUpdateFlag = false;

        {// collage
            final long newMaxTid = getStatusResponse.getCollageVersion();
            serverMaxTidUpdateFlag |= updateServerMaxTid(BadgeDataType.Collage, newMaxTid);
        }

        {// effect
            final long newMaxTid = getStatusResponse.getVersion(CategoryType.EFFECTS);
            serverMaxTidUpdateFlag |= updateServerMaxTid(BadgeDataType.Effect, newMaxTid);
        }

        {// frame
            final long newMaxTid = getStatusResponse.getVersion(CategoryType.FRAMES);
            serverMaxTidUpdateFlag |= updateServerMaxTid(BadgeDataType.Frame, newMaxTid);
        }

        {// notice
            final long newMaxTid = getStatusResponse.getNoticeVersion();
            serverMaxTidUpdateFlag |= updateServerMaxTid(BadgeDataType.Notice, newMaxTid);
        }

        {// image chef
            final long newMaxTid = getStatusResponse.getVersion(CategoryType.IMAGECHEFS);
            serverMaxTidUpdateFlag |= updateServerMaxTid(BadgeDataType.ImageChef, newMaxTid);
        }

        {// bubble
            final long newMaxTid = getStatusResponse.getVersion(CategoryType.BUBBLETEXT);
            serverMaxTidUpdateFlag |= updateServerMaxTid(BadgeDataType.Bubble, newMaxTid);
        }

        {// 16:9 fun sticker category
            final long newMaxTid = getStatusResponse.getVersion(CategoryType.FUN_STICKER_16TO9);
            serverMaxTidUpdateFlag |= updateServerMaxTid(BadgeDataType.FunSticker16To9, newMaxTid);
        }

        // Propagation runs only after a real increase; an unchanged response leaves every flag as
        // it was.
        if (serverMaxTidUpdateFlag) {
            propagateItemBadges();
        }

        // Either status may be null and is then skipped; the same category ids feed both the
        // TemplateCategory and the TemplatePreview badges.
        final TemplateCategoryStatus[] templateCategoryStatuses = {
            getStatusResponse.getCategoryStatus(CategoryType.COLLAGES),
            getStatusResponse.getCategoryStatus(CategoryType.FRAMES)
        };

        for (final TemplateCategoryStatus templateCategoryStatus : templateCategoryStatuses) {
            if (templateCategoryStatus == null) {
                continue;
            }
            final Map<Long, TemplateCategoryStatus.Category> categories = templateCategoryStatus.getCategories();
            for (final TemplateCategoryStatus.Category category : categories.values()) {
                final long categoryId = category.getCategoryId();
                // A parent without a positive maxTid of its own takes the largest value among its
                // subcategories.
                final long maxTid = getMaxTid(category);

                // Loading must come before updating: updateDynamicServerMaxTid returns false for
                // keys not yet in the map, and this call also refreshes the cached values from
                // preferences.
                loadDynamicPrefs(DynamicBadgeName.TemplateCategory, categoryId);

                final boolean categoryUpdateFlag = updateDynamicServerMaxTid(DynamicBadgeName.TemplateCategory, categoryId, maxTid);
                serverMaxTidUpdateFlag |= categoryUpdateFlag;
                // Only a risen maximum can turn the dynamic badge on, and the flag is then sticky,
                // just like the fixed item flags.
                if (categoryUpdateFlag) {
                    propagateDynamicBadge(DynamicBadgeName.TemplateCategory, categoryId);
                }

                loadDynamicPrefs(DynamicBadgeName.TemplatePreview, categoryId);

                final boolean previewUpdateFlag = updateDynamicServerMaxTid(DynamicBadgeName.TemplatePreview, categoryId, maxTid);
                serverMaxTidUpdateFlag |= previewUpdateFlag;
                if (previewUpdateFlag) {
                    propagateDynamicBadge(DynamicBadgeName.TemplatePreview, categoryId);
                }
            }
        }

        // By now the accumulated flag also covers category-level changes, so listeners are told
        // once per call rather than once per category.
        if (serverMaxTidUpdateFlag) {
            networkManager.notifyBadgeStateChanged();
        }
    }

    /**
     * Recursive: a positive maxTid of the category's own wins outright; otherwise the result is
     * the maximum over its subcategories, seeded with its own value. Example: own 0 with
     * subcategories 5 and 8 gives 8; with no subcategories, or only non-positive ones, its own
     * value (possibly 0 or negative) is returned.
     */
    private long getMaxTid(final TemplateCategoryStatus.Category category) {
        long maxTid = category.getMaxTid();
        if (maxTid <= 0) {
            final Map<Long, TemplateCategoryStatus.Category> subCategories = category.getSubCategories();
            for (final TemplateCategoryStatus.Category subCategory : subCategories.values()) {
                final long subMaxTid = getMaxTid(subCategory);
                if (subMaxTid > maxTid) {
                    maxTid = subMaxTid;
                }
            }
        }
        return maxTid;
    }

    /**
     * Only moves forward: an equal value returns false, and a lower one is logged and ignored (old
     * 7, new 5 returns false). A higher value is stored in memory and in preferences, and the
     * method returns true.
     */
    private boolean updateServerMaxTid(final BadgeDataType badgeDataType, final long newMaxTid) {
        final long oldMaxTid = serverMaxTids.get(badgeDataType);
        if (oldMaxTid == newMaxTid) {
            return false;
        }
        if (oldMaxTid > newMaxTid) {
            Log.error("NewBadgeState", "oldValue > newValue");
            return false;
        }
        serverMaxTids.put(badgeDataType, newMaxTid);
        PreferenceHelper.setLong(serverMaxTidKey(badgeDataType), newMaxTid);
        return true;
    }

    /**
     * Aggregate flags come first: Extras turns on if Collage, Effect or Frame is already flagged,
     * and More turns on if Extras or Notice is. These checks read the flags as they stand before
     * the per-item updates below, so an item first flagged in this call feeds the aggregates on a
     * later propagation. ImageChef, Bubble and FunSticker16To9 items never feed the aggregates.
     */
    private void propagateItemBadges() {
        final boolean isCollageNew = itemNewFlags.get(BadgeItemType.CollageItem);
        final boolean isEffectNew = itemNewFlags.get(BadgeItemType.EffectItem);
        final boolean isFrameNew = itemNewFlags.get(BadgeItemType.FrameItem);
        boolean isExtrasFlagNew = itemNewFlags.get(BadgeItemType.ExtrasItem);

        if (!isExtrasFlagNew) {
            isExtrasFlagNew = isCollageNew || isEffectNew || isFrameNew;
            if (isExtrasFlagNew) {
                itemNewFlags.put(BadgeItemType.ExtrasItem, true);
                PreferenceHelper.setBoolean(itemNewKey(BadgeItemType.ExtrasItem), true);
            }
        }

        final boolean isNoticeFlagNew = itemNewFlags.get(BadgeItemType.NoticeItem);
        final boolean isMoreFlagNew = itemNewFlags.get(BadgeItemType.MoreItem);
        if (!isMoreFlagNew) {
            final boolean isMoreNew = isExtrasFlagNew || isNoticeFlagNew;
            if (isMoreNew) {
                itemNewFlags.put(BadgeItemType.MoreItem, true);
                PreferenceHelper.setBoolean(itemNewKey(BadgeItemType.MoreItem), true);
            }
        }

        // Each listed item turns new when the server maximum for its view's data kind is above the
        // seen maximum of that view.
        updateItemFromView(BadgeItemType.CollageItem, BadgeViewType.CollageView);
        updateItemFromView(BadgeItemType.EffectItem, BadgeViewType.EffectView);
        updateItemFromView(BadgeItemType.FrameItem, BadgeViewType.FrameView);
        updateItemFromView(BadgeItemType.ImageChefItem, BadgeViewType.ImageChefView);
        updateItemFromView(BadgeItemType.NoticeItem, BadgeViewType.NoticeView);
        updateItemFromView(BadgeItemType.BubbleItem, BadgeViewType.BubbleView);
        updateItemFromView(BadgeItemType.FunSticker16To9, BadgeViewType.FunSticker16To9);
    }

    /**
     * A flag that is already true is left alone, so items stay new until cleared. Example: server
     * Effect 12 with seen EffectView 10 sets EffectItem true; equal values leave it false.
     */
    private void updateItemFromView(final BadgeItemType badgeItemType, final BadgeViewType badgeViewType) {
        final boolean oldIsItemNew = itemNewFlags.get(badgeItemType);
        if (oldIsItemNew) { // old state is new, do not update
            return;
        }

        final long seenMaxTid = seenMaxTids.get(badgeViewType);
        final boolean isItemNew = serverMaxTids.get(dataTypeForView(badgeViewType)) > seenMaxTid;
        if (isItemNew) {
            itemNewFlags.put(badgeItemType, true);
            PreferenceHelper.setBoolean(itemNewKey(badgeItemType), true);
        }
    }

    /**
     * Only resets the flag and does not touch the seen ids, so the next propagation sets it again
     * unless markViewSeen has raised the seen maximum.
     */
    public void clearItemNew(final BadgeItemType badgeItemType) {
        itemNewFlags.put(badgeItemType, false);
        PreferenceHelper.setBoolean(itemNewKey(badgeItemType), false);
    }

    /**
     * Maps each view to the data kind whose server maximum it is compared with; null is returned
     * for a view without a case here.
     */
    private static BadgeDataType dataTypeForView(final BadgeViewType badgeViewType) {
        if (badgeViewType == BadgeViewType.CollageView) {
            return BadgeDataType.Collage;
        }
        if (badgeViewType == BadgeViewType.EffectView) {
            return BadgeDataType.Effect;
        }
        if (badgeViewType == BadgeViewType.FrameView) {
            return BadgeDataType.Frame;
        }
        if (badgeViewType == BadgeViewType.NoticeView) {
            return BadgeDataType.Notice;
        }
        if (badgeViewType == BadgeViewType.ImageChefView) {
            return BadgeDataType.ImageChef;
        }
        if (badgeViewType == BadgeViewType.BubbleView) {
            return BadgeDataType.Bubble;
        }
        if (badgeViewType == BadgeViewType.FunSticker16To9) {
            return BadgeDataType.FunSticker16To9;
        }
        return null;
    }

    /**
     * Copies the current server maximum into the seen maximum, so the view's item will not turn
     * new again until the server reports a higher id; it does not clear the item flag.
     */
    public void markViewSeen(final BadgeViewType badgeViewType) {
        final BadgeDataType badgeDataType = dataTypeForView(badgeViewType);
        final long maxTid = serverMaxTids.get(badgeDataType);
        seenMaxTids.put(badgeViewType, maxTid);
        PreferenceHelper.setLong(seenMaxTidKey(badgeViewType), maxTid);
    }

    /**
     * Every fixed view is preloaded by the constructor, so the logged fallback of 0 applies only
     * to a view with no entry.
     */
    public long getSeenMaxTid(final BadgeViewType type) {
        final Long maxTid = seenMaxTids.get(type);
        if (maxTid != null) {
            return maxTid;
        }

        Log.error("NewBadgeState",
                Joiner.on("").useForNull("null").join(Arrays.asList("id is null, type: ", type)));
        return 0l;
    }

    /**
     * Example: TemplateCategory with id 42 gives "TemplateCategory_42".
     */
    private static String dynamicKey(final DynamicBadgeName name, final String id) {
        return name + "_" + id;
    }

    /**
     * Overwrites the in-memory entries for one key with the persisted values (defaults 0, 0 and
     * false), creating the entries on first use.
     */
    private void loadDynamicPrefs(final DynamicBadgeName name, final long id) {
        final String key = dynamicKey(name, String.valueOf(id));
        final Long serverMaxId = PreferenceHelper.getLong(dynamicServerMaxIdKey(key), 0L);
        dynamicServerMaxIds.put(key, serverMaxId);
        final Long seenMaxId = PreferenceHelper.getLong(dynamicSeenMaxIdKey(key), 0L);
        dynamicSeenMaxIds.put(key, seenMaxId);
        final boolean isItemNew = PreferenceHelper.getBoolean(dynamicNewKey(key), false);
        dynamicNewFlags.put(key, isItemNew);
    }

    /**
     * Same forward-only rule as updateServerMaxTid, except that a key never loaded yields false.
     */
    private boolean updateDynamicServerMaxTid(final DynamicBadgeName name, final long id, final long newMaxId) {
        final String key = dynamicKey(name, String.valueOf(id));
        final Long oldMaxId = dynamicServerMaxIds.get(key);
        if (oldMaxId == null) {
            return false;
        }

        // oldMaxId is a boxed Long and newMaxId a long, so == unboxes and compares the numbers
        // rather than references.
        if (oldMaxId == newMaxId) {
            return false;
        }
        if (oldMaxId > newMaxId) {
            Log.error("NewBadgeState", "oldValue > newValue");
            return false;
        }
        dynamicServerMaxIds.put(key, newMaxId);
        PreferenceHelper.setLong(dynamicServerMaxIdKey(key), newMaxId);
        return true;
    }

    /**
     * Dynamic counterpart of updateItemFromView: a true flag stays true; otherwise the flag is set
     * when the server maximum exceeds the seen one, e.g. server 9 and seen 4.
     */
    private void propagateDynamicBadge(final DynamicBadgeName name, final long id) {
        final String key = dynamicKey(name, String.valueOf(id));
        final boolean isItemNew = dynamicNewFlags.get(key);
        if (isItemNew) { // old state is new, do not update
            return;
        }

        final long seenMaxId = dynamicSeenMaxIds.get(key);
        final boolean newBadge = dynamicServerMaxIds.get(key) > seenMaxId;
        if (newBadge) {
            dynamicNewFlags.put(key, true);
            PreferenceHelper.setBoolean(dynamicNewKey(key), true);
        }
    }

    /**
     * Returns false for ids this instance has not loaded through updateBadges, instead of
     * consulting preferences.
     */
    public boolean isDynamicNew(final DynamicBadgeName name, final long id) {
        final String key = dynamicKey(name, String.valueOf(id));
        return !dynamicNewFlags.containsKey(key) ? false : dynamicNewFlags.get(key);
    }

    /**
     * Writes false even for an id never loaded, which creates its entry.
     */
    public void clearDynamicNew(final DynamicBadgeName name, final long id) {
        final String key = dynamicKey(name, String.valueOf(id));
        dynamicNewFlags.put(key, false);
        PreferenceHelper.setBoolean(dynamicNewKey(key), false);
    }

    /**
     * An unloaded key logs an error and reports 0.
     */
    public long getDynamicSeenMaxTid(final DynamicBadgeName name, final long id) {
        final String key = dynamicKey(name, String.valueOf(id));
        final Long maxId = dynamicSeenMaxIds.get(key);
        if (maxId != null) {
            return maxId.longValue();
        }

        Log.error("NewBadgeState",
                Joiner.on("").useForNull("null").join(Arrays.asList("id is null, type: ", key)));
        return 0l;
    }

    /**
     * Does nothing until updateBadges has loaded this key; after that, the seen maximum becomes
     * the server maximum, so the badge does not reappear for the same ids.
     */
    public void markDynamicSeen(final DynamicBadgeName name, final long id) {
        final String key = dynamicKey(name, String.valueOf(id));
        final Long maxId = dynamicServerMaxIds.get(key);
        if (maxId == null) {
            return;
        }
        dynamicSeenMaxIds.put(key, maxId);
        PreferenceHelper.setLong(dynamicSeenMaxIdKey(key), maxId);
    }

    /**
     * The constant names of this and the public enums below appear in stored preference keys.
     */
    private enum BadgeDataType {
        Notice,
        Effect,
        Frame,
        Collage,
        ImageChef,
        Bubble,
        FunSticker16To9,
    }

    public enum BadgeViewType {
        NoticeView,
        EffectView,
        FrameView,
        CollageView,
        ImageChefView,
        BubbleView,
        FunSticker16To9,
    }

    public enum DynamicBadgeName {
        TemplateCategory,
        TemplatePreview,
    }

    /**
     * MoreItem and ExtrasItem are derived from other item flags in propagateItemBadges rather than
     * from a view comparison.
     */
    public enum BadgeItemType {
        MoreItem,
        NoticeItem,
        ExtrasItem,
        EffectItem,
        FrameItem,
        CollageItem,
        ImageChefItem,
        BubbleItem,
        CutoutItem,
        FunSticker16To9,
    }
}
