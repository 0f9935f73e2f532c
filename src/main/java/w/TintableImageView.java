/*
 * Applies a state-dependent tint. Whenever the tint list or the drawable state changes, updateTint
 * picks the color for the current state and sets it as a color filter.
 */
package w;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * An image view tinted by a color list that follows its state (pressed, selected ...).
 */
public class TintableImageView extends AppCompatImageView {
    private ColorStateList tint;

    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Null removes the tint.
     */
    public void setColorFilter(ColorStateList tint) {
        this.tint = tint;
        updateTint();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Runs on every state change, so pressing or selecting the view switches the tint color.
        updateTint();
    }

    private void updateTint() {
        if (tint == null) {
            clearColorFilter();
        } else {
            // SRC_IN keeps the drawable's alpha and replaces its colors. The default color is used
            // when no state in the list matches.
            setColorFilter(tint.getColorForState(getDrawableState(), tint.getDefaultColor()), PorterDuff.Mode.SRC_IN);
        }
    }
}
