/*
 * Builds and shows a configurable dialog. A Builder, or its AndroidStyleBuilder subclass, collects
 * a title, message, checkbox text, input hint and length, radio-list and spinner data, up to three
 * buttons and a custom view. create() turns those settings into an AlertDialog with a theme chosen
 * from them. The dialog's constructor copies the builder's settings into fresh info objects, and
 * onCreate binds each one to a view found by id in the chosen layout, showing only those with
 * non-empty text. Button slots are indexed by the DialogInterface button constant plus three, in
 * both the builder and the dialog.
 */
package app.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.annotation.StyleRes;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pf.common.PfCommon;
import com.pf.common.objects.ObjectUtils;
import com.pf.common.utility.LifecycleChecks;
import com.pf.common.utility.ViewSet;
import com.pf.common.widget.R;

import java.util.ArrayList;
import java.util.List;

import w.MaterialSpinner;

public class AlertDialog extends BaseDialog {

    /**
     * These colours and the style are read once, when the class is first initialised, and serve as
     * the defaults every TextInfo starts with.
     */
    public static final int defaultTextColor;
    public static final int highlightTextColor;
    public static final int messageTextColor;
    public static final TextStyle defaultStyle;

    static {
        defaultTextColor = PfCommon.getContext().getResources().getColor(R.color.alert_dialog_text_default_color);
        highlightTextColor = PfCommon.getContext().getResources().getColor(R.color.alert_dialog_text_highlight_color);
        messageTextColor = PfCommon.getContext().getResources().getColor(R.color.alert_dialog_message_text_color_android_style);

        defaultStyle = TextStyle.NORMAL;
    }

    /**
     * Slots 0, 1 and 2 hold the neutral, negative and positive buttons, matching the order of
     * buttonIds; a null slot means that button is not configured.
     */
    private final ButtonInfo[] buttons = new ButtonInfo[3];
    private final TextInfo titleInfo;
    private final TextInfo messageInfo;
    private final TextInfo checkboxInfo;
    private final TextInfo inputHintInfo;
    private final ListOptions radioInfo;
    private final SpinnerItems spinnerInfo;
    private final int inputMaxLength;
    /**
     * Set from the builder only; onCreate may replace it locally with an inflated layout without
     * changing this field.
     */
    private final View customView;
    private final int customLayoutRes;
    private final boolean dismissOnClick;

    /**
     * Indexed the same way as buttons: BUTTON_NEUTRAL (-3) + 3 = 0, BUTTON_NEGATIVE (-2) + 3 = 1,
     * BUTTON_POSITIVE (-1) + 3 = 2.
     */
    private static final int buttonIds[] = {R.id.alertDialog_buttonNeutral, R.id.alertDialog_buttonNegative, R.id.alertDialog_buttonPositive};

    /**
     * Copies each builder info into a new object, so later builder calls do not alter this dialog.
     * The radio list copy still shares the builder's items list, while spinner items go into a new
     * list. Null button slots stay null.
     */
    private AlertDialog (Builder builder, @StyleRes int theme){
        super(builder.activity, builder.layoutRes, theme);
        titleInfo = new TextInfo(builder.titleInfo);
        messageInfo = new TextInfo(builder.messageInfo);
        checkboxInfo = new TextInfo(builder.checkboxInfo);
        inputHintInfo = new TextInfo(builder.inputHintInfo);
        radioInfo = new ListOptions(builder.radioInfo);
        spinnerInfo = new SpinnerItems(builder.spinnerInfo);
        inputMaxLength = builder.inputMaxLength;
        customView = builder.customView;
        customLayoutRes = builder.customLayoutRes;
        dismissOnClick = builder.dismissOnClick;
        for (int i = 0; i < builder.buttons.length; i++) {
            buttons[i] = builder.buttons[i] != null ? new ButtonInfo(builder.buttons[i]) : null;
        }
    }

    /**
     * Uses the theme that getThemeRes picks for the builder's activity; create() calls this when
     * neither an input nor a radio group is requested.
     */
    private AlertDialog(Builder builder) {
        this(builder, getThemeRes(builder.activity));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each part is bound only if its view exists in the current layout and its text is
        // non-empty, so layouts without a title or checkbox simply skip it.
        setupText(R.id.alertDialog_title, titleInfo);
        setupText(R.id.alertDialog_text, messageInfo);
        setupText(R.id.alertDialog_checkbox_message, checkboxInfo);
        setupHint(R.id.alert_dialog_input_edit_text, inputHintInfo);
        setInputMaxLength(R.id.alert_dialog_input_edit_text, inputMaxLength);
        setupRadioGroup(R.id.radio_group, radioInfo);
        setupSpinner(spinnerInfo);
        // Set when at least one configured button has a view in the layout, even if its text is
        // empty, because setupText returns the view either way.
        boolean hasButtons = false;
        for (int i = 0; i < buttons.length; i++) {
            final ButtonInfo button = buttons[i];
            if (button != null) {
                // buttons[i] pairs with buttonIds[i]; for example, the positive button in slot 2
                // binds to alertDialog_buttonPositive.
                TextView textView = setupText(buttonIds[i], button);
                if (textView != null) {
                    hasButtons = true;
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Dismissal is requested before the listener runs. The listener then
                            // receives button.id, which is the DialogInterface constant, such as
                            // -1 for positive.
                            if (dismissOnClick) {
                                dismiss();
                            }
                            if (button.listener != null) {
                                button.listener.onClick(AlertDialog.this, button.id);
                            }
                        }
                    });
                }
            }
        }
        // The container is only ever made visible here, so with no buttons it keeps whatever
        // visibility the layout gives it.
        if (hasButtons) {
            ViewSet.ofDialog(this, R.id.alertDialog_buttonsContainer).setVisibility(View.VISIBLE);
        }

        // A layout resource wins over a passed-in view: when customLayoutRes is not -1, it is
        // inflated fresh for this dialog. The content view is passed only for layout params;
        // attachToRoot is false because the view is added to the custom frame below.
        View customView = this.customView;

        if (customLayoutRes != -1) {
            customView = LayoutInflater.from(getContext()).inflate(customLayoutRes, (ViewGroup) getContentView(), false);
        }

        if (customView != null) {
            // Added to android.R.id.custom at full width and wrapped height; layouts without that
            // frame drop the custom view.
            FrameLayout frame = (FrameLayout) findViewById(android.R.id.custom);
            if (frame != null) {
                frame.addView(customView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    @Override
    public void show() {
        // Showing is skipped for a finishing activity, so show() may return without the dialog
        // appearing.
        if (!getActivity().isFinishing()) {
            super.show();
        }
    }

    /**
     * Adapter clicks report the item position to the radio listener as its which argument; with no
     * listener the list only displays. onCreate ignores the returned view.
     */
    private RecyclerView setupRadioGroup(int id, final ListOptions options) {
        RecyclerView listView = (RecyclerView) findViewById(id);
        if (listView != null && options != null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            RadioListAdapter adapter = new RadioListAdapter(options.items, options.selectedIndex);
            if (options.listener != null) {
                adapter.setListener(new RadioListAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View v, int pos) {
                        options.listener.onClick(AlertDialog.this, pos);
                    }
                });
            }
            listView.setAdapter(adapter);
            listView.setLayoutManager(layoutManager);
        }
        return listView;
    }

    /**
     * Applies text, colour and the TextStyle on top of the view's current typeface, and makes the
     * view visible; null or empty text leaves the view untouched. Returns the view, possibly null,
     * whether or not it was changed.
     */
    private TextView setupText(int id, TextInfo info) {
        TextView textView = (TextView) findViewById(id);
        if (textView != null && !TextUtils.isEmpty(info.text)) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(info.text);
            textView.setTextColor(info.color);
            textView.setTypeface(textView.getTypeface(), info.style.getStyle());
        }
        return textView;
    }

    /**
     * Works like setupText but fills the hint instead; the colour applies to entered text, not to
     * the hint.
     */
    private TextView setupHint(int id, TextInfo info) {
        TextView textView = (TextView) findViewById(id);
        if (textView != null && !TextUtils.isEmpty(info.text)) {
            textView.setVisibility(View.VISIBLE);
            textView.setHint(info.text);
            textView.setTextColor(info.color);
            textView.setTypeface(textView.getTypeface(), info.style.getStyle());
        }
        return textView;
    }

    private void setupSpinner(SpinnerItems spinnerItems) {
        // Runs only while the activity is alive and the layout holds a Spinner with this id. The
        // adapter uses one layout for the closed selection and another for drop-down rows.
        if (LifecycleChecks.forActivity(getActivity()).isAlive() && findViewById(R.id.alertDialog_spinner) instanceof Spinner) {
            final MaterialSpinner spinner = (MaterialSpinner) findViewById(R.id.alertDialog_spinner);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                    R.layout.alert_dialog_spinner_item_selected,
                    spinnerItems.items);
            adapter.setDropDownViewResource(R.layout.alert_dialog_spinner_item);
            spinner.setAdapter(adapter);
            // On Lollipop and later, the spinner's selected state follows its popup: true while
            // open and false once closed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                spinner.setSpinnerEventsListener(new MaterialSpinner.SpinnerEventsListener() {
                    @Override
                    public void onSpinnerOpened() {
                        spinner.setSelected(true);
                    }

                    @Override
                    public void onSpinnerClosed() {
                        spinner.setSelected(false);
                    }
                });
            }
        }
    }


    /**
     * A length of zero or less, the builder's default, leaves the field's filters as they are. A
     * positive length replaces all existing filters with one LengthFilter; for example, 10 stops
     * input at 10 characters.
     */
    public void setInputMaxLength(int id, int len){
        EditText editText = (EditText)findViewById(id);
        if (len > 0) {
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(len);
            editText.setFilters(FilterArray);
        }
    }

    /**
     * Carries the DialogInterface constant in id, so click listeners get the same value the caller
     * passed as which.
     */
    private static final class ButtonInfo extends TextInfo {
        int id;
        DialogInterface.OnClickListener listener;

        ButtonInfo() {
        }

        ButtonInfo(ButtonInfo that) {
            super(that);
            id = that.id;
            listener = that.listener;
        }
    }

    /**
     * New instances start with the class-wide default colour and NORMAL style; the copy
     * constructor shares the text reference.
     */
    private static class TextInfo {
        CharSequence text;
        int color = defaultTextColor;
        TextStyle style = defaultStyle;

        TextInfo() {
        }

        TextInfo(TextInfo that) {
            text = that.text;
            color = that.color;
            style = that.style;
        }

        /**
         * Returns this so it can be chained in field initialisers, as the builder's title does.
         */
        TextInfo setColor(int color) {
            this.color = color;
            return this;
        }
    }

    /**
     * Each value wraps the matching Typeface style flag that setupText passes to
     * TextView.setTypeface.
     */
    public enum TextStyle {
        NORMAL(Typeface.NORMAL),
        BOLD(Typeface.BOLD),
        ITALIC(Typeface.ITALIC),
        BOLD_ITALIC(Typeface.BOLD_ITALIC),;

        private final int style;

        TextStyle(int style) {
            this.style = style;
        }

        public final int getStyle() {
            return style;
        }
    }

    /**
     * Android-styled variant with its own layout: a bold title in the default colour, the message
     * in the message colour, and bold buttons.
     */
    public static class AndroidStyleBuilder extends AlertDialog.Builder {
        public AndroidStyleBuilder(Activity activity) {
            super(activity);
            setLayoutRes(R.layout.pf_alert_dialog_android_style);
            setTitleColor(defaultTextColor);
            setTitleStyle(TextStyle.BOLD);
            setMessageColor(messageTextColor);
        }

        @Override
        ButtonInfo getButton(int which) {
            ButtonInfo button =
                    buttons[which + 3];
            if (button == null) {
                button = new ButtonInfo();
                button.id = which;
                button.style = TextStyle.BOLD;
                buttons[which + 3] = button;
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    button.color = highlightTextColor;
                } else {
                    button.color = messageTextColor;
                }
            }
            return button;
        }

        /**
         * Switches to the no-title layout and black message text; a title set earlier stays in the
         * builder but shows only if that layout has a title view.
         */
        public AndroidStyleBuilder applyNoTitleStyle() {
            setLayoutRes(R.layout.pf_alert_dialog_android_style_no_title);
            setMessageColor(Color.BLACK);
            return this;
        }

        /**
         * Uses the radio-group layout and records the items through setRadioGroup, so create()
         * also picks the radio-group theme.
         */
        public AndroidStyleBuilder applyRadioGroupStyle(List<String> items,
                                                     int selectedItem,
                                                     DialogInterface.OnClickListener listener) {
            setLayoutRes(R.layout.pf_alert_dialog_android_style_radio_group);
            setRadioGroup(items, selectedItem, listener);
            return this;
        }
    }

    @Deprecated
    public static class Builder {
        private final Activity activity;
        private int layoutRes = R.layout.pf_alert_dialog_horizontal_buttons;

        final ButtonInfo buttons[] = new ButtonInfo[3];
        final TextInfo titleInfo = new TextInfo().setColor(highlightTextColor);
        private final TextInfo messageInfo = new TextInfo();
        private final TextInfo checkboxInfo = new TextInfo();
        private final TextInfo inputHintInfo = new TextInfo();
        private final ListOptions radioInfo = new ListOptions();
        private int inputMaxLength;
        private View customView;
        /**
         * -1 means no layout resource; any other value makes onCreate inflate it in place of
         * customView.
         */
        private int customLayoutRes = -1;

        protected final SpinnerItems spinnerInfo = new SpinnerItems();

        private boolean dismissOnClick = true;
        private boolean cancelable = true;
        private boolean dismissOnTouchOutside;
        private boolean hasInput;
        private boolean hasRadioGroup;


        /**
         * Holds a Surface rotation constant; create() turns it into degrees for the dialog body,
         * and the default 0 means no rotation.
         */
        private int rotation;

        public Builder(Activity activity) {
            // Fails fast on a null activity, since text resolution and dialog creation both need
            // it.
            this.activity = ObjectUtils.requireNonNullWithMessage(activity, "activity can't be null");
        }

        public Builder setLayoutRes(@LayoutRes int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        private CharSequence resolveText(int resId) {
            // Resolves strings immediately through the activity's resources, so the builder stores
            // text rather than resource ids.
            return activity.getResources().getString(resId);
        }

        /**
         * @param which {@link DialogInterface#BUTTON_NEUTRAL} / {@link DialogInterface#BUTTON_NEGATIVE} / {@link DialogInterface#BUTTON_POSITIVE}.
         */
        ButtonInfo getButton(int which) {
            // Lazily creates the slot; for example, which = BUTTON_NEGATIVE (-2) maps to index 1.
            // Only the positive button starts in the highlight colour, and the others keep the
            // default. A which outside -3..-1 throws ArrayIndexOutOfBoundsException.
            ButtonInfo button = buttons[which + 3];
            if (button == null) {
                button = new ButtonInfo();
                button.id = which;
                buttons[which + 3] = button;
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    button.color = highlightTextColor;
                }
            }
            return button;
        }

        /**
         * Set button text color.
         *
         * @param which {@link DialogInterface#BUTTON_NEUTRAL} / {@link DialogInterface#BUTTON_NEGATIVE} / {@link DialogInterface#BUTTON_POSITIVE}.
         */
        public Builder setButtonColor(int which, @ColorInt int color) {
            getButton(which).color = color;
            return this;
        }

        /**
         * Set button text style.
         *
         * @param which {@link DialogInterface#BUTTON_NEUTRAL} / {@link DialogInterface#BUTTON_NEGATIVE} / {@link DialogInterface#BUTTON_POSITIVE}.
         */
        @NonNull
        public Builder setButtonStyle(int which, TextStyle style) {
            getButton(which).style = style;
            return this;
        }

        /**
         * Set button text and listener.
         *
         * @param which {@link DialogInterface#BUTTON_NEUTRAL} / {@link DialogInterface#BUTTON_NEGATIVE} / {@link DialogInterface#BUTTON_POSITIVE}.
         */
        public Builder setButtonRes(int which, @StringRes int textRes, DialogInterface.OnClickListener listener) {
            setButton(which, resolveText(textRes), listener);
            return this;
        }

        /**
         * Set button text and listener.
         *
         * @param which {@link DialogInterface#BUTTON_NEUTRAL} / {@link DialogInterface#BUTTON_NEGATIVE} / {@link DialogInterface#BUTTON_POSITIVE}.
         */
        public Builder setButton(int which, CharSequence text, DialogInterface.OnClickListener listener) {
            // Replaces text and listener on the same slot and keeps any colour or style already
            // set. With a null listener, the button still dismisses when dismissOnClick is on.
            ButtonInfo button = getButton(which);
            button.text =text;
            button.listener = listener;
            return this;
        }

        /**
         * Set negative button text and listener.
         */
        public Builder setNegativeButton(@StringRes int textRes, DialogInterface.OnClickListener listener) {
            return setButtonRes(DialogInterface.BUTTON_NEGATIVE, textRes, listener);
        }

        /**
         * Set positive button text and listener.
         */
        public Builder setPositiveButton(@StringRes int textRes, DialogInterface.OnClickListener listener) {
            return setButtonRes(DialogInterface.BUTTON_POSITIVE, textRes, listener);
        }

        /**
         * Set positive button text color.
         */
        public Builder setPositiveButtonColor(@ColorInt int color) {
            return setButtonColor(DialogInterface.BUTTON_POSITIVE, color);
        }

        /**
         * Set positive button text style.
         */
        @NonNull
        public Builder setPositiveButtonStyle(TextStyle style) {
            return setButtonStyle(DialogInterface.BUTTON_POSITIVE, style);
        }

        /**
         * Set title text.
         */
        public Builder setTitle(CharSequence text) {
            titleInfo.text = text;
            return this;
        }

        /**
         * Set title text res.
         */
        public Builder setTitleRes(@StringRes int textRes) {
            titleInfo.text = resolveText(textRes);
            return this;
        }

        /**
         * Set title text color.
         */
        public Builder setTitleColor(@ColorInt int color) {
            titleInfo.color = color;
            return this;
        }

        /**
         * Set title text style.
         */
        @NonNull
        public Builder setTitleStyle(TextStyle style) {
            titleInfo.style = style;
            return this;
        }

        /**
         * Set message text.
         */
        public Builder setMessage(CharSequence text) {
            messageInfo.text = text;
            return this;
        }

        /**
         * Set message text res.
         */
        public Builder setMessageRes(@StringRes int textRes) {
            messageInfo.text = resolveText(textRes);
            return this;
        }

        /**
         * Set message text color.
         */
        public Builder setMessageColor(@ColorInt int color) {
            messageInfo.color = color;
            return this;
        }


        public Builder setCustomLayout(@LayoutRes int res) {
            customLayoutRes = res;
            // Cleared so that only the inflated layout is used.
            customView = null;
            return this;
        }

        Builder setRadioGroup(List<String> items, int selectedItem, DialogInterface.OnClickListener listener) {
            // Marks this as a radio-group dialog for theme choice; selectedItem goes to the
            // adapter as the initial selection.
            hasRadioGroup = true;
            radioInfo.items = items;
            radioInfo.selectedIndex = selectedItem;
            radioInfo.listener = listener;
            return this;
        }


        @SuppressLint("InflateParams")
        public AlertDialog create() {
            AlertDialog alertDialog;
            // Theme precedence: an input dialog wins over a radio group, which wins over the
            // default theme. Input dialogs are fullscreen, with the keyboard forced visible and
            // the window resized around it.
            if (hasInput) {
                alertDialog = new AlertDialog(this, R.style.InputDialogStyle);
                Window window = alertDialog.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.setSoftInputMode( //show keyboard, resize to fit
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            } else if (hasRadioGroup) {
                alertDialog = new AlertDialog(this, R.style.RadioGroupDialogTheme);
            } else {
                alertDialog = new AlertDialog(this);
            }
            alertDialog.setCanceledOnTouchOutside(dismissOnTouchOutside);
            alertDialog.setCancelable(cancelable);

            // Rotation applies only when the content view exists and contains pf_dialog_body.
            // ROTATION_90 gives 90 degrees and ROTATION_270 gives 270; ROTATION_0 and ROTATION_180
            // fall through to 0.
            if (alertDialog.getContentView() != null && alertDialog.getContentView().findViewById(R.id.pf_dialog_body) != null) {
                final View dialogView = alertDialog.getContentView().findViewById(R.id.pf_dialog_body);

                float rotationDeg = 0.0f;
                switch (rotation) {
                    case Surface.ROTATION_90:
                        rotationDeg = 90f;
                        break;
                    case Surface.ROTATION_270:
                        rotationDeg = 270f;
                        break;
                }

                dialogView.setRotation(rotationDeg);
            }

            return alertDialog;
        }

        /**
         * Returns the dialog even when AlertDialog.show skipped it for a finishing activity.
         */
        public AlertDialog show() {
            AlertDialog alertDialog = create();
            alertDialog.show();
            return alertDialog;
        }
    }

    /**
     * The copy constructor builds a new list, so later changes to the builder's items do not reach
     * the dialog.
     */
    private static final class SpinnerItems {
        List<String> items = new ArrayList<>();

        SpinnerItems() {
        }

        SpinnerItems(SpinnerItems that) {
            this.items.addAll(that.items);
        }
    }

    /**
     * items stays null until setRadioGroup runs, and selectedIndex defaults to 0; the copy shares
     * the items list with the builder.
     */
    private static final class ListOptions {
        List<String> items;
        int selectedIndex;
        DialogInterface.OnClickListener listener;

        ListOptions() {
        }

        ListOptions(ListOptions that) {
            selectedIndex = that.selectedIndex;
            listener = that.listener;
            items = that.items;
        }
    }
}
