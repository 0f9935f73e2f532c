/*
 * Builds the rows of a best-face list from three sources: SKU packs reported by SkuManager, saved
 * custom face templates, and built-in default templates. The constructor fills the lists once and
 * sets up a photo loader whose memory cache gets 15% of memory. getItemAt maps a flat list
 * position onto front, SKU, deletable and non-deletable segments, and getView, getItemViewType and
 * isItemSelected all resolve positions through it. The delete listener removes a custom entry from
 * the backing list and refreshes the view.
 */
package com.renvivel.ycf.widgetpool.panel.bestfacepanel;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.database.more.timestamp.SkuDetail;
import com.renvivel.ycf.kernelctrl.ActivityPhotoZoom;
import com.renvivel.ycf.kernelctrl.sku.SkuManager;
import com.renvivel.ycf.pages.librarypicker.photozoompage.kernel.ImageCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BestFacePanelItemAdapter extends BaseAdapter {
  /**
   * getCount is the sum of these four lists, so every position below it must resolve to an entry
   * in exactly one of them.
   */
  protected List<BestFaceItem.ItemData> skuItems;
  protected List<BestFaceItem.ItemData> frontItems;
  protected List<BestFaceItem.ItemData> customItems;
  protected List<BestFaceItem.ItemData> rearItems;

  /**
   * With FRONT, rearItems is placed before customItems; with REAR, customItems comes first and
   * rearItems follows.
   */
  protected DeletableItemPosition deletePosition = DeletableItemPosition.FRONT;

  public boolean deletable = false;
  private Context context;

  private ActivityPhotoZoom imageLoader;

  /**
   * Only stored and returned here; isItemSelected reads each ItemData's own selected flag instead.
   */
  public int selectedPosition = -1;
  public String customTitle = null;
  public String defaultTitle = null;
  public String lastTag = null;

  public BestFacePanelItemAdapter(Context context) {
    this.context = context;
    skuItems = new ArrayList<BestFaceItem.ItemData>();
    frontItems = new ArrayList<BestFaceItem.ItemData>();
    customItems = new ArrayList<BestFaceItem.ItemData>();
    rearItems = new ArrayList<BestFaceItem.ItemData>();

    // The context must be an Activity, because both the loader and its cache are tied to that
    // Activity and its fragment manager.
    imageLoader = ActivityPhotoZoom.forActivity((Activity) this.context);
    ImageCache.PhotoZoomConfig config = new ImageCache.PhotoZoomConfig(this.context, null);
    config.decodeWithFullSize = false;
    config.setMemCacheSizePercent(0.15f);

    imageLoader.addImageCache(((Activity) this.context).getFragmentManager(), config);

    List<BestFaceDataCenter.FaceTemplate> bestFaces = Globals.getInstance().bestFacesList;
    // Collections.sort reorders the shared global list in place, so other code that reads it
    // afterwards sees this index order.
    Collections.sort(bestFaces, new Comparator<BestFaceDataCenter.FaceTemplate>() {
      @Override public int compare(BestFaceDataCenter.FaceTemplate lhs, BestFaceDataCenter.FaceTemplate rhs) {
        return lhs.getIndexString().compareToIgnoreCase(rhs.getIndexString());
      }
    });

    SkuManager skuManager = SkuManager.getInstance();
    for (Long id : skuManager.getAvailableIds("instant_beautify")) {
      SkuDetail skuDetail = skuManager.getSkuInfo("instant_beautify", id);
      // An SKU entry shows the localized best-face name when one exists, and falls back to the
      // SKU's own name when that lookup returns null.
      String groupPrefix = BestFaceDataCenter.LocalizedName.getLocalizedName(SkuManager.getInstance().getBestFaceData("instant_beautify", skuDetail.getGuid()));
      if (null == groupPrefix) {
        skuItems.add(new BestFaceItem.ItemData(null, skuDetail.getName(), null, skuDetail.getGuid(), BestFaceDataCenter.SourceType.SKU, false));
      }
      else {
        skuItems.add(new BestFaceItem.ItemData(null, groupPrefix, null, skuDetail.getGuid(), BestFaceDataCenter.SourceType.SKU, false));
      }
    }

    // Walks backwards, so the last template in the sorted order is listed first; its guid is its
    // index in the sorted list, for example "0" for the first.
    for (int i = bestFaces.size() - 1; i >= 0; i--) {
      BestFaceDataCenter.FaceTemplate item = bestFaces.get(i);
      customItems.add(new BestFaceItem.ItemData(item, item.getDisplayName(), item.thumbnail, String.valueOf(i), BestFaceDataCenter.SourceType.CUSTOM, false));
    }
    // Default templates are appended to the same customItems list, after the custom ones, and
    // carry the DEFAULT source type with their index as guid.
    for (int i = 0; i < Globals.getInstance().bestFaces.size(); i++) {
      BestFaceDataCenter.FaceTemplate item = Globals.getInstance().bestFaces.get(i);
      customItems.add(new BestFaceItem.ItemData(item, item.getDisplayName(), item.thumbnail, String.valueOf(i), BestFaceDataCenter.SourceType.DEFAULT, false));
    }
  }

  public enum DeletableItemPosition {
    FRONT,
    REAR
  }

  @Override public int getCount() {
    return skuItems.size() + frontItems.size() + customItems.size() + rearItems.size();
  }

  /**
   * Order is front, SKU, deletable, then non-deletable. Example with FRONT, no front or rear
   * items, 2 SKU items and 3 custom: pos 3 skips 0 front, becomes 1 after the 2 SKU items, skips 0
   * rear, and returns customItems.get(1).
   */
  public BestFaceItem.ItemData getItemAt(int pos) {
    List<BestFaceItem.ItemData> skuItems = this.skuItems;
    List<BestFaceItem.ItemData> deletableItems;

    if (deletePosition == DeletableItemPosition.FRONT) {
      deletableItems = this.rearItems;
    }
    else {
      deletableItems = this.customItems;
    }
    List<BestFaceItem.ItemData> notDeletableItems =
        deletePosition == DeletableItemPosition.REAR ? this.rearItems : this.customItems;

    BestFaceItem.ItemData itemData;
    if (pos < frontItems.size()) {
      itemData = frontItems.get(pos);
    }
    else {
      pos -= frontItems.size();
      if (pos < skuItems.size()) {
        itemData = skuItems.get(pos);
      }
      else {
        pos -= skuItems.size();
        if (pos < deletableItems.size()) {
          itemData = deletableItems.get(pos);
        }
        else {
          itemData = notDeletableItems.get(pos - deletableItems.size());
        }
      }
    }

    return itemData;
  }

  @Override public Object getItem(int arg0) {
    return getItemAt(arg0);
  }

  /**
   * Returns -1 for every position, so row ids cannot tell rows apart.
   */
  @Override @Deprecated public long getItemId(int arg0) {
    return -1;
  }

  @Override public int getViewTypeCount() {
    return 3;
  }

  /**
   * Positions inside the SKU segment get type 2 and later ones type 1. Front positions give a
   * negative difference, so they also get type 2.
   */
  @Override public int getItemViewType(int position) {
    return position - frontItems.size() < skuItems.size() ? 2 : 1;
  }

  @Override public View getView(final int position, View view, ViewGroup group) {
    final BestFaceItem layoutItem;
    if (view != null) {
      layoutItem = (BestFaceItem) view;
    }
    else {
      BestFaceItem.LayoutType layoutType = BestFaceItem.LayoutType.fromIndex(this.getItemViewType(position));
      layoutItem = new BestFaceItem(context, layoutType);
    }

    String tagString = this.getItemAt(position).thumbnailPath;
    // The tag is replaced only when the thumbnail path changes, so a recycled view keeps its old
    // ItemData while the path stays the same.
    if (layoutItem.getTag() == null || !((BestFaceItem.ItemData) layoutItem.getTag()).thumbnailPath.equals(tagString)) {
      layoutItem.setTag(this.getItemAt(position));
    }
    // The close icon is shown only for CUSTOM entries, and only while deletable is true; DEFAULT
    // and SKU rows never show it.
    layoutItem
        .setCloseIconVisible(deletable && getItemAt(position).sourceType == BestFaceDataCenter.SourceType.CUSTOM);

    {
      String dataName = getItemAt(position).displayName;
      String groupName = getItemAt(position).guid;
      // Only row 0 can have its titles overridden; customTitle replaces the text given to
      // loadImage, defaultTitle replaces the guid given to setName, and that row's thumbnail path
      // is kept in lastTag.
      if (position == 0) {
        if (customTitle != null)
          dataName = customTitle;

        if (defaultTitle != null)
          groupName = defaultTitle;
        lastTag = tagString;
      }
      layoutItem.setName(groupName);
      layoutItem.loadImage(imageLoader, dataName);
    }
    {
      layoutItem.setChecked(isItemSelected(position));
      layoutItem.setNameVisible(true);
      layoutItem.setOnItemDelete(deleteClickListener);
    }
    return layoutItem;
  }

  public boolean isItemSelected(int index) {
    return getItemAt(index).selected;
  }

  private View.OnClickListener deleteClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // The clicked view's tag must be an ItemData. Only CUSTOM entries are deleted.
      BestFaceItem.ItemData tag = (BestFaceItem.ItemData) v.getTag();
      if (tag.sourceType == BestFaceDataCenter.SourceType.CUSTOM) {
        BestFacePresetManager.deletePreset(tag.guid);

        // Removes the first entry with a matching guid. Custom entries come before defaults in
        // customItems, so a custom guid such as "0" matches the custom entry and not the default
        // that shares it.
        for (int i = 0; i < customItems.size(); i++) {
          BestFaceItem.ItemData item = customItems.get(i);
          if (tag.guid.equals(item.guid)) {
            customItems.remove(item);
            break;
          }
        }

        notifyDataSetChanged();
      }
    }
  };

  public void setSelectedPosition(int selectedPosition) {
    this.selectedPosition = selectedPosition;
  }

  public int getSelectedPosition() {
    return selectedPosition;
  }
}
