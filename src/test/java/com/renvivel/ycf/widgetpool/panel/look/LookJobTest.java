package com.renvivel.ycf.widgetpool.panel.look;

import static com.renvivel.ycf.widgetpool.EditorTestSupport.appliedBy;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.openEditor;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.shownIn;
import static com.renvivel.ycf.widgetpool.EditorTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.widgetpool.toolbar.BottomToolBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The looks job: in the beautify mode on a face photo, a look is chosen from the list, previewed and applied. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LookJobTest {

    @Test
    public void aChosenLookIsApplied() throws Exception {
        Bitmap photo = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 160, 130));
        Intent beautify = new Intent();
        BottomToolBar.BottomMode.FACE_BEAUTIFY.applyTo(beautify);
        EditViewActivity activity = openEditor(photo, beautify);
        activity.findViewById(R.id.bottomToolBarLookBtn).performClick();

        final RecyclerView looks = shownIn(activity, R.id.lookRecyclerView);
        waitFor(() -> looks.findViewHolderForAdapterPosition(0) != null);
        looks.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The look's name shows once the engine has rendered its preview.
        final TextView name = activity.findViewById(R.id.lookNameTextView);
        waitFor(() -> "Natural".contentEquals(name.getText()));

        activity.findViewById(R.id.topToolBarApplyBtn).performClick();
        assertEquals(200, appliedBy(StatusManager.Panel.PANEL_LOOK).getWidth());
    }
}
