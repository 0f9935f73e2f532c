/*
 * Keeps every setting in fields and has refresh redraw the whole bar from them. Each setter stores
 * its value and calls refresh, which returns early until a view exists; onViewCreated then calls
 * refresh once, so earlier settings appear. A title resource given before the fragment has a
 * context waits in pendingTitleRes and is resolved in refresh. The flags set decides which buttons
 * and title show, and several public methods only forward to setup, setTopBarStyle or setButtons.
 */
package com.torletro.beautycircle.controller.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.R;

import java.util.EnumSet;

/**
 * The top bar of a beauty-circle screen: back and close buttons, a title (or a logo) and a right
 * button. The buttons call the screen's handleBack, finish and onRightBtnClick. Settings made
 * before its view exists apply when it is made.
 */
public class TopBarFragment extends Fragment {

    /**
     * Flags are combined in one set. DEFAULT shows the back button and the title, and LEFT_BUTTON
     * shows the same back button as BACK.
     */
    public enum TopBarFlag {
        DEFAULT, BACK, CLOSE, TITLE, LEFT_BUTTON, RIGHT_BUTTON
    }

    /**
     * SEE_ALL gives the right button the see-all text, but only when no text resource is set.
     */
    public enum TopBarButton {
        DEFAULT, SEE_ALL
    }

    /**
     * Passing this value as a colour keeps the current background instead of setting a new colour.
     */
    private static final int KEEP = Integer.MIN_VALUE;

    /**
     * Starts as back plus title, the same as setDefaultStyle. setup replaces the whole set.
     */
    private final EnumSet<TopBarFlag> flags = EnumSet.of(TopBarFlag.BACK, TopBarFlag.TITLE);
    private int backgroundColor = KEEP;
    /**
     * When non-zero it wins over backgroundColor in refresh. Nothing here sets it back to 0, so
     * once it is set, later colours are not applied.
     */
    private int backgroundRes;
    private CharSequence title = "";
    /**
     * A title resource waiting for a context; 0 means none is waiting.
     */
    private int pendingTitleRes;
    private Uri titleLogo;
    private TopBarButton rightButton;
    private int rightButtonText;
    private boolean popupShown;
    private boolean visible = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bc_fragment_top_bar, container, false);
        view.findViewById(R.id.top_bar_btn_back).setOnClickListener(v -> {
            // instanceof is false for a null activity, so a click after the fragment detaches does
            // nothing.
            if (getActivity() instanceof BaseActivity) {
                ((BaseActivity) getActivity()).onLeftBtnClick(v);
            }
        });
        view.findViewById(R.id.top_bar_btn_close).setOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().finish();
            }
        });
        view.findViewById(R.id.top_bar_right_text_btn).setOnClickListener(v -> {
            if (getActivity() instanceof BaseActivity) {
                ((BaseActivity) getActivity()).onRightBtnClick(v);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refresh();
    }

    private void refresh() {
        View view = getView();
        if (view == null) {
            return;
        }
        // Resolved here because getString needs an attached fragment. It is cleared afterwards so
        // it is resolved only once.
        if (pendingTitleRes != 0) {
            title = getString(pendingTitleRes);
            pendingTitleRes = 0;
        }
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        // With backgroundRes 0 and colour KEEP, the background is left as it was, so a colour
        // applied earlier stays.
        if (backgroundRes != 0) {
            view.setBackgroundResource(backgroundRes);
        } else if (backgroundColor != KEEP) {
            view.setBackgroundColor(backgroundColor);
        }
        boolean all = flags.contains(TopBarFlag.DEFAULT);
        // The close button shows only for CLOSE; DEFAULT does not include it.
        view.findViewById(R.id.top_bar_btn_back).setVisibility(all || flags.contains(TopBarFlag.BACK) || flags.contains(TopBarFlag.LEFT_BUTTON) ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.top_bar_btn_close).setVisibility(flags.contains(TopBarFlag.CLOSE) ? View.VISIBLE : View.GONE);
        TextView titleView = view.findViewById(R.id.top_bar_title);
        titleView.setText(title);
        titleView.setVisibility(all || flags.contains(TopBarFlag.TITLE) ? View.VISIBLE : View.GONE);
        ImageView logo = view.findViewById(R.id.top_bar_logo);
        // The logo depends only on titleLogo, not on the flags, so it can show alongside a visible
        // title.
        logo.setVisibility(titleLogo != null ? View.VISIBLE : View.GONE);
        if (titleLogo != null) {
            Glide.with(this).load(titleLogo).into(logo);
        }
        TextView right = view.findViewById(R.id.top_bar_right_text_btn);
        right.setVisibility(rightButton != null || flags.contains(TopBarFlag.RIGHT_BUTTON) ? View.VISIBLE : View.GONE);
        // Text priority is the popup's close text, then the text resource, then see-all for
        // SEE_ALL, else empty. For example, with rightButtonText set and SEE_ALL chosen, the text
        // resource is shown.
        right.setText(popupShown ? getString(R.string.bc_top_bar_close_btn)
                : rightButtonText != 0 ? getString(rightButtonText)
                : rightButton == TopBarButton.SEE_ALL ? getString(R.string.bc_top_bar_see_all_btn) : "");
    }

    /** Background colour (Integer.MIN_VALUE keeps it), the bar's buttons and, when not 0, a right button. */
    public void setup(int color, TopBarFlag left, TopBarFlag right, int rightButtonText) {
        backgroundColor = color;
        // Clearing first means left and right replace all earlier flags. Passing the same flag
        // twice leaves a single entry.
        flags.clear();
        flags.add(left);
        flags.add(right);
        // A 0 leaves the earlier text in the field, but RIGHT_BUTTON is not added. The right
        // button still shows if rightButton was set earlier, since setup does not clear it.
        if (rightButtonText != 0) {
            this.rightButtonText = rightButtonText;
            flags.add(TopBarFlag.RIGHT_BUTTON);
        }
        refresh();
    }

    public void setStyle(int color, TopBarFlag left, TopBarFlag right, int rightButtonText) { setup(color, left, right, rightButtonText); }

    /** A background of a drawable or colour resource. */
    public void setStyle(int backgroundRes) {
        this.backgroundRes = backgroundRes;
        refresh();
    }

    public void setTopBarStyle(int color, TopBarFlag flag, int titleRes, int rightButtonText) {
        // The same flag is used for both sides, so the set holds just that flag, plus RIGHT_BUTTON
        // when text is given.
        setup(color, flag, flag, rightButtonText);
        if (titleRes != 0) {
            // getString throws while the fragment is not attached, so without a context the
            // resource is stored for refresh instead.
            if (getContext() != null) {
                setTitleText(getString(titleRes));
            } else {
                pendingTitleRes = titleRes;
            }
        }
    }

    public void setButtons(int color, TopBarFlag flag, int titleRes, int rightButtonText) { setTopBarStyle(color, flag, titleRes, rightButtonText); }

    public void setButtons(int color, TopBarFlag flag, int titleRes, TopBarButton button) {
        // Passing 0 keeps any earlier rightButtonText, which outranks the button's own text in
        // refresh.
        setTopBarStyle(color, flag, titleRes, 0);
        rightButton = button;
        refresh();
    }

    public void setRightButton(int color, TopBarFlag flag, int titleRes, TopBarButton button) { setButtons(color, flag, titleRes, button); }

    /** Back button and title, the bar's usual look. */
    public void setDefaultStyle() {
        // KEEP leaves the background alone. backgroundRes, the title, the logo and rightButton are
        // not reset.
        setup(KEEP, TopBarFlag.BACK, TopBarFlag.TITLE, 0);
    }

    public void applyDefaultStyle() { setDefaultStyle(); }

    public void setFlag(TopBarFlag flag) {
        // Adds to the set without clearing it.
        flags.add(flag);
        refresh();
    }

    public void showBackButton() { setFlag(TopBarFlag.BACK); }
    public void showRightButton() { setFlag(TopBarFlag.RIGHT_BUTTON); }

    public void setRightButtonText(int textRes) {
        rightButtonText = textRes;
        flags.add(TopBarFlag.RIGHT_BUTTON);
        refresh();
    }

    /** While a popup of the screen is shown, the right button closes it. */
    public void setPopupShown(boolean shown) {
        popupShown = shown;
        refresh();
    }

    public void setTitleText(CharSequence text) {
        // Null becomes empty text. Clearing pendingTitleRes stops a stored resource from replacing
        // this text when the view is made.
        title = text == null ? "" : text;
        pendingTitleRes = 0;
        refresh();
    }

    public void setTitle(CharSequence text) { setTitleText(text); }

    public void setTitleLogo(Uri logo) {
        titleLogo = logo;
        refresh();
    }

    public void show() {
        visible = true;
        refresh();
    }

    public void hide() {
        // Settings are kept while the bar is gone, so show restores it as it was.
        visible = false;
        refresh();
    }
}
