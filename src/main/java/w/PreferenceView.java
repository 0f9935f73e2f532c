/*
 * Builds a settings row from a Builder. The constructor inflates a layout into this frame, then
 * fills in the title, icon, value text, alert mark, switch or check image and click handling by
 * looking up fixed child ids. When the Builder has a checked-change listener, the row acts as a
 * switch. Otherwise it is a plain row whose selected state carries the checked flag. Later setters
 * look up the same children and skip any the layout lacks.
 */
package w;

import android.annotation.TargetApi;
import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pf.common.widget.R;

public class PreferenceView extends FrameLayout {

    /**
     * The default layout, also used as the tag key that links the switch back to its row.
     */
    private static final int layoutRes = R.layout.pf_preference_view;

    /**
     * Kept so setCheckedWithoutListner can restore it after a silent change.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;

    /**
     * These constructors inflate no layout, unlike the Builder constructor.
     */
    @TargetApi(16)
    public PreferenceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public PreferenceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public PreferenceView(Builder builder) {
        super(builder.context);
        LayoutInflater inflater = (LayoutInflater) builder.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(builder.layoutRes, this, true);
        // Only the title decides visibility: a row built without one is GONE.
        if (builder.title != null) {
            setVisibility(View.VISIBLE);
            TextView title = findViewById(R.id.item_goto_left_text);
            title.setText(builder.title);
        } else {
            setVisibility(View.GONE);
        }
        if (builder.iconRes != 0) {
            setIconRes(builder.iconRes);
        }
        if (builder.value != null) {
            setValue(builder.value);
        }
        if (builder.selectedImage) {
            View selectedImageView = findViewById(R.id.item_selected_image);
            if (selectedImageView != null) {
                selectedImageView.setVisibility(View.VISIBLE);
            }
        }

        // Always applied, so the alert mark is INVISIBLE, keeping its space, unless the Builder
        // asked for it.
        setAlert(builder.alert);
        checkedChangeListener = builder.checkedListener;
        if (checkedChangeListener != null) {
            // Looked up without a null check, so any layout used with a checked listener must
            // contain item_switch.
            CompoundButton switchView = findViewById(R.id.item_switch);
            switchView.setChecked(builder.checked);
            switchView.setVisibility(View.VISIBLE);
            // The tag lets a listener get this row from the button it is passed.
            switchView.setTag(layoutRes, this);
            switchView.setOnCheckedChangeListener(checkedChangeListener);
            if (builder.clickToToggle) {
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flips the switch, so the checked listener fires as it would for a direct
                        // toggle.
                        switchView.setChecked(!switchView.isChecked());
                    }
                });
            }
        } else {

            if (builder.checkImage) {
                View checkImageView = findViewById(R.id.item_check_image);
                if(checkImageView !=null) {
                    checkImageView.setVisibility(View.VISIBLE);
                }
            }

            if (builder.clickListener != null) {
                setOnClickListener(builder.clickListener);
            }
            // Without a switch, the checked flag is shown through the row's selected state.
            setSelected(builder.checked);
        }
    }

    private void setIconRes(int iconRes) {
        ImageView imageView = findViewById(R.id.item_icon_image);
        if (imageView != null) {
            if (iconRes != 0) {
                imageView.setImageResource(iconRes);
                imageView.setVisibility(VISIBLE);
            } else {
                imageView.setVisibility(GONE);
            }
        }
    }

    public final void setValue(CharSequence value) {
        TextView rightText = findViewById(R.id.item_goto_right_text);
        if (rightText != null) {
            rightText.setText(value);
        }
    }


    public final void setChecked(boolean checked) {
        CompoundButton switchView = findViewById(R.id.item_switch);
        if (switchView != null) {
            switchView.setChecked(checked);
        }
    }

    /**
     * Detaches the listener so it is not called for this change, then restores the one from the
     * Builder.
     */
    public final void setCheckedWithoutListner(boolean checked) {
        CompoundButton switchView = findViewById(R.id.item_switch);
        if (switchView != null) {
            switchView.setOnCheckedChangeListener(null);
            switchView.setChecked(checked);
            switchView.setOnCheckedChangeListener(checkedChangeListener);
        }
    }

    public final CharSequence getValue() {
        TextView rightText = findViewById(R.id.item_goto_right_text);
        if (rightText != null) {
            return rightText.getText();
        }
        // Returns an empty string rather than null when the layout has no value view.
        return "";
    }

    public void setValueFromHtml(String text) {
        TextView value = findViewById(R.id.item_goto_right_text);
        if (value != null) {
            value.setText(Html.fromHtml(text));
        }
    }

    public void setAlert(boolean alert) {
        View view = findViewById(R.id.item_goto_alert);
        if (view != null) {
            view.setVisibility(alert ? VISIBLE : INVISIBLE);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Shows item_disable_mask while the row is disabled and hides it when the row is enabled.
        View disableMask = findViewById(R.id.item_disable_mask);
        if (disableMask != null) {
            disableMask.setVisibility(enabled ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Collects the row settings. Each call to build inflates a new row from the same values.
     */
    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence value;
        private boolean checked;
        private View.OnClickListener clickListener;
        private int layoutRes = PreferenceView.layoutRes;
        private CompoundButton.OnCheckedChangeListener checkedListener;
        private int iconRes;
        private boolean alert;
        private boolean clickToToggle;
        private boolean selectedImage;
        private boolean checkImage;

        public Builder(Context context) {
            this.context = context;
        }

        public PreferenceView build() {
            return new PreferenceView(this);
        }

        /**
         * The string is resolved at once, so setTitleRes fixes the title text when it is called.
         */
        private CharSequence resolveText(int resId) {
            return context.getResources().getString(resId);
        }

        public Builder setSelectedImage(boolean selectedImage) {
            this.selectedImage = selectedImage;
            return this;
        }

        public Builder setAlert(boolean hasAlert) {
            this.alert = hasAlert;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setTitleRes(int titleRes) {
            this.title = resolveText(titleRes);
            return this;
        }

        public Builder setValue(String value) {
            this.value = value;
            return this;
        }

        public Builder setValue(CharSequence value) {
            this.value = value;
            return this;
        }

        public Builder setChecked(boolean checked) {
            this.checked = checked;
            return this;
        }

        /**
         * Sets the same flag as setChecked.
         */
        public Builder setCheckedState(boolean checked) {
            this.checked = checked;
            return this;
        }

        public Builder setClickListener(View.OnClickListener clickListener) {
            this.clickListener = clickListener;
            return this;
        }

        public Builder setCheckedChangeListener(CompoundButton.OnCheckedChangeListener checkedChangeListener) {
            this.checkedListener = checkedChangeListener;
            return this;
        }

        /**
         * A custom layout needs the ids the constructor looks up without null checks. Other ids
         * are optional.
         */
        public Builder setLayoutRes(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }
    }
}
