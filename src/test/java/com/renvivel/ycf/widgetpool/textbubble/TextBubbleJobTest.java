package com.renvivel.ycf.widgetpool.textbubble;

import static com.renvivel.ycf.widgetpool.EditorTestSupport.appliedBy;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.openEditor;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.kernelctrl.status.StatusManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextBubbleJobTest {

    @Test
    public void theDefaultBubbleIsAppliedToThePhoto() throws Exception {
        Bitmap photo = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        final EditViewActivity activity = openEditor(photo, null);
        activity.findViewById(R.id.bottomToolBarTextBubbleBtn).performClick();
        waitFor(() -> activity.findViewById(R.id.textBubbleView) != null
                && ((TextBubbleView) activity.findViewById(R.id.textBubbleView)).getWidth() > 0);
        final View apply = activity.findViewById(R.id.topToolBarApplyBtn);
        waitFor(apply::isEnabled);
        apply.performClick();

        Bitmap result = appliedBy(StatusManager.Panel.PANEL_TEXT_BUBBLE);
        assertEquals(200, result.getWidth());
    }
}
