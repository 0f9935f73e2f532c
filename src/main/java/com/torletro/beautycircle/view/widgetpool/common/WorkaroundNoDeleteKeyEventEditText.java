/*
 * An EditText whose keyboard connection edits a private buffer of DUMMY_CHAR padding instead of
 * the field's text. The padding gives backspace something to remove even when the field looks
 * empty. The buffer's replace rules keep it either holding only the newest inserted text or
 * refilled with padding after a deletion. getEditable refills it whenever it is found empty.
 * removeDummy lets callers strip padding characters from strings that may contain them.
 */
package com.torletro.beautycircle.view.widgetpool.common;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public class WorkaroundNoDeleteKeyEventEditText extends EditText{
    private static final int DUMMY_LEN = 10;
    private static final String DUMMY_CHAR = "\0";
    /**
     * This holds DUMMY_LEN copies of DUMMY_CHAR, 10 characters, built by init in every constructor
     * before any input connection can be created.
     */
    private String DUMMY = null;

    private class DummyEditable extends SpannableStringBuilder {
        DummyEditable(CharSequence source) {
            super(source);
        }

        @Override
        public SpannableStringBuilder replace(int start, int end, CharSequence tb, int tbstart, int tbend) {

            // On insertion the whole buffer is replaced by just the inserted text, dropping the
            // padding and any earlier word.
            if (tbend > tbstart) { // Handle autocorrect, accept new word
                super.replace(0, length(), "", 0, 0);
                return super.replace(0, 0, tb, tbstart, tbend);
            } else if (end > start) { // Handle delete word
                super.replace(0, length(), "", 0, 0);
                return super.replace(0, 0, DUMMY, 0, DUMMY.length());
            }
            // Only an empty replacement of an empty range reaches this line, which leaves the
            // content unchanged.
            return super.replace(start, end, tb, tbstart, tbend);
        }
    }

    private class DummyInputConnection extends BaseInputConnection {
        private DummyEditable editable;

        public DummyInputConnection(View targetView, boolean fullEditor) {
            super(targetView, fullEditor);
        }

        @Override
        public Editable getEditable() {
            // The buffer is created lazily with the cursor at its end, so deletions before the
            // cursor remove padding characters.
            if(editable == null) {
                editable = new DummyEditable(DUMMY);
                Selection.setSelection(editable, DUMMY.length());
            }else if(editable.length() == 0){
                editable.append(DUMMY);
                Selection.setSelection(editable, DUMMY.length());
            }
            return editable;
        }
    }

    /**
     * remove all BC dummy char in the string
     */
    public static String removeDummy(String str){
        // Null or empty input is returned as is; otherwise every run of DUMMY_CHAR is removed, so
        // a string of padding alone becomes "".
        return TextUtils.isEmpty(str) ? str : str.replaceAll("["+DUMMY_CHAR+"]+","");
    }

    public WorkaroundNoDeleteKeyEventEditText(Context context) {
        super(context, null);
        init(context);
    }

    public WorkaroundNoDeleteKeyEventEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WorkaroundNoDeleteKeyEventEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void fillDummy(){
        DUMMY = "";
        for (int i = 0 ; i < DUMMY_LEN; i++) {
            DUMMY += DUMMY_CHAR;
        }
    }

    private void init(Context context)
    {
        fillDummy();
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Passing false creates the connection as a non-full editor; it is backed by the private
        // padding buffer rather than the field's own text.
        InputConnection inputConnection = new DummyInputConnection(this, false);
        // TYPE_NULL tells the input method there is no rich text to edit.
        outAttrs.inputType = EditorInfo.TYPE_NULL;
        return inputConnection;
    }
}
