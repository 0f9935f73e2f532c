/*
 * Feeds a grid of scene templates by joining two lists, firstItems then secondItems, into one run
 * of positions. In ONEROW mode an extra MORE cell takes position 0 and every template shifts up by
 * one, so getCount, getTemplateItem and isSelectable all apply the same offset. getView creates or
 * recycles a ScenePanelItem and binds its thumbnail, close button, checked state and badges from
 * the lists, selectedIndex and the editable flag. setPanelMode should be called before cells are
 * built, because the layout is picked only when a new cell is created.
 */
package com.renvivel.ycf.widgetpool.panel.scenePanel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.SceneActivity;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.state.NewBadgeState;
import com.renvivel.ycf.widgetpool.sceneBasicView.SceneTemplateSource.SceneTemplateItem;

import java.util.ArrayList;
import java.util.List;

public class ScenePanelAdapter extends BaseAdapter {
	private Context context;
	private List<SceneTemplateItem> secondItems = new ArrayList<SceneTemplateItem>();
	private List<SceneTemplateItem> firstItems = new ArrayList<SceneTemplateItem>();
	private int selectedIndex = 0;
	private SceneActivity.PanelMode panelMode;
	private View.OnClickListener listener;
	private boolean editable;

	public ScenePanelAdapter(Context context, View.OnClickListener listener) {
		super();
		this.context = context;
		// -1 means nothing is selected; it replaces the field's initial 0.
		this.selectedIndex = -1;
		this.listener = listener;
	}
	
	/**
	 * Both lists are kept by reference and no data-change notice is sent here, so the grid
	 * reflects them only after the caller refreshes it.
	 */
	public void setItems(List<SceneTemplateItem> second, List<SceneTemplateItem> first) {
		this.secondItems = second;
		this.firstItems = first;
	}

	@Override
	public int getCount() {
		// Example: 3 first items and 2 second items give 6 in ONEROW mode (MORE plus five
		// templates) and 5 in other modes.
		if (panelMode == SceneActivity.PanelMode.ONEROW) {
			return firstItems.size() + secondItems.size() + 1;
		} else {
			return firstItems.size() + secondItems.size();
		}
	}

	public SceneTemplateItem getTemplateItem(int position) {
		int pos = position;
		// in one-row mode position 0 is the MORE item
		if (panelMode == SceneActivity.PanelMode.ONEROW) {
			pos -= 1;
		}
		// Example in ONEROW mode with 3 first and 2 second items: position 4 becomes pos 3, which
		// is not below 3, so secondItems.get(0) is returned. getView never asks for position 0 in
		// this mode, since that cell is MORE.
		if (pos < firstItems.size()) {
			return firstItems.get(pos);
		} else {
			return secondItems.get(pos - firstItems.size());
		}
	}

	@Override
	public Object getItem(int position) {
		return getTemplateItem(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ScenePanelItem item = null;

		if (convertView == null) {
			// A recycled convertView keeps the layout it was first built with, so only new cells
			// follow the current mode.
			if (panelMode != null && panelMode == SceneActivity.PanelMode.ONEROW) {
				// is narrow
				item = new ScenePanelItem(context, R.layout.scene_panel_grid_item);
			} else {
				// full grid view
				item = new ScenePanelItem(context, R.layout.scene_panel_full_grid_item);
			}
			// The close listener is attached once per new cell, and recycled cells keep it.
			item.setOnCloseListener(this.listener);
		} else {
			item = (ScenePanelItem) convertView;
		}

		// The position tag travels with the view that the close listener receives, so the handler
		// can tell which cell was tapped.
		item.setTag(position);

		if (position == 0 && panelMode == SceneActivity.PanelMode.ONEROW) {
			item.setDisplayMode(ScenePanelItem.DisplayMode.MORE);
			
			NetworkManager networkManager = NetworkManager.getInstance();
			// moreNewIcon is null when the inflated layout has no such view.
			if (networkManager != null && item.moreNewIcon != null) {
				boolean isNew = networkManager.getNewBadgeState().isItemNew(NewBadgeState.BadgeItemType.ImageChefItem);
				item.moreNewIcon.setVisibility((isNew ?  View.VISIBLE : View.INVISIBLE));
			}

		} else {
			item.setDisplayMode(ScenePanelItem.DisplayMode.NORMAL);
			// Hides the badge in case this recycled cell last showed the MORE entry.
			if (item.moreNewIcon != null) {
				item.moreNewIcon.setVisibility(View.INVISIBLE);
			}

			SceneTemplateItem panelItem = getTemplateItem(position);

			// 設定新的縮圖資源，清除舊的
			item.setDisplayMode(ScenePanelItem.DisplayMode.NORMAL);
			if (panelMode == SceneActivity.PanelMode.ONEROW) {
				if (panelItem.template != null) {
					item.setThumbnail(panelItem.template, ScenePanelItem.ThumbnailSize.TINY);
				}
			} else {
				if (panelItem.template != null) {
					item.setThumbnail(panelItem.template, ScenePanelItem.ThumbnailSize.SMALL);
				} 
			}

			// Close buttons appear only in edit mode and only on cells backed by firstItems.
			if (editable && isSelectable(position)) {
				item.setCloseButtonVisible(true);
			} else {
				item.setCloseButtonVisible(false);
			}

			// Set on every bind because a recycled cell may still show another position's checked
			// state.
			item.setImageChecked((position == selectedIndex ? true : false));

			// 是否顯示NEW Icon
			item.setNewIconVisible(panelItem.selected);
		}

		return item;
	}

	public void setPendingItem(int position) {
	}

	public void markSelected(View view, int position) {
		// An out-of-range position clears the selection instead. Only the given view is checked
		// now; other cells pick up the new index when getView rebinds them.
		if (position >= 0 && position < getCount()) {
			this.selectedIndex = position;
			ScenePanelItem item = (ScenePanelItem) view;
			item.setImageChecked(true);
		} else {
			this.selectedIndex = -1;
		}
	}

	public void setPanelMode(SceneActivity.PanelMode mode) {
		this.panelMode = mode;
	}

	public void setSelectedPosition(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	public int getSelectedPosition() {
		return this.selectedIndex;
	}

	/**
	 * 判斷特定位置的Item是否可被刪除
	 * @param position 要判斷的Item位置
	 * @return true 可刪除
	 */
	public boolean isSelectable(int position) {
		boolean isRemovable = false;
		// Example with 3 first items: ONEROW allows positions 1 to 3 (0 is MORE), and other modes
		// allow 0 to 2. Positions backed by secondItems are never removable.
		if (panelMode == SceneActivity.PanelMode.ONEROW) {
			if (position > 0 && position < (firstItems.size() + 1)) {
				isRemovable = true;
			}
		} else {
			if (position < firstItems.size()) {
				isRemovable = true;
			}
		}
		return isRemovable;
	}

	/**
	 * The expanded state is the same flag that turns on close buttons in getView.
	 */
	public boolean isExpanded() {
		return editable;
	}

	public void setExpanded(boolean editable) {
		this.editable = editable;
	}
}
