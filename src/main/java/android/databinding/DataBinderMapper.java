/*
 * Turns a layout ID, or the tag a bound root view carries, into the generated binding for the
 * app's two data-bound screens. Any other layout gives null or 0.
 */
package android.databinding;

import android.view.View;

import com.renvivel.ycf.R;
import com.renvivel.ycf.binding.MyFunFiltersBinding;
import com.renvivel.ycf.binding.TestSettingBinding;

/**
 * Maps the app's bound layouts to their binding classes, as the data-binding compiler would
 * generate it; DataBindingUtil of com.android.databinding:library calls it.
 */
class DataBinderMapper {
    static final int TARGET_MIN_SDK = 21;

    /**
     * Compares the ID with each known layout in turn and binds the given root view. An unlisted ID
     * returns null.
     */
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        if (layoutId == R.layout.activity_my_fun_filters) {
            return MyFunFiltersBinding.bind(view, bindingComponent);
        }
        if (layoutId == R.layout.activity_test_setting) {
            return TestSettingBinding.bind(view, bindingComponent);
        }
        return null;
    }

    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }

    /**
     * The tag is the layout name plus a suffix, e.g. "layout/activity_test_setting_0" gives
     * R.layout.activity_test_setting. An unknown or null tag returns 0.
     */
    int getLayoutId(String tag) {
        if ("layout/activity_my_fun_filters_0".equals(tag)) {
            return R.layout.activity_my_fun_filters;
        }
        if ("layout/activity_test_setting_0".equals(tag)) {
            return R.layout.activity_test_setting;
        }
        return 0;
    }

    String convertBrIdToString(int id) {
        return null;
    }
}
