/*
 * Base for title-less dialogs that inflate their layout once in the constructor and install it in
 * onCreate. The one-argument constructor picks a full-screen or non-full-screen theme from the
 * activity window's FLAG_FULLSCREEN bit. findViewById searches only the inflated content view, so
 * subclasses can look up views in their constructors before onCreate runs.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.pf.common.widget.R;

public abstract class BaseDialog extends Dialog {

    private final View contentView;
    private final Activity activity;

    public BaseDialog(Activity activity, int contentLayoutId) {
        this(activity, contentLayoutId, getThemeRes(activity));
    }

    public BaseDialog(Activity activity, int contentLayoutId, int themeId) {
        super(activity, themeId);
        this.activity = activity;
        // Must come before setContentView, which happens only in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        contentView = LayoutInflater.from(getContext()).inflate(contentLayoutId, null, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(contentView);
    }

    public final View getContentView() {
        return contentView;
    }


    public final Activity getActivity() {
        return activity;
    }

    private static boolean isFullScreen(Window window) {
        // A nonzero result of the mask means the flag is set.
        return (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) > 0;
    }

    static int getThemeRes(Activity activity) {
        return isFullScreen(activity.getWindow()) ?
                R.style.FullScreenBaseDialog : R.style.NonFullScreenBaseDialog;
    }

    @Override
    public View findViewById(final int id) {
        return contentView.findViewById(id);
    }
}
