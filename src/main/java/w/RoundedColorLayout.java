/*
 * Each setter forwards to a helper that every constructor builds from this view, the XML
 * attributes and the default style. The one-argument constructor passes null attributes and style
 * 0.
 */
package w;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout whose rounded shape and color come from RoundedColorView.ShapeHelper.
 */
public final class RoundedColorLayout extends RelativeLayout {

    /**
     * Assigned in every constructor, so it is set once construction finishes.
     */
    private final RoundedColorView.ShapeHelper delegate;

    public RoundedColorLayout(Context context) {
        super(context);
        delegate = new RoundedColorView.ShapeHelper(this, null, 0);
    }

    public RoundedColorLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedColorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.delegate = new RoundedColorView.ShapeHelper(this, attrs, defStyleAttr);
    }

    public void setCornerRadius(float cornerRadius) {
        if (delegate != null) {
            delegate.setCornerRadius(cornerRadius);
        }
    }

    public void setCircular(boolean circular) {
        if (delegate != null) {
            delegate.setCircular(circular);
        }
    }

    public void setColor(int color) {
        if (delegate != null) {
            delegate.setColor(color);
        }
    }
}
