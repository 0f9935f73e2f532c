/*
 * Supplies a flat grid of collage templates for the current number of images, with a fixed "More"
 * tile at position 0 before the templates. The frame count is read once from the StatusManager
 * image ids when the adapter is built and used as the key into every template list. Positions
 * after 0 map to templates by subtracting one and then walking each ItemType's regular list
 * followed by its random list. Selection, delete mode and thumbnail caching are held here, and
 * release() closes the memory-only cache.
 */
package com.renvivel.ycf.widgetpool.panel.collagePanel;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.ActivityPhotoZoom;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.state.NewBadgeState;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.pages.librarypicker.photozoompage.kernel.ImageCache;
import com.renvivel.ycf.widgetpool.collageBasicView.CollageTemplateSource;

import java.util.List;

public class CollagePanelGridAdapter extends BaseAdapter {

	private Context context;
	private ActivityPhotoZoom imageLoader;

	private CollageTemplateSource templateSource;

	/**
	 * -1 means nothing is selected; the constructor starts it there.
	 */
	private int selectedIndex = 0;
	private boolean selectMode;
	/**
	 * Captured in the constructor, so later changes to the image list are not reflected.
	 */
	private int frameCount;
	private View.OnClickListener deleteListener;

	@Override
	public int getCount()
	{
		int random, regular;
		random = regular = 0;

		for (CollageTemplateSource.ItemType type : CollageTemplateSource.ItemType.values()) {
			random += templateSource.randomTemplates.get(type).get(frameCount).size();
			regular += templateSource.regularTemplates.get(type).get(frameCount).size();
		}
		// The extra 1 is the More tile at position 0.
		return random + regular + 1;
	}

	@Override
	public Object getItem(int position)
	{
		return getTemplateItem(position);
	}

	/**
	 * Position must be at least 1, since position 0 is the More tile and has no template. Position
	 * 1 is the first regular template of the first ItemType; once a type's regular and random
	 * lists are used up, the next type follows.
	 */
	public CollageTemplateSource.TemplateItem getTemplateItem(int position) {
		List<CollageTemplateSource.TemplateItem> templates = null;
		int childPosition = position-1;
		for (CollageTemplateSource.ItemType type : CollageTemplateSource.ItemType.values()) {
			templates = templateSource.regularTemplates.get(type).get(frameCount);
			if (childPosition < templates.size()) {
				break;
			}
			childPosition -= templates.size();
			templates = templateSource.randomTemplates.get(type).get(frameCount);
			if (childPosition < templates.size()) {
				break;
			}
			childPosition -= templates.size();
		}
		return templates.get(childPosition);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		CollagePanelItem view = null;
		if (convertView == null) {
			view = new CollagePanelItem(context, R.layout.collage_panel_grid_item);
			view.setOnDeleteListener(deleteListener);
		} else {
			view = (CollagePanelItem)convertView;
		}	    
		// The tag holds the grid position as an Integer.
		view.setTag(Integer.valueOf(position));     

		// Position 0 always renders as the More tile, with a new badge when the network manager
		// reports new collage items.
		if (position == 0) {
			view.setDisplayMode(CollagePanelItem.DisplayMode.MORE);
			final NetworkManager netMgr = NetworkManager.getInstance();
			if(netMgr != null && view.moreNewIcon != null) {
				boolean moreNew = netMgr.getNewBadgeState().isItemNew(NewBadgeState.BadgeItemType.CollageItem);
				view.moreNewIcon.setVisibility(moreNew ? View.VISIBLE : View.INVISIBLE);
			}
		}
		else {
			// Recycled views may have shown the More tile, so its badge is hidden again here.
			if(view.moreNewIcon != null)
				view.moreNewIcon.setVisibility(View.INVISIBLE);

			CollageTemplateSource.TemplateItem item = getTemplateItem(position);

			if (item.direction == CollageTemplateSource.ItemDirection.LANDSCAPE) {
				view.setDisplayMode(CollagePanelItem.DisplayMode.LANDSCAPE);
			} else {
				view.setDisplayMode(CollagePanelItem.DisplayMode.PORTRAIT);
			}
			view.loadPreview(imageLoader, item.folderPath.concat(item.thumbnailName));

			// Close buttons show only in delete mode and only on regular templates.
			if (selectMode && isDeletable(position)) {
				view.setCloseButtonVisible(true);
			}
			else {
				view.setCloseButtonVisible(false);
			}

			view.setImageChecked(position == selectedIndex);

			view.setNewIconVisible(item.isNew);
		}
		return view;
	}

	public CollagePanelGridAdapter(Context context, View.OnClickListener onDeleteClickListener)
	{
		super();

		this.context = context;
		templateSource = CollageTemplateSource.getInstance();
		// The image count is the frame count used to choose the template lists.
		frameCount = StatusManager.getInstance().getImageIds().size();
		selectedIndex = -1;
		deleteListener = onDeleteClickListener;
		this.imageLoader = ActivityPhotoZoom.forActivity((Activity) this.context);
		ImageCache.PhotoZoomConfig imgConfig = new ImageCache.PhotoZoomConfig(this.context, null);
		imgConfig.diskCacheEnabled = false;
		imgConfig.setMemCacheSizePercent(0.15f);
		imageLoader.addImageCache(((Activity) this.context).getFragmentManager(), imgConfig);
	}

	public void setCheckedView(View view, int position)
	{
		// Only marks the given view as checked; a position out of range clears selectedIndex but
		// leaves the view unchanged.
		if (position >= 0 && position < getCount()) {
			selectedIndex = position;
			((CollagePanelItem) view).setImageChecked(true);
		} else {
			selectedIndex = -1;
		}
	}

	public void setClickedPosition(int position) {
		return;
	}

	public void setSelectedPosition(int index)
	{
		selectedIndex = index;
	}

	public int getSelectedPosition()
	{
		return selectedIndex;
	}

	/**
	 * Shifts past the More tile, then applies the same regular-before-random walk as
	 * getTemplateItem. Position 0 gives -1 and returns false at once; an index in a random list
	 * goes negative and ends false on the next pass.
	 */
	public boolean isDeletable(int position) {
		int random, regular;
		int childPosition = position - 1;
		for (CollageTemplateSource.ItemType type : CollageTemplateSource.ItemType.values()) {
			if (childPosition < 0) {
				break;
			}
			random = templateSource.randomTemplates.get(type).get(frameCount).size();
			regular = templateSource.regularTemplates.get(type).get(frameCount).size();
			if (childPosition < regular) {
				return true;
			}
			childPosition -= random + regular;
		}
		return false;
	}

	public boolean isDeleteMode() {
		return selectMode;
	}

	public void setDeleteMode(boolean mode) {
		selectMode = mode;
	}

	public void release() {
		imageLoader.flushCache();
		imageLoader.closeCache();
	}
}
