/*
 * Supplies the bubble-template picker's cells, merging a fixed default template, downloaded
 * templates and built-in templates into one position space. In ONEROW mode position 0 is a MORE
 * cell with no entry and position 1 is the default; in FULL mode position 0 is the default.
 * getEntry maps positions to items, getView builds or reuses BubbleItem cells and binds them
 * through a shared bitmap LruCache, and reloadDownloaded refreshes the downloaded list while
 * keeping the selection on the same item. setEditState must be called before getView, which reads
 * edit mode from it.
 */
package com.renvivel.ycf.widgetpool.textbubble.submenu;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.state.NewBadgeState;
import com.renvivel.ycf.textbubble.utility.TextBubbleParser;
import com.renvivel.ycf.textbubble.utility.TextBubbleParser.TextBubbleItem;
import com.renvivel.ycf.textbubble.utility.TextBubbleTemplate;

import java.util.List;

public class BubbleSelectAdapter extends BaseAdapter {

	public enum PanelMode {
		FULL,
		ONEROW,
	}

	private TextBubbleItem								defaultItem;
	private List<TextBubbleItem>						builtinItems;
	private List<TextBubbleItem>						downloadedItems;
	private PanelMode									panelMode	= PanelMode.ONEROW;
	private View.OnClickListener						deleteListener;
	private int											selectedIndex = -1;
	private LruCache<TextBubbleTemplate, Bitmap>		bitmapCache;
	private BubbleSubMenuFragment editState;

	public BubbleSelectAdapter(View.OnClickListener deleteListener) {
		// The default entry is parsed from a fixed asset file, apart from the loaded built-in and
		// downloaded lists.
		TextBubbleTemplate template = TextBubbleParser.parseTemplateFromAsset(TextBubbleParser.BUBBLE_FOLDER + "textbubble000.xml");
		defaultItem = new TextBubbleItem(0, 0, false, template);
		builtinItems = TextBubbleParser.loadBuiltInBubbles();
		downloadedItems = TextBubbleParser.loadDownloadedBubbles();

        this.deleteListener = deleteListener;
        // Entries are weighed in bytes by sizeOf, so the limit is the heap maximum, cast to int,
        // divided by eight.
        int cacheSize = (int) Runtime.getRuntime().maxMemory() / 8;
        bitmapCache = new LruCache(cacheSize) {
            @Override
            protected int sizeOf(Object key, Object value) {
                return sizeOfBitmap((TextBubbleTemplate) key, (Bitmap) value);
            }

            protected int sizeOfBitmap(TextBubbleTemplate template, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };

	}

    /**
     * Returns -1, not 0, when no downloaded list is loaded.
     */
    public int getDownloadedCount() {
        if (downloadedItems != null) {
            return downloadedItems.size();
        } else {
            return -1;
        }
    }

	@Override
	public int getCount() {
		// The +2 counts the MORE cell and the default cell; the +1 counts only the default cell.
		return panelMode == PanelMode.ONEROW ? (builtinItems.size() + downloadedItems.size() + 2)
				: (builtinItems.size() + downloadedItems.size() + 1);
	}

	/**
	 * Downloaded items come before built-in ones. For example, in ONEROW with 2 downloaded and 3
	 * built-in, position 4 gives newPos 2, which is not below 2, so built-in index 0 is returned.
	 */
	public TextBubbleItem getEntry(int position) {
		int newPos = position;
		if (panelMode == PanelMode.ONEROW) {
			if (position == 0) {
				return null;
			} else if (position == 1) {
				return defaultItem;
			} else {
				newPos = position - 2;
			}
		} else {
			if (position == 0) {
				return defaultItem;
			} else {
				newPos = position - 1;
			}
		}

		int dc = downloadedItems.size();
		if (newPos < dc) {
			return downloadedItems.get(newPos);
		} else {
			return builtinItems.get(newPos - dc);
		}
	}

	@Override
	public Object getItem(int i) {
		return getEntry(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		BubbleItem entry;
		// Recycled views match the position's type from getItemViewType, so a reused cell already
		// has the right mode.
		if (view == null) {
			if (panelMode == PanelMode.ONEROW) {
				if (i == 0) {
					entry = new BubbleItem(viewGroup.getContext(), BubbleItem.ItemMode.MORE);
				} else {
					entry = new BubbleItem(viewGroup.getContext(), BubbleItem.ItemMode.ONEROW);
				}
			} else {
				entry = new BubbleItem(viewGroup.getContext(), BubbleItem.ItemMode.FULL);
			}
		} else {
			entry = (BubbleItem) view;
		}

		// Only a MORE cell has moreNewIcon; its badge follows the network manager's new-badge
		// state for bubble items, and every other position hides it.
		if (i == 0) {
			NetworkManager mgr = NetworkManager.getInstance();
			if (mgr != null) {
				if (entry.moreNewIcon != null) {
					entry.moreNewIcon.setVisibility(mgr.getNewBadgeState().isItemNew(NewBadgeState.BadgeItemType.BubbleItem) ? View.VISIBLE : View.INVISIBLE);
				}
			}
		} else {
			if (entry.moreNewIcon != null) {
				entry.moreNewIcon.setVisibility(View.INVISIBLE);
			}
		}

		entry.setOnDeleteListener(deleteListener);
		TextBubbleItem item = getEntry(i);

		// item is null only for the ONEROW MORE cell, which gets no template or badges. The delete
		// button shows only in edit mode and only for downloaded templates.
		if (item != null) {
			entry.setTid(item.templateId);
			entry.setTemplate(item.template, bitmapCache);
			entry.setNewBadgeVisible(item.downloaded);
			if (editState.isInEditMode() && item.template.sourceType == TextBubbleTemplate.SourceType.DOWNLOAD) {
				entry.setDeleteVisible(true);
			} else {
				entry.setDeleteVisible(false);
			}
		}

		return entry;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0 is the ONEROW MORE cell; every other cell, including all FULL cells, is type 1.
		return panelMode == PanelMode.ONEROW && position == 0 ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	public void reloadDownloaded() {
		int oldCount = 0;
        if (downloadedItems != null) {
    		oldCount = downloadedItems.size();
    		downloadedItems.clear();
    		downloadedItems = null;
        }
		downloadedItems = TextBubbleParser.loadDownloadedBubbles();
		// Indexes 0 and 1 are fixed cells in ONEROW, index 0 only in FULL. A selection beyond them shifts by the change in
		// downloaded count; for example, selected 5 with downloads going from 2 to 3 becomes 6.
		if (selectedIndex > (panelMode == PanelMode.ONEROW ? 1 : 0)) {
			selectedIndex = selectedIndex - oldCount + downloadedItems.size();
		}
		notifyDataSetChanged();
	}


	/**
	 * Searches only downloaded items, not built-in or default ones.
	 */
	public boolean containsTid(long tid) {
		for (TextBubbleItem ti : downloadedItems) {
			if (ti.templateId == tid) {
				return true;
			}
		}
		return false;
	}

    /**
     * Does not call notifyDataSetChanged, so the list keeps its old count and cells until the
     * caller refreshes it.
     */
    public void setPanelMode(PanelMode panelMode) {
        this.panelMode = panelMode;
    }

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	public void setEditState(BubbleSubMenuFragment editState) {
		this.editState = editState;
	}

}
