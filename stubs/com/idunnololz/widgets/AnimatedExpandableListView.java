// Stand-in for the third-party AnimatedExpandableListView widget (not served by a registry): an
// ExpandableListView whose expand and collapse fade the list back in, with the members the app calls.
package com.idunnololz.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class AnimatedExpandableListView extends ExpandableListView {

    private static final int ANIMATION_DURATION = 200;

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Expands the group and fades its rows in. */
    public boolean expandGroupWithAnimation(int groupPos) {
        boolean expanded = expandGroup(groupPos, true);
        fadeIn();
        return expanded;
    }

    /** Collapses the group and fades the list back in. */
    public boolean collapseGroupWithAnimation(int groupPos) {
        boolean collapsed = collapseGroup(groupPos);
        fadeIn();
        return collapsed;
    }

    private void fadeIn() {
        setAlpha(0.5f);
        animate().alpha(1f).setDuration(ANIMATION_DURATION).start();
    }
}
