/*
 * Keeps a list of tag strings in step with a FlowLayout of tag views that sits inside a
 * ScrollView. Tags are added from '#'-separated input, and tapping a tag activates or deactivates
 * it. toggleLastTag activates the last tag when none is active and removes the active tag
 * otherwise. After each add or remove, the scroll view is capped at four rows of tag height.
 * Listeners hear about tag taps and list changes.
 */
package com.torletro.beautycircle.utility;

import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.torletro.beautycircle.view.widgetpool.common.TagItemView;

import java.util.ArrayList;

import org.apmem.tools.layouts.FlowLayout;

public class TagListManager {
    private final int maxTagCount;
    private View activeTagView;
    /**
     * The caller's list is kept rather than copied, and getTags returns the same instance, so
     * changes made outside also change this state.
     */
    private ArrayList<String> tags = new ArrayList<>();
    private OnTagClickListener tagClickListener;
    private OnTagsChangedListener tagsChangedListener;

    private final org.apmem.tools.layouts.FlowLayout flowLayout;
    private final ScrollView scrollView;
    private int maxHeight;

    /**
     * Shared by every tag view: a tap first selects or deselects the tag and then notifies the
     * click listener.
     */
    private final View.OnClickListener onTagClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectTag(v);

            if (tagClickListener != null) {
                tagClickListener.onTagClick(v);
            }
        }
    };

    public interface OnTagClickListener {
        void onTagClick(View tag);
    }

    public interface OnTagsChangedListener {
        void onTagsChanged();
    }

    public TagListManager(int maxTagCount, ArrayList<String> tags, org.apmem.tools.layouts.FlowLayout flowLayout) {
        this.maxTagCount = maxTagCount;
        this.tags = tags;
        this.flowLayout = flowLayout;

        // The FlowLayout's parent must be a ScrollView, or this cast throws.
        this.scrollView = (ScrollView)flowLayout.getParent();

        // Any touch on the scroll area clears the selection, and returning false lets the scroll
        // view still handle the touch.
        this.scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                deselectTag();
                return false;
            }
        });

        for (String t : tags) {
            flowLayout.addView(TagItemView.create(flowLayout, t, onTagClickHandler));
        }
    }

    public void setListeners(OnTagClickListener tagClickListener, OnTagsChangedListener tagsChangedListener) {
        this.tagClickListener = tagClickListener;
        this.tagsChangedListener = tagsChangedListener;
    }

    private void updateHeight() {
        // Posted to the view's queue, so the measurements it reads reflect the views that were
        // just added or removed.
        flowLayout.post(new Runnable() {
            @Override
            public void run() {
                if (flowLayout.getChildCount() == 0) return;

                // The cap is computed once from the first child's measured height, so 40px tags
                // give 160px, and the value is kept for later calls.
                if (maxHeight == 0) {
                    View child = flowLayout.getChildAt(0);
                    // Set to four lines as the max
                    maxHeight = child.getMeasuredHeight() * 4;
                }

                int height = flowLayout.getMeasuredHeight();
                ViewGroup.LayoutParams layoutParams = scrollView.getLayoutParams();
                // At or above the cap, the scroll view is fixed at that height and scrolled to the
                // end. Below it, the view wraps its content.
                if (height >= maxHeight) {
                    layoutParams.height = maxHeight;
                    scrollView.setLayoutParams(layoutParams);
                    scrollView.invalidate();
                    scrollView.post(new Runnable() {
                        public void run() {
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                } else {
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    scrollView.setLayoutParams(layoutParams);
                    scrollView.invalidate();
                }
            }
        });
    }

    /**
     * The limit is checked only before splitting. Example: "#red# blue#" splits into "", "red" and
     * " blue", and the blank piece is skipped while " blue" keeps its leading space.
     */
    public void addTags(String tagInput) {
        if (TextUtils.isEmpty(tagInput)) {
            return;
        }
        if (tags.size() >= maxTagCount) {
            return;
        }
        String[] newTags = tagInput.split("#");
        for (final String t : newTags) {
            if (t.trim().length() > 0) {
                tags.add(t);
                flowLayout.addView(TagItemView.create(flowLayout, t, onTagClickHandler));
                updateHeight();
            }
        }
        // The change listener fires once per call, even when no piece was added, as with input
        // "###".
        if (tagsChangedListener != null) {
            tagsChangedListener.onTagsChanged();
        }
    }

    private void removeTag(View tagView) {
        // Looks up the view's tag object in the list and removes the first equal entry. When no
        // entry is equal, the view stays and no listener fires.
        Object model = tagView.getTag();
        if (tags.remove(model) == true) {
            this.flowLayout.removeView(tagView);
            updateHeight();
            if (tagsChangedListener != null) {
                tagsChangedListener.onTagsChanged();
            }
        }
    }

    private void selectTag(View tagView) {
        // Tapping the active tag again deactivates it, and tapping another tag moves the
        // activation, so at most one tag is active.
        if (tagView == activeTagView) {
            deselectTag();
        } else {
            if (activeTagView != null) {
                activeTagView.setActivated(false);
            }
            tagView.setActivated(true);
            activeTagView = tagView;
        }
    }

    public void deselectTag() {
        // Disable active tag view
        if (activeTagView != null) {
            activeTagView.setActivated(false);
        }
        activeTagView = null;
    }

    public int getTagCount() {
        return this.tags.size();
    }
    public ArrayList<String> getTags() {
        return tags;
    }

    public void toggleLastTag() {
        // On an empty layout the last child is null, which equals the null active view, so
        // selectTag only deselects.
        if (activeTagView == null) {
            // Active last element on list if no element selected
            selectTag(flowLayout.getChildAt(flowLayout.getChildCount() - 1));
        } else {
            // Remove selected element if it exists
            removeTag(activeTagView);
            // Clears the reference to the view that was just removed, so the next toggle selects a
            // fresh last tag.
            deselectTag();
        }
    }
}
