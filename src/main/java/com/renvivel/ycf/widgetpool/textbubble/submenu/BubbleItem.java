/*
 * A checkable list cell for a text-bubble picker that inflates one of three layouts by mode and
 * draws a template's bitmap as its icon background. The constructor picks the layout and looks up
 * only the child views that layout has: the MORE layout gives only moreNewIcon, the others give
 * the icon, badge and delete button, so every setter null-checks them. setTemplate reads and fills
 * a bitmap cache the caller owns, and the delete listener receives this cell so the caller can
 * read its template or tid.
 */
package com.renvivel.ycf.widgetpool.textbubble.submenu;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;

import com.renvivel.ycf.R;
import com.renvivel.ycf.textbubble.utility.TextBubbleTemplate;
import com.renvivel.ycf.utility.BitmapUtils2;

public class BubbleItem extends FrameLayout implements Checkable {

	/**
	 * Chosen once in the constructor, the mode fixes which layout and child views exist and which
	 * template image setTemplate loads.
	 */
	public enum ItemMode {
		FULL,
		ONEROW,
		MORE,
	}

	private ItemMode mode = ItemMode.ONEROW;
	private View iconView;
	private View newBadge;
	private View deleteButton;
	private TextBubbleTemplate template;
	private long tid;

	public BubbleItem(Context context, ItemMode mode) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mode = mode;
		View root = null;
		if (mode == ItemMode.MORE) {
			root = inflater.inflate(R.layout.text_bubble_bubble_item_more, this);
			this.moreNewIcon = root.findViewById(R.id.bubbleMoreNewIcon);
		} else if (mode == ItemMode.ONEROW) {
			root = inflater.inflate(R.layout.text_bubble_bubble_item, this);
			this.iconView = root.findViewById(R.id.tbBubbleItemIcon);
			this.newBadge = root.findViewById(R.id.bubbleItemNewIcon);
			this.deleteButton = root.findViewById(R.id.bubbleDeleteBtn);
		} else {
			root = inflater.inflate(R.layout.text_bubble_bubble_item_full, this);
			this.iconView = root.findViewById(R.id.tbBubbleItemIcon);
			this.newBadge = root.findViewById(R.id.bubbleItemNewIcon);
			this.deleteButton = root.findViewById(R.id.bubbleDeleteBtn);
		}
		// New cells start with the badge hidden; in MORE mode newBadge is null and this call does
		// nothing.
		setNewBadgeVisible(false);
	}

	public TextBubbleTemplate getTextBubbleTemplate() {
		return template;
	}

	/**
	 * Set only in MORE mode and null otherwise; the adapter changes its visibility directly.
	 */
	public View moreNewIcon;

    /**
     * The template is stored even when nothing is drawn, as in MORE mode where iconView is null.
     * ONEROW loads the full image and FULL the thumbnail; a null result is not cached and clears
     * the icon background.
     */
    @TargetApi(16)
	public void setTemplate(TextBubbleTemplate template, LruCache<TextBubbleTemplate, Bitmap> cache) {
		this.template = template;
		if (iconView != null && template != null) {
			Bitmap bitmap = cache.get(template);
			// Cached bitmap missing or unusable: load it again for the current mode
			if (!BitmapUtils2.isValid(bitmap)) {
				if (mode == ItemMode.ONEROW) {
					bitmap = template.getImage();
				} else if (mode == ItemMode.FULL) {
					bitmap = template.getThumbnail();
				}
				if (bitmap != null) {
					cache.put(template, bitmap);
				}
			}
			if (bitmap == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    iconView.setBackground(null);
                } else {
                    iconView.setBackgroundDrawable(null);
                }

			} else {
                BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
                bitmapDrawable.setFilterBitmap(true);
                bitmapDrawable.setAntiAlias(true);
                bitmapDrawable.setDither(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    iconView.setBackground(bitmapDrawable);
                } else {
                    iconView.setBackgroundDrawable(bitmapDrawable);
                }
			}
		}
	}

	public void setNewBadgeVisible(boolean visible) {
		if (newBadge != null) {
			if (visible) {
				newBadge.setVisibility(View.VISIBLE);
			} else {
				newBadge.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void setChecked(boolean checked) {
		setSelected(checked);
	}

	@Override
	public boolean isChecked() {
		return isSelected();
	}

	@Override
	public void toggle() {
	}

	/**
	 * INVISIBLE keeps the button's space in the layout.
	 */
	public void setDeleteVisible(final boolean visible) {
		if (deleteButton != null) {
			if (visible) {
				deleteButton.setVisibility(View.VISIBLE);
			} else {
				deleteButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * The wrapper passes this cell, not the button, to the listener, so the caller can read getTid
	 * or the template of the cell being deleted.
	 */
	public void setOnDeleteListener(final View.OnClickListener listener) {
		if (deleteButton != null) {
			deleteButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onClick(BubbleItem.this);
				}
			});
		}
	}

	public void setTid(long tid) {
		this.tid = tid;
	}

	public long getTid() {
		return tid;
	}
}
