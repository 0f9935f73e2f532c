/*
 * Shows at most one editable text bubble over an aspect-fitted content area and turns touches,
 * taps and style calls into changes on it. Touches are shifted into content-local coordinates, a
 * DOWN decides which bubble is selected, and later events go to the selected bubble; a gesture
 * detector turns single taps into a mirror toggle or a text-input dialog. onSizeChanged and
 * setContentSize both feed calculateContentPosition2, which sets the content rect, margin rect and
 * bubble size that addTextBubble uses to place a new bubble. The style getters and setters act on
 * the "current" bubble: the one at selectedIndex, or else the last in the list. A delayed fade
 * hides the selected bubble's border and then deselects it, and any touch cancels that fade.
 */
package com.renvivel.ycf.widgetpool.textbubble;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.textbubble.TextBubble;
import com.renvivel.ycf.textbubble.utility.TextBubbleParser;
import com.renvivel.ycf.textbubble.utility.TextBubbleTemplate;
import com.renvivel.ycf.textbubble.utility.TypefaceUtils;
import com.renvivel.ycf.utility.AspectFit;
import com.renvivel.ycf.utility.DialogManager;
import com.renvivel.ycf.utility.BitmapUtils2;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TextBubbleView extends View implements View.OnTouchListener {
    /**
     * Pixel inset from the content edges, used to build innerRect; it stays 30 when the dimension
     * lookup throws.
     */
    public static final int bubbleMargin;

    static {
        int margin = 30;
        // A failed resource lookup is swallowed so class initialisation still completes with the
        // fallback value.
        try {
            margin = Globals.getInstance().getResources()
                    .getDimensionPixelSize(R.dimen.text_bubble_margin);
        } catch (Exception ignored) {
        }
        bubbleMargin = margin;
    }

    /**
     * Used as both width and height of new bubbles; calculateContentPosition2 sets it to half the
     * shorter content side, so content 1080x540 gives 270. 320 applies only if a bubble is added
     * before sizes are known.
     */
    private float bubbleRadius = 320f;

    private Bitmap rotateControlBitmap;
    private Bitmap flipHorizontalBitmap;
    private Bitmap flipVerticalBitmap;

    /**
     * Drawn in list order, so later entries paint on top; hit testing in onTouch scans from the
     * end to match.
     */
    private List<TextBubble> textBubbles;
    private GestureDetector gestureDetector;
    private TextBubble selectedTextBubble = null;
    /**
     * Set when a touch picks a different bubble; getCurrentTextBubble resets it to -1 when it
     * falls out of range.
     */
    private int selectedIndex = -1;
    /**
     * Non-null only while a fade runs; stopFade relies on this to decide whether border alpha must
     * be restored.
     */
    private AnimatorSet fadeAnimatorSet = null;

    /**
     * Font file name recorded per bubble for getCurrentFontName, kept apart from the typeface set
     * on the bubble.
     */
    private Map<TextBubble, String> fontNames;

    /**
     * Last text confirmed in the edit dialog, null until then; applyTemplate passes it to the
     * bubble.
     */
    private String pendingText = null;

    public TextBubbleView(Context context) {
        super(context);
        initialize();
    }

    public TextBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        initialize();
    }

    public TextBubbleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * In view coordinates; onTouch and onDraw offset by its left and top to reach content-local
     * space.
     */
    private RectF contentRect;
    /**
     * In content-local coordinates: the content area inset by bubbleMargin on each side, handed to
     * the bubble's onTouch.
     */
    private RectF innerRect;

    private int contentWidth;
    private int contentHeight;

    /**
     * Skipped in the layout editor preview, so no rects, list or bitmaps exist there; onDraw
     * returns early in that case too.
     */
    private void initialize() {
        if (isInEditMode()) {
            return;
        }

        contentRect = new RectF();
        innerRect = new RectF();

        textBubbles = new LinkedList<TextBubble>();

        final Resources r = getResources();
        rotateControlBitmap = BitmapUtils2.decodeResource(r, R.drawable.btnl_rotate_control_n);
        flipHorizontalBitmap = BitmapUtils2.decodeResource(r, R.drawable.btnl_flip_control_n);
        flipVerticalBitmap = BitmapUtils2.decodeResource(r, R.drawable.btnl_flip_control_n);

        // handles single taps on the selected bubble
        gestureDetector = new GestureDetector(getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        // Converts the tap into the same content-local space that onTouch uses.
                        final float x = e.getX() - contentRect.left;
                        final float y = e.getY() - contentRect.top;

                        if (selectedTextBubble != null) {
                            // The border is tested before the body, so a tap that hits both
                            // mirrors the bubble instead of opening the editor.
                            if (selectedTextBubble.isInsideBorder(x, y)) {
                                selectedTextBubble.toggleMirror();
                                invalidate();
                                return true;
                            }

                            if (selectedTextBubble.isInsideBody(x, y)) {
                                editText(selectedTextBubble);
                                return true;
                            }
                        }
                        return false;
                    }
                }
        );

        fontNames = new HashMap<TextBubble, String>();
        setOnTouchListener(this);
    }

    /**
     * If parsing returns null nothing happens. If a bubble already exists, addTextBubble returns
     * without adding, yet the existing bubble is still selected and its recorded font name is
     * overwritten with the template's.
     */
    public void loadDefaultTemplate() {
        TextBubbleTemplate tmpl = TextBubbleParser.parseTemplateFromAsset(
                TextBubbleParser.BUBBLE_FOLDER + "textbubble000" + ".xml");
        if (tmpl != null) {
            tmpl.setImageDisabled(true);
            addTextBubble(tmpl, false);
            selectCurrentTextBubble();
            TextBubble textBubble = getCurrentTextBubble();
            if (textBubble != null) {
                setFontName(textBubble, tmpl.fontFileName);
            }
        }
    }

    /**
     * The dialog is prefilled with the bubble's text. The validator accepts any input: it stores
     * it in pendingText, sets it on the bubble and redraws.
     */
    private void editText(final TextBubble textBubble) {
        DialogManager.showHintInputDialog(getContext(),
                textBubble.getText(), 1,
                getResources().getString(R.string.dialog_Ok),
                new DialogManager.InputValidator() {
                    @Override
                    public boolean validate(final String str) {
                        pendingText = str;

                        textBubble.setText(str, true);
                        invalidate();
                        return true;
                    }
                });
    }

    /**
     * Every event first cancels a running fade without deselecting, restoring full border alpha.
     * Returning true only while a bubble is selected keeps the later events of the gesture coming,
     * because Android only delivers them after the DOWN was consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        stopFade(false);

        final float x = event.getX() - contentRect.left;
        final float y = event.getY() - contentRect.top;

        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // back up what we have selected
            final TextBubble oldSelected = selectedTextBubble;

            if (contentRect.contains(event.getX(), event.getY())) {
                final int currentIndex = getCurrentTextBubbleIndex();
                // The selected bubble also counts as hit on its shadow or border, which can lie
                // outside its body; this is computed before deselectAll clears the selection.
                boolean isTouchingSelected = isTouchingSelected(x, y);

                int index;
                // Scans from the topmost bubble and stops at the first hit, leaving index at -1
                // when nothing was hit. Only the entry at currentIndex accepts the wider shadow or
                // border test.
                for (index = textBubbles.size() - 1; index >= 0; index--) {
                    TextBubble t = textBubbles.get(index);
                    boolean isInside;
                    if (index > currentIndex) {
                        isInside = t.isInsideBody(x, y);
                    } else {
                        if (index == currentIndex) {
                            isInside = (t.isInsideBody(x, y) || isTouchingSelected);
                        } else {
                            isInside = t.isInsideBody(x, y);
                        }
                    }
                    if (isInside) {
                        break;
                    }
                }
                // clear our selected, so we can change new one
                deselectAll();
                // restore back
                selectedTextBubble = oldSelected;

                // deselectAll has already cleared every bubble's selected flag. With no earlier
                // selection the current bubble is auto-selected; otherwise a tap on empty content
                // drops the selection.
                if (index == -1) {
                    if (selectedTextBubble == null) {
                        // user hasn't selected anything yet, select current template related bubble
                        selectCurrentTextBubble();
                    } else {
                        // user tab on blank area of bitmap. unselect everything
                        selectedTextBubble = null;
                        invalidate();
                    }
                } else {
                    // A newly hit bubble becomes selected, but this DOWN is not forwarded to it.
                    // The same bubble gets the DOWN only if it lands on its shadow, border or
                    // body, so a drag or rotate can start. setSelected(true) is needed in both
                    // cases because deselectAll cleared it.
                    if (textBubbles.get(index) != oldSelected) {
                        // select a different bubble
                        selectedTextBubble = textBubbles.get(index);
                        selectedIndex = index;
                        invalidate();
                    } else {
                        if (isTouchingBubble(x, y)) {
                            // keep selected bubble
                            dispatchTouchToSelected(event, x, y);
                        }
                    }

                    // mark the current bubble as selected
                    selectedTextBubble.setSelected(true);
                }
            } else {
                // The touch is outside the content rect, in the letterbox area.
                if (selectedTextBubble == null) {
                    // user hasn't selected anything yet, select current template related bubble
                    selectCurrentTextBubble();
                } else {
                    // clear selected bubble
                    deselectAll();
                    // Redraws only if something was selected before, since otherwise nothing
                    // visible changed.
                    if (oldSelected != null) {
                        invalidate();
                    }
                }
            }
        } else {
            // Move, up, cancel and pointer events go to whatever is selected, whether or not the
            // DOWN chose it.
            dispatchTouchToSelected(event, x, y);
        }
        return (selectedTextBubble != null);
    }

    /**
     * Gives -1 when nothing is selected or the selected bubble is not in the list.
     */
    private int getCurrentTextBubbleIndex() {
        return selectedTextBubble == null
                ? -1
                : textBubbles.indexOf(selectedTextBubble);
    }

    private boolean isTouchingSelected(float x, float y) {
        return (selectedTextBubble != null) && (
                selectedTextBubble.isInsideShadow(x, y) ||
                        selectedTextBubble.isInsideBorder(x, y));
    }

    /**
     * Requires selectedTextBubble to be non-null; its only caller runs after the old selection
     * itself was hit, so that holds.
     */
    private boolean isTouchingBubble(float x, float y) {
        return isTouchingSelected(x, y) || selectedTextBubble.isInsideBody(x, y);
    }

    /**
     * The bubble gets the raw event plus the content offset and margin rect. The gesture detector
     * sees the event only when it is inside the body or border, so taps on the shadow alone
     * trigger neither the mirror nor the editor.
     */
    private void dispatchTouchToSelected(MotionEvent event, float x, float y) {
        if (selectedTextBubble != null) {
            selectedTextBubble.onTouch(
                    this, event, contentRect.left, contentRect.top, innerRect);
            if (selectedTextBubble.isInsideBody(x, y) ||
                    selectedTextBubble.isInsideBorder(x, y)) {
                // taps are detected here
                gestureDetector.onTouchEvent(event);
            }

        }
    }

    private void deselectAll() {
        selectedTextBubble = null;
        for (TextBubble bubble : textBubbles) {
            bubble.setSelected(false);
        }
    }

    /**
     * Leaves the selection null and skips the redraw when the list is empty.
     */
    private void selectCurrentTextBubble() {
        selectedTextBubble = getCurrentTextBubble();
        if (selectedTextBubble != null) {
            selectedTextBubble.setSelected(true);
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isInEditMode()) {
            return;
        }

        // Clipping keeps bubbles dragged past the edge from painting over the letterbox area; the
        // translate lets bubbles draw in content-local coordinates.
        canvas.save();
        canvas.clipRect(contentRect);
        canvas.translate(contentRect.left, contentRect.top);
        for (TextBubble txt : textBubbles) {
            txt.draw(canvas, false);
        }
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        calculateContentPosition2();
    }

    public void setContentSize(int width, int height) {
        contentWidth = width;
        contentHeight = height;
        calculateContentPosition2();
    }

    /**
     * Needs both the view size and the content size, so whichever of onSizeChanged or
     * setContentSize comes last does the work; until then it logs and keeps the old rects.
     * Existing bubbles are not moved or resized here. Example: contentRect 1080x540 with the
     * fallback margin gives innerRect (30,30)-(1050,510) and bubbleRadius 270.
     */
    private void calculateContentPosition2() {
        if (getWidth() <= 0 || getHeight() <= 0 || contentWidth <= 0 || contentHeight <= 0) {
            Log.e("BC_LOG", "calculateContentPosition() some parameter is <= 0.");
            return;
        }

        contentRect = AspectFit.fitRect(getWidth(), getHeight(), contentWidth, contentHeight);
        innerRect.set(
                bubbleMargin, bubbleMargin,
                contentRect.width() - bubbleMargin, contentRect.height() - bubbleMargin);
        // When content is narrower than twice the margin, right falls below left (width 50 gives
        // 30..20); sort swaps them into order.
        innerRect.sort();

        bubbleRadius = Math.min(contentRect.width(), contentRect.height()) / 2f;
        invalidate();
    }

    /**
     * Caps the list at one bubble: a second call logs and returns even before the null check. The
     * bubble is centred: for contentRect 1080x540 and radius 270, x = round(405) = 405 and y =
     * round(135) = 135.
     */
    public void addTextBubble(TextBubbleTemplate textBubbleTemplate, boolean selected) {
        if (textBubbles.size() >= 1) {
            Log.e("BC_LOG", "Exceed maximum number of text bubbles.");
            return;
        }

        if (textBubbleTemplate == null) {
            throw new NullPointerException("textBubbleTemplate cannot be null.");
        }

        final TextBubble textBubble = new TextBubble(
                rotateControlBitmap, flipHorizontalBitmap, flipVerticalBitmap,
                textBubbleTemplate);

        int x = Math.round((contentRect.width() - bubbleRadius) / 2f);
        int y = Math.round((contentRect.height() - bubbleRadius) / 2f);
        textBubble.setPosition(x, y);
        textBubble.setSize(bubbleRadius, bubbleRadius);
        textBubble.setTranslation(bubbleRadius, bubbleRadius);

        String text = textBubbleTemplate.getText();
        // A null template text is replaced by the default string, and hasTextContent records that
        // it was not real content.
        if (text == null) {
            text = getResources().getString(R.string.scene_template_default_string);
            textBubble.hasTextContent = false;
        } else {
            textBubble.hasTextContent = true;
        }
        textBubble.setText(text);
        textBubbles.add(textBubble);

        // With selected false no font name is recorded here, so callers such as
        // loadDefaultTemplate set it themselves.
        if (selected) {
            deselectAll();

            selectCurrentTextBubble();

            // set default font
            setFontName(textBubble, textBubbleTemplate.fontFileName);

            invalidate();
        }
    }

    /**
     * Bubbles are taken off the front one at a time and released, then the three control bitmaps
     * are recycled and their fields nulled.
     */
    public void release() {
        while (textBubbles.size() > 0) {
            TextBubble t = textBubbles.remove(0);
            t.release();
        }

        BitmapUtils2.recycle(rotateControlBitmap);
        rotateControlBitmap = null;

        BitmapUtils2.recycle(flipHorizontalBitmap);
        flipHorizontalBitmap = null;

        BitmapUtils2.recycle(flipVerticalBitmap);
        flipVerticalBitmap = null;
    }

    /**
     * Scale is the destination width over the content width, for example 2160 / 1080 = 2, and it
     * applies to both axes, so dstBmp should share the content's aspect ratio. Scale is set for
     * all bubbles, all are drawn, then all are reset; an invalid bitmap draws nothing.
     */
    public void renderToBitmap(Bitmap dstBmp) {
        if (BitmapUtils2.isValid(dstBmp)) {
            Canvas dstCanvas = new Canvas(dstBmp);
            float scale = (((float) dstBmp.getWidth()) / contentRect.width());

            for (TextBubble b : textBubbles) {
                b.setScale(scale);
            }

            for (TextBubble b : textBubbles) {
                b.draw(dstCanvas, true);
            }

            for (TextBubble b : textBubbles) {
                b.resetScale();
            }
        }
    }

    /**
     * Unlike selectedTextBubble, this returns a bubble even when nothing is selected, falling back
     * to the last one. As a side effect it clears a stale selectedIndex.
     */
    private TextBubble getCurrentTextBubble() {
        TextBubble ret = null;
        int size = textBubbles.size();
        if (selectedIndex >= 0 && selectedIndex < size) {
            ret = textBubbles.get(selectedIndex);
        } else {
            selectedIndex = -1;
            if (size > 0) {
                ret = textBubbles.get(size - 1);
            }
        }
        return ret;
    }

    public boolean isCurrentShadowEnabled() {
        TextBubble textBubble = getCurrentTextBubble();
        return (textBubble != null && textBubble.isShadowEnabled());
    }

    public void setCurrentShadowEnabled(boolean enabled) {
        TextBubble textBubble = getCurrentTextBubble();
        if (textBubble != null) {
            textBubble.setShadowEnabled(enabled);
            invalidate();
        }
    }

    /**
     * Converts alpha 0–255 to a percentage, truncating: 128 gives 50. It returns 100 when there is
     * no bubble.
     */
    public int getCurrentBgOpacity() {
        int ret = 100;

        TextBubble textBubble = getCurrentTextBubble();
        if (textBubble != null) {
            ret = (int) ((textBubble.getBubbleAlpha() / 255.0) * 100.0);
        }
        return ret;
    }

    /**
     * Converts a percentage to alpha with truncation: 50 gives 127, which reads back as 49, so a
     * round trip can lose a step.
     */
    public void setCurrentBgOpacity(int alpha) {
        TextBubble textBubble = getCurrentTextBubble();
        if (textBubble != null) {
            textBubble.setBubbleAlpha((int) ((alpha / 100.0) * 255.0));
            invalidate();
        }
    }

    public int getCurrentTextFillOpacity() {
        int ret = 100;

        TextBubble textBubble = getCurrentTextBubble();
        if (textBubble != null) {
            ret = (int) ((textBubble.getFillAlpha() / 255.0) * 100.0);
        }
        return ret;
    }

    public void setCurrentTextFillOpacity(int alpha) {
        TextBubble textBubble = getCurrentTextBubble();
        if (textBubble != null) {
            textBubble.setFillAlpha((int) ((alpha / 100.0) * 255.0));
            invalidate();
        }
    }

    public int getCurrentTextStrokeOpacity() {
        int ret = 100;

        TextBubble textBubble = getCurrentTextBubble();
        if (textBubble != null) {
            ret = (int) ((textBubble.getStrokeAlpha() / 255.0) * 100.0);
        }
        return ret;
    }

    public void setCurrentTextStrokeOpacity(int alpha) {
        TextBubble textBubble = getCurrentTextBubble();
        if (textBubble != null) {
            textBubble.setStrokeAlpha((int) ((alpha / 100.0) * 255.0));
            invalidate();
        }
    }

    /**
     * Returns 0 when there is no bubble.
     */
    public int getCurrentFillColor() {
        int color = 0;
        TextBubble textBubble = getCurrentTextBubble();
        if (textBubble != null) {
            color = textBubble.getFillColor();
        }
        return color;
    }

    public void setCurrentFillColor(int color) {
        TextBubble textBubble = getCurrentTextBubble();
        if (textBubble != null) {
            textBubble.setFillColor(color);
            invalidate();
        }
    }

    public int getCurrentStrokeColor() {
        int color = 0;
        TextBubble textBubble = getCurrentTextBubble();
        if (textBubble != null) {
            color = textBubble.getStrokeColor();
        }
        return color;
    }

    public void setCurrentStrokeColor(int color) {
        TextBubble textBubble = getCurrentTextBubble();
        if (textBubble != null) {
            textBubble.setStrokeColor(color);
            invalidate();
        }
    }

    public String getCurrentFontName() {
        String fontName = null;
        TextBubble textBubble = getCurrentTextBubble();
        if (textBubble != null) {
            fontName = fontNames.get(textBubble);
        }
        return fontName;
    }

    /**
     * Changes nothing, not even the recorded name, when the typeface fails to load from the
     * directory.
     */
    public void setCurrentFont(String baseDir, String fontFileName) {
        final TextBubble textBubble = getCurrentTextBubble();
        if (textBubble != null) {
            final Typeface typeface = TypefaceUtils.getTypefaceFromDir(baseDir, fontFileName);
            if (typeface != null) {
                setFontName(textBubble, fontFileName);
                textBubble.setTypeface(typeface);
                invalidate();
            }
        }
    }

    /**
     * The template's font name is recorded only while isTypefaceSet() is false, so a font chosen
     * through setCurrentFont keeps being reported.
     */
    public void applyTemplate(TextBubbleTemplate textBubbleTemplate) {
        final TextBubble textBubble = getCurrentTextBubble();
        if (textBubble != null && textBubbleTemplate != null) {
            if (!textBubble.isTypefaceSet()) {
                setFontName(textBubble, textBubbleTemplate.fontFileName);
            }
            textBubble.applyTemplate(textBubbleTemplate, pendingText);
            invalidate();
        }
    }

    private void setFontName(TextBubble textBubble, String fontName) {
        fontNames.put(textBubble, fontName);
    }

    public String getCurrentTemplateName() {
        String templateName = null;
        TextBubble textBubble = getCurrentTextBubble();
        if (textBubble != null) {
            templateName = textBubble.getTemplateName();
        }
        return templateName;
    }

    /**
     * Any running fade is first cancelled with deselection. The set plays a 2000 ms idle step,
     * then 300 ms fading the selected border from 255 to 0; halfway, a = 0.5 gives alpha 127.
     */
    public void startFadeOut() {
        resetFade();

        List<Animator> animators = new ArrayList<Animator>();

        ValueAnimator lag = ValueAnimator.ofInt(0);
        lag.setDuration(2000);
        lag.setInterpolator(new LinearInterpolator());
        animators.add(lag);

        ValueAnimator fade = ValueAnimator.ofFloat(1, 0);
        fade.setDuration(300);
        fade.setInterpolator(new LinearInterpolator());
        animators.add(fade);

        class FadeAnimatorListener implements
                Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {
            /**
             * Set on cancel, or when the selection vanishes mid-fade. Android also calls
             * onAnimationEnd after a cancel, and this flag stops that call from deselecting.
             */
            private boolean fadeCancelled = false;

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                final float a = (float) valueAnimator.getAnimatedValue();
                // If the selection was cleared while fading, the set is cancelled from inside its
                // own update instead of touching a null bubble.
                if (fadeCancelled || selectedTextBubble == null) {
                    if (fadeAnimatorSet != null) {
                        fadeAnimatorSet.cancel();
                        fadeAnimatorSet = null;
                    }
                    fadeCancelled = true;
                } else {
                    selectedTextBubble.setBorderAlpha((int) (a * 255));
                    invalidate();
                }
            }

            @Override
            public void onAnimationStart(Animator animator) {
            }

            /**
             * A fade that runs to the end goes through stopFade(true), which restores border alpha
             * 255 and deselects the bubble.
             */
            @Override
            public void onAnimationEnd(Animator animator) {
                if (!fadeCancelled) {
                    stopFade(true);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                fadeCancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        }

        final FadeAnimatorListener fadeListener = new FadeAnimatorListener();

        // Only the fade step gets the listener, so the idle step changes nothing on screen.
        fade.addUpdateListener(fadeListener);
        fade.addListener(fadeListener);

        fadeAnimatorSet = new AnimatorSet();
        fadeAnimatorSet.playSequentially(animators);
        fadeAnimatorSet.start();
    }

    private void resetFade() {
        stopFade(true);
    }

    /**
     * Does nothing when no fade is running, so border alpha is restored only for an active fade.
     * onTouch passes false so the bubble stays selected for the touch in progress.
     */
    private void stopFade(boolean needUnselect) {
        if (fadeAnimatorSet != null) {
            fadeAnimatorSet.cancel();
            fadeAnimatorSet = null;
            resetSelected(needUnselect);
        }
    }

    /**
     * Full border alpha is restored before any deselection, so the next time the bubble is
     * selected its border shows at full strength.
     */
    private void resetSelected(boolean needUnselect) {
        if (selectedTextBubble != null) {
            selectedTextBubble.setBorderAlpha(255);
            if (needUnselect) {
                selectedTextBubble.setSelected(false);
                selectedTextBubble = null;
            }
            invalidate();
        }
    }

}
