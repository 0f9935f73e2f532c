/*
 * Shows the current image with an editable text bubble on top of it, and turns the result into a
 * saved image state. Opening the fragment starts a background task that copies the image's
 * full-scale original buffer into a bitmap. The template then loads once the bubble view has a
 * size. The three show*Mode methods each build one submenu fragment the first time they run,
 * connect its callbacks to the bubble view, fill it from the view's current values and put it in
 * the shared submenu container, and subMenuFragment tracks which one is showing. applyImageState
 * draws the bubble onto a copy of the image in the background, then records the result with
 * StatusManager on the UI thread and calls the caller's callback.
 */
package com.renvivel.ycf.widgetpool.textbubble;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torletro.youcammakeup.jniproxy.UIImageOrientation;
import com.renvivel.ycf.CompletionCallback;
import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.kernelctrl.fragmentmonitor.ManagedFragment;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.status.EditSession;
import com.renvivel.ycf.kernelctrl.status.ImageState;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.textbubble.utility.FontCatalog;
import com.renvivel.ycf.textbubble.utility.TextBubbleTemplate;
import com.renvivel.ycf.utility.BitmapUtils2;
import com.renvivel.ycf.widgetpool.panel.framepanel.FramePanel;
import com.renvivel.ycf.widgetpool.panel.textbubblepanel.TextBubblePanel;
import com.renvivel.ycf.widgetpool.textbubble.submenu.BubbleSubMenuFragment;
import com.renvivel.ycf.widgetpool.textbubble.submenu.FontSubmenuFragment;
import com.renvivel.ycf.widgetpool.textbubble.submenu.TextBubbleColorFragment;
import com.renvivel.ycf.widgetpool.toolbar.TopToolBar;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.Log;

/**
 * The NetworkManager.CompletionListener and ManagedFragment.attachTo methods are implemented with
 * empty bodies, so neither affects this fragment.
 */
public class TextBubblePreviewFragment extends ManagedFragment implements NetworkManager.CompletionListener {

    private TextBubbleView bubbleView;
    /**
     * Full-size copy of the image shown under the bubble view; it stays hidden while the full
     * submenu panel is open.
     */
    private ImageView bubbleImageView;
    /**
     * Preview bitmap of the original image, set only when the background load returns a valid
     * bitmap; until then it is null and saveOriginalImageState saves nothing.
     */
    private Bitmap bitmap;

    private BubbleSubMenuFragment opacityMenu;
    private FontSubmenuFragment fontMenu;
    private TextBubbleColorFragment colorMenu;
    /**
     * Submenu currently in the container: showSubMenu sets it, removeSubMenu clears it, and
     * refreshActiveSubMenu chooses what to reset by its runtime type.
     */
    private Fragment subMenuFragment;
    /**
     * Must be set through setPanel before showBubbleMode or showColorMode runs, because both read
     * buttons from panel.getView() when they first build their menu.
     */
    TextBubblePanel panel;
    private OnEditingStateListener editingStateListener;

    /**
     * Receives the busy or idle state that the bubble and font submenus report, passed through
     * unchanged.
     */
    public interface OnEditingStateListener {
        void onEditingChanged(boolean isEditing);
    }

    /**
     * Set when the default template finishes loading before the opacity menu exists.
     * showBubbleMode consumes it once and clears it.
     */
    private boolean opacityPending = false;

    public void setPanel(TextBubblePanel panel) {
        this.panel = panel;
    }

    /**
     * Does nothing, and leaves subMenuFragment unchanged, if the fragment is detached; otherwise
     * the new submenu replaces whatever is in the container and the activity, which must be an
     * EditViewActivity, is told about it.
     */
    private void showSubMenu(Fragment fragment) {
        FragmentManager fragmentManager = getFragmentManager();
        Activity activity = getActivity();
        if (fragmentManager != null && activity != null) {
            subMenuFragment = fragment;
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.tbSubMenuContainer, subMenuFragment);
            ft.commit();
            ((EditViewActivity) activity).setChildFragment(fragment);
        }
    }

    /**
     * Clears the container's views directly and then removes the tracked fragment; if no submenu
     * is tracked, only the views are cleared.
     */
    private void removeSubMenu() {
        Activity activity = getActivity();
        if (activity != null) {
            FrameLayout container = (FrameLayout) activity.findViewById(R.id.tbSubMenuContainer);
            container.removeAllViews();
            if (subMenuFragment != null) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.remove(subMenuFragment);
                ft.commit();
                subMenuFragment = null;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.text_bubble_preview_view, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() is not null by this point because onCreateView has already returned the
        // inflated layout, which loadPreviewImage relies on.
        loadPreviewImage();
    }

    /**
     * Loads the image in the background and hands the result to the UI thread, which either shows
     * the preview and starts the bubble or closes the panel.
     */
    private void loadPreviewImage() {
        final View view = getView();

        bubbleImageView = (ImageView)view.findViewById(R.id.textBubbleImageView);
        bubbleView = (TextBubbleView)view.findViewById(R.id.textBubbleView);

        new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... voids) {
                Bitmap bmp = null;

                long imageID = StatusManager.getInstance().getCurrentImageId();

                // Requests the original buffer at scale 1.0, so the preview bitmap has the image's
                // full pixel size, and saveOriginalImageState later renders onto a copy of it at
                // that size.
                ImageBuffer originalBuffer = ViewEngine.getInstance().getOriginalBuffer(imageID, 1.0, null);
                if (originalBuffer == null) {
                    Log.e("TextBubblePreviewView", "getOriginalBuffer failed. imageId=" + imageID);
                } else {
                    try {
                        // If creating or filling the bitmap throws, bmp becomes null, and
                        // onPostExecute treats that the same as a failed buffer fetch.
                        bmp = BitmapUtils2.createBitmap((int) originalBuffer.getWidth(), (int) originalBuffer.getHeight(), Bitmap.Config.ARGB_8888);
                        originalBuffer.copyToBitmap(bmp);
                    } catch (Exception e) {
                        Log.d("TextBubblePreviewView", "createBitmap", e);
                        bmp = null;
                    } finally {
                        // Runs on both success and failure, so the native buffer is released
                        // whatever happens to the bitmap.
                        originalBuffer.release();
                    }

                }

                return bmp;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                Log.trace("TextBubblePreviewView", "isValidBitmap=" + BitmapUtils2.isValidBitmap(bitmap));
                // If no usable preview bitmap exists, the whole panel is closed through the top
                // toolbar. clearListener is not called in that case.
                if (!BitmapUtils2.isValidBitmap(bitmap)) {
                    BitmapUtils2.recycle(bitmap);
                    FragmentManager fm = getFragmentManager();
                    TopToolBar toolBar = null;
                    if (fm != null) {
                        toolBar = (TopToolBar) fm.findFragmentById(R.id.topToolBar);
                    }
                    if (toolBar != null) {
                        toolBar.dismissPanel();
                    }
                } else {
                    TextBubblePreviewFragment.this.bitmap = bitmap;
                    bubbleImageView.setImageBitmap(TextBubblePreviewFragment.this.bitmap);
                    // Passes the bitmap's pixel size, for example 3000 by 2000, so the bubble view
                    // knows the size of the image under it.
                    bubbleView.setContentSize(TextBubblePreviewFragment.this.bitmap.getWidth(), TextBubblePreviewFragment.this.bitmap.getHeight());
                    // Wait until the bubble view has been laid out before loading the template.
                    bubbleView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Polls every 50 ms with no retry limit: if the view is still 0 by 0
                            // at the first run, 50 ms after the post, it tries again at about 100
                            // ms, then 150 ms, and so on until both sizes are positive.
                            if (bubbleView.getWidth() > 0 && bubbleView.getHeight() > 0) {
                                bubbleView.loadDefaultTemplate();
                                // The opacity menu may not be created yet. The flag lets
                                // showBubbleMode issue the same request when it first appears.
                                if (opacityMenu != null) {
                                    opacityMenu.requestDownloadedSelect();
                                } else {
                                    opacityPending = true;
                                }
                                bubbleView.startFadeOut();
                            } else {
                                bubbleView.postDelayed(this, 50);
                            }
                        }
                    }, 50);

                    clearListener();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The bubble view's resources are released with the view; a later show*Mode call would
        // still use the old bubbleView reference.
        bubbleView.release();
    }

    /**
     * Builds the bubble submenu only once; each later call reuses it, refreshes its shadow and
     * opacity from the bubble view and shows it again.
     */
    public void showBubbleMode() {
        if (opacityMenu == null) {
            opacityMenu = new BubbleSubMenuFragment();
            // Gives the submenu the panel's on/off button to work with, so panel must already be
            // inflated.
            View opacityButton = panel.getView().findViewById(R.id.OnOffBtn);
            opacityMenu.setOpacityButton(opacityButton);
            opacityMenu.setListener(new BubbleSubMenuFragment.BubbleSubMenuListener() {
                @Override
                public void onOpacityToggled(boolean visible) {
                    bubbleView.setCurrentShadowEnabled(visible);
                }

                @Override
                public void onOpacityChanged(int opacity) {
                    bubbleView.setCurrentBgOpacity(opacity);
                }

                @Override
                public void onTemplateApplied(TextBubbleTemplate template) {
                    bubbleView.applyTemplate(template);
                }

                @Override
                public void onFullPanelToggled(boolean visible) {
                    if (bubbleImageView != null) {
                        // When the full panel opens, the preview image and bubble are hidden with
                        // INVISIBLE rather than GONE, so they keep their layout size; closing the
                        // panel shows them again.
                        bubbleImageView.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
                    }
                    if (bubbleView != null) {
                        bubbleView.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
                    }
                    FragmentManager fm = getFragmentManager();
                    if (fm != null) {
                        ((TopToolBar) fm.findFragmentById(R.id.topToolBar)).setDisablePanelVisible(visible);
                    }
                }

                @Override
                public void onEditingChanged(boolean isDownloading) {
                    if (editingStateListener != null) {
                        editingStateListener.onEditingChanged(isDownloading);
                    }
                }
            });
        }

        // Fills the menu from the bubble view's current state before showing it, so it matches any
        // change made since it was last open.
        opacityMenu.setSelected(bubbleView.isCurrentShadowEnabled());
        opacityMenu.setOpacity(bubbleView.getCurrentBgOpacity());
        showSubMenu(opacityMenu);
        // Checked after showSubMenu so the pending template request goes to a menu already
        // committed to the container; clearing the flag keeps it from being sent twice.
        if (opacityPending) {
            opacityMenu.requestDownloadedSelect();
            opacityPending = false;
        }
    }

    /**
     * Builds the font submenu once; each call passes it the bubble's current font name before
     * showing it.
     */
    public void showFontMode() {
        if (fontMenu == null) {
            fontMenu = new FontSubmenuFragment();
            fontMenu.setListener(new FontSubmenuFragment.OnFontSelectedListener() {
                @Override
                public void onFontSelected(FontCatalog.FontItem item) {
                    if (item != null) {
                        // A free font is set with a null file path and its font name; any other
                        // font is set with its file path and download URL. A null item is ignored.
                        bubbleView.setCurrentFont(item.isFree() ? null : item.getFontFilePath(), item.isFree() ? item.getFontName() : item.getDownloadUrl());
                    }
                }

                @Override
                public void onEditingChanged(boolean isDownloading) {
                    if (editingStateListener != null) {
                        editingStateListener.onEditingChanged(isDownloading);
                    }
                }
            });
        }
        // Passes the current font name as a pending value so the submenu can mark it once its list
        // is ready.
        fontMenu.setPendingFontName(bubbleView.getCurrentFontName());
        showSubMenu(fontMenu);
    }

    /**
     * Builds the color submenu once, giving it the panel's fill and border tab buttons; each call
     * reloads both colors from the bubble view.
     */
    public void showColorMode() {
        if (colorMenu == null) {
            colorMenu = new TextBubbleColorFragment();
            colorMenu.setTabViews(panel.getView().findViewById(R.id.ColorFontBtn), panel.getView().findViewById(R.id.BorderFontBtn));
            colorMenu.setColorChangeListener(new TextBubbleColorFragment.ColorChangeListener() {
                @Override
                public void onFillColorChanged(String hexColor) {
                    // Color.parseColor accepts strings such as "#FF0000" or "#80FF0000" and throws
                    // IllegalArgumentException for text it cannot parse.
                    bubbleView.setCurrentFillColor(Color.parseColor(hexColor));
                }

                @Override
                public void onBorderColorChanged(String hexColor) {
                    bubbleView.setCurrentStrokeColor(Color.parseColor(hexColor));
                }

                @Override
                public void onFillOpacityChanged(int opacity) {
                    bubbleView.setCurrentTextFillOpacity(opacity);
                }

                @Override
                public void onBorderOpacityChanged(int opacity) {
                    bubbleView.setCurrentTextStrokeOpacity(opacity);
                }
            });
        }

        colorMenu.setFillColor(bubbleView.getCurrentFillColor());
        colorMenu.setBorderColor(bubbleView.getCurrentStrokeColor());
        showSubMenu(colorMenu);
    }

    public void hideSubMenu() {
        removeSubMenu();
    }

    /**
     * Returns without calling the callback when there is no current image, where the image ID is
     * -1; on every other path, both helpers call the callback once they finish.
     */
    public void applyImageState(final FramePanel.ExportCallback callback) {
        final long imageID = StatusManager.getInstance().getCurrentImageId();
        if (imageID == -1) {
            return;
        }

        boolean hasPanelStoredImageState = StatusManager.getInstance().hasPanelImageState(imageID);
        // If the panel already has a stored state, the bubble is first drawn onto the session's
        // current buffer and added as a state. Otherwise it goes through saveOriginalImageState.
        if (hasPanelStoredImageState) {
            prepareEditedImage(callback);
        } else {
            saveOriginalImageState(callback);
        }
    }

    /**
     * The background step reads the session's latest buffer, copies it into a bitmap, draws the
     * bubble on it, copies it into a new ImageBuffer and recycles the bitmap. The UI thread then
     * adds that buffer to the edit session as a text-bubble state.
     */
    private void prepareEditedImage(final FramePanel.ExportCallback callback) {
        new AsyncTask<Void, Void, ImageBuffer>() {
            @Override
            protected ImageBuffer doInBackground(Void... params) {
                long imageID = StatusManager.getInstance().getCurrentImageId();
                // Casts the session to EditSession, so the current image's session must be of that
                // type.
                ImageBuffer renderedBuffer = ((EditSession) StatusManager.getInstance().getSession(imageID)).getCurrentState().getBuffer();
                Bitmap bmp = BitmapUtils2.createBitmap((int) renderedBuffer.getWidth(), (int)renderedBuffer.getHeight(), Bitmap.Config.ARGB_8888);
                renderedBuffer.copyToBitmap(bmp);
                bubbleView.renderToBitmap(bmp);
                ImageBuffer drawBuffer = new ImageBuffer();
                drawBuffer.copyFromBitmap(bmp);
                BitmapUtils2.recycle(bmp);

                return drawBuffer;
            }

            @Override
            protected void onPostExecute(ImageBuffer buffer) {
                long imageID = StatusManager.getInstance().getCurrentImageId();

                boolean hasOriginalStored = StatusManager.getInstance().hasOriginalImageState(imageID);
                // Records the untouched original once per image, tagged PANEL_NONE, before the
                // first edited state is added after it.
                if (!hasOriginalStored) {
                    ImageBuffer originalBuffer = ViewEngine.getInstance().getOriginalBuffer(imageID, 1.0, null);
                    ImageState imageState = ImageState.builder()
                        .setImageId(imageID)
                        .setWidth(originalBuffer.getWidth())
                        .setHeight(originalBuffer.getHeight())
                        .setOrientation(UIImageOrientation.ImageRotate0)
                        .setDefaults()
                        .setPanel(StatusManager.Panel.PANEL_NONE)
                        .build();
                    StatusManager.getInstance().setOriginalImageState(imageState, originalBuffer);
                }

                ImageState imageState = ImageState.builder()
                    .setImageId(imageID)
                    .setWidth(buffer.getWidth())
                    .setHeight(buffer.getHeight())
                    .setOrientation(UIImageOrientation.ImageRotate0)
                    .setDefaults()
                    .setPanel(StatusManager.Panel.PANEL_TEXT_BUBBLE)
                    .build();

                ((EditSession) StatusManager.getInstance().getSession(imageID)).addImageState(imageState, buffer);
                // The buffer is released here after addImageState, then listeners are notified and
                // the caller's callback runs.
                buffer.release();

                StatusManager.getInstance().notifyImageStateSaved();
                callback.onComplete();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Uses the preview bitmap, which is the full-scale original, as the base rather than the
     * session's current buffer.
     */
    private void saveOriginalImageState(final FramePanel.ExportCallback callback) {


        new AsyncTask<Void, Void, ImageBuffer>() {
            @Override
            protected ImageBuffer doInBackground(Void... params) {
                // If the preview never loaded, null is returned and onPostExecute calls the
                // callback at once without saving anything.
                if (!Bitmaps.isValid(bitmap)) {
                    return null;
                }
                // Draws onto a copy so the preview bitmap shown on screen stays free of the
                // rendered bubble.
                Bitmap bmp = BitmapUtils2.copyBitmap(bitmap);
                bubbleView.renderToBitmap(bmp);

                ImageBuffer tmpResultBuffer = new ImageBuffer();
                tmpResultBuffer.copyFromBitmap(bmp);
                BitmapUtils2.recycle(bmp);

                return tmpResultBuffer;
            }

            @Override
            protected void onPostExecute(ImageBuffer buffer) {
                if (buffer == null) {
                    callback.onComplete();
                    return;
                }
                final ImageBuffer tmpResultBuffer = buffer;

                final long imageID = StatusManager.getInstance().getCurrentImageId();

                boolean hasOriginalStored = StatusManager.getInstance().hasOriginalImageState(imageID);
                if (!hasOriginalStored) {
                    ImageBuffer finalBufferFromFB = ViewEngine.getInstance().getOriginalBuffer(imageID, 1.0, null);
                    final ImageState originalState = ImageState.builder()
                        .setImageId(imageID)
                        .setWidth(finalBufferFromFB.getWidth())
                        .setHeight(finalBufferFromFB.getHeight())
                        .setOrientation(UIImageOrientation.ImageRotate0)
                        .setDefaults()
                        .setPanel(StatusManager.Panel.PANEL_NONE)
                        .build();

                    StatusManager.getInstance().setOriginalImageState(originalState, finalBufferFromFB);
                }

                ImageState nextImageState = ImageState.builder()
                    .setImageId(imageID)
                    .setWidth(tmpResultBuffer.getWidth())
                    .setHeight(tmpResultBuffer.getHeight())
                    .setOrientation(UIImageOrientation.ImageRotate0)
                    .setDefaults()
                    .setPanel(StatusManager.Panel.PANEL_TEXT_BUBBLE)
                    .build();

                // Every outcome releases the result buffer and calls the callback; only success
                // also sends notifyImageStateSaved.
                StatusManager.applyImageStateWithCallback(nextImageState, tmpResultBuffer, new CompletionCallback() {
                    @Override
                    public void onSuccess() {
                        tmpResultBuffer.release();
                        StatusManager.getInstance().notifyImageStateSaved();
                        callback.onComplete();
                    }

                    @Override
                    public void onFailure() {
                        Log.e("TextBubblePreviewView", "saveImageState error");
                        tmpResultBuffer.release();
                        callback.onComplete();
                    }

                    @Override
                    public void onCancel() {
                        Log.e("TextBubblePreviewView", "saveImageState cancel");
                        tmpResultBuffer.release();
                        callback.onComplete();
                    }
                });
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onComplete(long id) {

    }

    @Override
    public void attachTo(Fragment fragment) {

    }

    /**
     * Only the bubble and font submenus have something to reset; with the color submenu showing,
     * or none at all, nothing happens.
     */
    public void refreshActiveSubMenu() {
        if (subMenuFragment instanceof BubbleSubMenuFragment) {
            ((BubbleSubMenuFragment) subMenuFragment).clearDialog();
        } else if (subMenuFragment instanceof FontSubmenuFragment) {
            ((FontSubmenuFragment) subMenuFragment).clearPreviewState();
        }
    }

    /**
     * May be given null; each relay checks for null first, so busy and idle updates are then
     * dropped.
     */
    public void setListener(OnEditingStateListener listener) {
        editingStateListener = listener;
    }
}
