package com.renvivel.ycf.widgetpool;

import static com.renvivel.ycf.widgetpool.EditorTestSupport.appliedBy;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.openEditorAt;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.waitFor;
import static org.junit.Assert.assertEquals;


import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.HorizontalGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Effects and auto tone: chosen from the tool bar, applied, read back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BasicEditJobsTest {
    @Test
    public void aChosenEffectIsAppliedToThePhoto() throws Exception {
        EditViewActivity activity = openEditorAt(R.id.bottomToolBarEditEffectBtn);
        HorizontalGridView grid = EditorTestSupport.<HorizontalGridView>shownIn(activity, R.id.effectGridView);
        waitFor(() -> grid.getAdapter().getCount() > 1);
        // Position 0 opens the download page; position 1 is the first bundled preset (mono).
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, grid.getAdapter().getItemId(1));
        // The tool bar drops taps while the viewer loads the photo for the preview; the user waits for it.
        waitFor(() -> StatusManager.getInstance().isAutoApply());
        activity.findViewById(R.id.topToolBarApplyBtn).performClick();
        // The GPU renderer is a stand-in that draws the photo unchanged: the applied step is what is read.
        assertEquals(64, appliedBy(StatusManager.Panel.PANEL_EFFECT).getWidth());
    }

    @Test
    public void autoToneIsApplied() throws Exception {
        EditViewActivity activity = openEditorAt(R.id.bottomToolBarBasicEditBtn, R.id.bottomToolBarAutoToneBtn);
        EditorTestSupport.shownIn(activity, R.id.beautifierSettingSlider);
        waitFor(() -> StatusManager.getInstance().isAutoApply());
        activity.findViewById(R.id.topToolBarApplyBtn).performClick();
        assertEquals(64, appliedBy(StatusManager.Panel.PANEL_EFFECT).getWidth());
    }
}
