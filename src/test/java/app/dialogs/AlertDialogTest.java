/*
 * Exercises AlertDialog in Robolectric. The first test checks the title, message and button views,
 * and that a button click reports its constant and dismisses the dialog. The second test checks
 * that the radio-group style reports the tapped row's index and that setInputMaxLength truncates
 * the text. Each click is recorded in clicks, so the asserts compare the whole sequence of values.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pf.common.PfCommon;
import com.pf.common.widget.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogTest {
    private Activity activity;
    private final List<Integer> clicks = new ArrayList<>();
    /**
     * Records the which argument of each click, in order.
     */
    private final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            clicks.add(which);
        }
    };

    @Before
    public void setUp() {
        // Initializes the common library with the test application before any dialog is built.
        PfCommon.init(RuntimeEnvironment.getApplication(), Collections.<String>emptyList());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void showsTitleMessageAndButtonsAndDismissesOnAClick() {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Title")
                .setMessage("Message")
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .show();
        assertTrue(dialog.isShowing());
        TextView title = (TextView) dialog.findViewById(R.id.alertDialog_title);
        assertEquals("Title", title.getText().toString());
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals("Message", ((TextView) dialog.findViewById(R.id.alertDialog_text)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.alertDialog_buttonsContainer).getVisibility());
        // No neutral button was set, so its view must be GONE.
        assertEquals(View.GONE, dialog.findViewById(R.id.alertDialog_buttonNeutral).getVisibility());

        dialog.findViewById(R.id.alertDialog_buttonPositive).performClick();
        // Exactly one entry: the positive button's constant, not the negative's.
        assertEquals(Arrays.asList(DialogInterface.BUTTON_POSITIVE), clicks);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void radioListReportsTheTappedRowAndInputKeepsItsMaxLength() {
        AlertDialog dialog = new AlertDialog.AndroidStyleBuilder(activity)
                .applyRadioGroupStyle(Arrays.asList("a", "b", "c"), 1, listener)
                .show();
        // Lets posted work finish before the list is used.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) dialog.findViewById(R.id.radio_group);
        // The list is measured and laid out by hand at 600 by at most 600, so it creates its rows
        // before the child count is checked.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 600, 600);
        assertEquals(3, list.getChildCount());
        list.getChildAt(2).performClick();
        // For the radio list, the listener gets the row index, 2 for the third row, where a button
        // click gives a button constant.
        assertEquals(Arrays.asList(2), clicks);

        AlertDialog input = new AlertDialog.Builder(activity).setMessage("Name").create();
        input.show();
        // Called after show, so the edit text exists. With a limit of 3, setting "abcdef" keeps
        // "abc".
        input.setInputMaxLength(R.id.alert_dialog_input_edit_text, 3);
        EditText edit = (EditText) input.findViewById(R.id.alert_dialog_input_edit_text);
        edit.setText("abcdef");
        assertEquals("abc", edit.getText().toString());
    }
}
