package w;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pf.common.PfCommon;
import com.pf.common.widget.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private Activity activity;
    private FrameLayout root;

    @Before
    public void setUp() {
        PfCommon.init(RuntimeEnvironment.getApplication(), Collections.<String>emptyList());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    @Test
    public void pfImageViewShowsALocalImageThroughGlide() throws Exception {
        File file = new File(activity.getCacheDir(), "local.png");
        Bitmap source = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(file);
        source.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        PfImageView view = new PfImageView(activity);
        root.addView(view, new FrameLayout.LayoutParams(40, 30));
        shadowOf(Looper.getMainLooper()).idle();
        view.setImageURI(Uri.fromFile(file));
        for (int i = 0; i < 100 && !(view.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(String.valueOf(view.getDrawable()), view.getDrawable() instanceof BitmapDrawable);
        assertEquals(40, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void preferenceViewShowsItsRowAndPassesSwitchChanges() {
        final List<Boolean> changes = new ArrayList<>();
        PreferenceView row = new PreferenceView.Builder(activity)
                .setTitle("Title")
                .setValue("On")
                .setChecked(true)
                .setCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean checked) {
                        changes.add(checked);
                    }
                })
                .build();
        assertEquals("Title", ((TextView) row.findViewById(R.id.item_goto_left_text)).getText().toString());
        assertEquals("On", ((TextView) row.findViewById(R.id.item_goto_right_text)).getText().toString());
        CompoundButton toggle = (CompoundButton) row.findViewById(R.id.item_switch);
        assertEquals(View.VISIBLE, toggle.getVisibility());
        assertTrue(toggle.isChecked());
        toggle.performClick();
        assertEquals(Arrays.asList(false), changes);

        row.setEnabled(false);
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_disable_mask).getVisibility());
    }

    @Test
    public void stateDrawableViewSwitchesItsBackgroundWithItsState() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.drawable_pressed, "#FFFF0000")
                .addAttribute(R.attr.drawable_default, "#FF00FF00")
                .build();
        StateDrawableView view = new StateDrawableView(activity, attrs);
        root.addView(view, new ViewGroup.LayoutParams(10, 10));
        assertEquals(0xFF00FF00, ((ColorDrawable) view.getBackground().getCurrent()).getColor());
        view.setPressed(true);
        assertEquals(0xFFFF0000, ((ColorDrawable) view.getBackground().getCurrent()).getColor());
        view.setPressed(false);
        assertFalse(view.isPressed());
        assertEquals(0xFF00FF00, ((ColorDrawable) view.getBackground().getCurrent()).getColor());
    }
}
