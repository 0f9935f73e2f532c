/*
 * Shows a scene template rendered with the user's text and a default photo. The user can edit that
 * text or crop a photo by touching parts of the preview, and the render can be applied or
 * exported. setSceneTemplate stores the template and calls refreshScene, which renders on a pool
 * thread, puts the bitmap in the image view, re-enables touch and recomputes the text rectangle
 * and photo polygon in preview coordinates. SceneTouchListener tests each press against those
 * areas and opens a text dialog, opens the crop screen, or toggles the highlight overlay. Text
 * edits and returned crops trigger another refreshScene; applyScene and exportTemplate render
 * again at renderSize and pass the result on to the image state or the exporter.
 */
package com.renvivel.ycf.widgetpool.sceneBasicView;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torletro.roma.entity.Template;
import com.torletro.roma.render.TemplateRenderer;
import com.torletro.roma.loader.DeviceChecker;
import com.torletro.roma.loader.TemplateLoader;
import com.torletro.youcammakeup.jniproxy.UIImageOrientation;
import com.google.common.base.Joiner;
import com.imagechef.simplecrop.CropImage;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.networkmanager.download.FontDownloadTask;
import com.renvivel.ycf.kernelctrl.status.EditSession;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.masteraccess.Exporter;
import com.renvivel.ycf.utility.AspectFit;
import com.renvivel.ycf.utility.BitmapUtils2;
import com.renvivel.ycf.utility.DialogManager;
import com.renvivel.ycf.utility.PointInPolygon;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.Arrays;

import app.dialogs.AlertDialog;

public final class SceneBasicFragment extends Fragment
{

    private static final String TAG = "SceneBasicView";

    /**
     * Request code matched in onActivityResult to re-render after cropping.
     */
    private static final int REQUEST_CODE_CROP_IMAGE = 3;

    /**
     * Null until setSceneTemplate receives a non-null template. While it is null, refreshScene
     * does nothing and applyScene and exportTemplate report false.
     */
    Template template = null;
    /**
     * Width and height of every render, set to a square of DeviceChecker.defaultSize in
     * onActivityCreated; it is also the reference size for scaling template coordinates to the
     * preview.
     */
    int[] renderSize;

    private ImageView imageView;

    /**
     * Text area in preview pixels, measured from the top-left of the fitted image rather than of
     * the view; null when the template has no text rectangle.
     */
    private RectF highlightRect;
    /**
     * Vertices of the user photo polygon, in the same coordinates as highlightRect; null when the
     * template reports no photo points.
     */
    private PointF[] userPhotoAreas;
    private HighlightToggle highlightToggle;
    private TemplateTextHighlightView highlightView;

    /**
     * Text entered by the user; null means nothing has been entered, and getTemplateText then
     * falls back to the template or resource string.
     */
    private String customText = null;

    public interface ResultCallback
    {
        void onResult(boolean success);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.scene_basic_view, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Must be set before any render, because rendering and the touch math both fit and scale
        // to these values.
        renderSize = new int[]{
                DeviceChecker.defaultSize,
                DeviceChecker.defaultSize};

        View v = getView();
        // If the fragment has no view, imageView stays null and setTouchEnabled does nothing.
        if (v != null)
        {
            imageView = (ImageView) v.findViewById(R.id.sceneImageView);
            highlightView = (TemplateTextHighlightView) v.findViewById(R.id.templateTextHighlightView);
        }

        highlightToggle = new HighlightToggle();

        Log.i(TAG, "totalMemory:" + Runtime.getRuntime().totalMemory());
        Log.i(TAG, "totalMemory (in-used):" + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
        Log.i(TAG, "nativeHeapAllocatedSize:" + Debug.getNativeHeapAllocatedSize());
        Log.i(TAG, "nativeHeapSize:" + Debug.getNativeHeapSize());
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Touch is turned off while paused; the next refreshScene that finishes turns it back on.
        setTouchEnabled(false);
    }

    public void setSceneTemplate(Template template)
    {
        // A null template is logged and ignored, so the previous template stays on screen.
        if (template == null)
        {
            Log.e(TAG, "template is null.");
        }
        else
        {
            Log.d(TAG, "setSceneTemplate, template = " + template);
            this.template = template;
            // Clearing the toggle means the first tap outside the editable areas shows the
            // overlay.
            highlightToggle.reset();
            refreshScene(true);
        }
    }

    /**
     * The highlight argument controls whether the text overlay animation plays after the render;
     * text edits and crops pass false.
     */
    public void refreshScene(final boolean highlight)
    {
        if (template != null)
        {
            // render template async
            new AsyncTask<Void, Void, RenderResult>()
            {

                @Override
                protected void onPreExecute()
                {
                    Activity activity = getActivity();
                    if (activity != null)
                    {
                        // The loading indicator is shown on the UI thread before rendering starts;
                        // showResult hides it.
                        Globals.getInstance().getSharedHelper().showLoading(activity);
                    }
                }

                @Override
                protected RenderResult doInBackground(Void... voids)
                {
                    Log.e(TAG, "Scene hanging bug::doInBackground");
                    String fontsFolderPath = FontDownloadTask.getFontsFolderPath(null);
                    // An empty fonts path leaves the loader's base path unchanged.
                    if (!fontsFolderPath.isEmpty())
                    {
                        TemplateLoader.setBasePath(fontsFolderPath);
                        Log.d(TAG, "setExternalFontPath : " + fontsFolderPath);
                    }

                    // Stores the resolved text (custom, template default or resource string) in
                    // the template before rendering.
                    template.setText(getTemplateText(template));

                    // render template
                    TemplateRenderer renderer = new TemplateRenderer(
                            getActivity(),
                            renderSize,
                            template,
                            getTemplateText(template),
                            template.getDefaultTextColor(),
                            template.getDefaultBackgroundColor(),
                            false);
                    renderer.setTemplate(template);
                    renderer.cacheBitmap(Globals.getInstance().getCachedBitmap());
                    renderer.setPhotoResId(R.drawable.photo_default);

                    Log.e(TAG, "Scene hanging bug::renderTemplate::before");
                    Bitmap bitmap = null;
                    try
                    {
                        bitmap = renderer.render();
                    }
                    catch (OutOfMemoryError e)
                    {
                        Log.d(TAG, "renderTemplate failed", e);
                        // Out-of-memory is passed on as an error so that showResult can warn the
                        // user.
                        return new RenderResult(SceneBasicFragment.this, e);
                    }
                    catch (Exception e)
                    {
                        // Other exceptions are only logged, so the result has both bitmap and
                        // error null and the preview is cleared without a dialog.
                        Log.d(TAG, "Rendering error", e);
                    }
                    Log.e(TAG, "Scene hanging bug::renderTemplate::after");

                    return new RenderResult(SceneBasicFragment.this, bitmap);
                }

                @Override
                protected void onPostExecute(RenderResult result)
                {
                    showResult(result);
                }

                protected void showResult(RenderResult result)
                {

                    // A null bitmap clears the preview.
                    imageView.setImageBitmap(result.bitmap);

                    if (result.error instanceof OutOfMemoryError && getActivity() != null) {
                        new AlertDialog.Builder(getActivity())
                                .setMessageRes(R.string.memory_low_cannot_apply)
                                .setPositiveButton(R.string.dialog_Ok, null)
                                .show();
                    }

                    // Touch and highlight areas are restored whether or not rendering succeeded.
                    setTouchEnabled(true);
                    // Reads the image view's current size, so the areas match the view as it is
                    // laid out at this point.
                    updateHighlightAreas(template);

                    Activity activity = getActivity();
                    if (activity != null)
                    {
                        Globals.getInstance().getSharedHelper().hideLoading(activity);
                    }

                    if (highlight)
                    {
                        highlightView.setTemplate(template, renderSize);
                        highlightView.startAnimation();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Update the coordinates of highlight area
     */
    private void updateHighlightAreas(Template template)
    {
        // coordinates from template need to be scaled down
        Point scaledSize = AspectFit.fitSize(imageView.getWidth(), imageView.getHeight(),
                renderSize[0], renderSize[1]);
        // Example: if fitSize returns 500x500 for a 1000x1000 render, both scales are 0.5. A text
        // rect of [100, 200, 300, 50] (x, y, width, height) then becomes left 50, top 100, right
        // 200, bottom 125.
        float widthScale = (float) scaledSize.x / renderSize[0];
        float heightScale = (float) scaledSize.y / renderSize[1];

        // highlightRect
        highlightRect = null;
        // A null text rectangle leaves highlightRect null, so touches never open the text dialog.
        int[] textRect = template.getTextRect(renderSize);
        if (textRect != null)
        {
            highlightRect = new RectF(textRect[0],
                    textRect[1],
                    textRect[0] + textRect[2],
                    textRect[1] + textRect[3]);

            highlightRect.set(
                    highlightRect.left * widthScale,
                    highlightRect.top * heightScale,
                    highlightRect.right * widthScale,
                    highlightRect.bottom * heightScale
            );
        }

        // userPhotoAreas
        userPhotoAreas = null;
        ArrayList<PointF> photoPoints = template.getPhotoPoints(renderSize);
        // Without photo points, userPhotoAreas stays null and touches never launch cropping.
        if (photoPoints == null)
        {
            Log.e(TAG, template.getName() + ": user photo area is null.");
        }
        else
        {
            userPhotoAreas = new PointF[photoPoints.size()];
            for (int i = 0; i < photoPoints.size(); ++i)
            {
                PointF point = photoPoints.get(i);
                // Points are scaled like the text rectangle but not offset, so the touch listener
                // subtracts its insets before testing them.
                float x = point.x * widthScale;
                float y = point.y * heightScale;
                userPhotoAreas[i] = new PointF(x, y);
            }
        }
    }

    public void setTouchEnabled(boolean enabled)
    {
        if (imageView != null)
        {
            // A fresh listener is attached on each enable, and passing null removes touch
            // handling.
            imageView.setOnTouchListener(enabled ? new SceneTouchListener() : null);
        }
    }

    public void exportTemplate(final ResultCallback callback)
    {
        if (template == null)
        {
            // Reported on the calling thread without rendering.
            callback.onResult(false);
        }
        else
        {
            new AsyncTask<Void, Void, Void>()
            {
                @Override
                protected Void doInBackground(Void... voids)
                {
                    TemplateRenderer renderer = new TemplateRenderer(
                            getActivity(),
                            renderSize,
                            template,
                            getTemplateText(template),
                            template.getDefaultTextColor(),
                            template.getDefaultBackgroundColor(),
                            false);
                    renderer.setTemplate(template);
                    renderer.cacheBitmap(Globals.getInstance().getCachedBitmap());
                    renderer.setPhotoResId(R.drawable.photo_default);

                    Bitmap bitmap;
                    try
                    {
                        bitmap = renderer.render();
                    }
                    catch (OutOfMemoryError e)
                    {
                        Log.d(TAG, "renderTemplate failed", e);
                        // Render failures report false straight from the background thread; no
                        // buffer exists yet to release.
                        callback.onResult(false);
                        return null;
                    }
                    catch (Exception e)
                    {
                        Log.d(TAG, "Rendering error", e);
                        callback.onResult(false);
                        return null;
                    }
                    final ImageBuffer renderResult = new ImageBuffer();
                    renderResult.setBitmap(bitmap);
                    // As in ApplyTask, only the buffer carries the render after this point.
                    BitmapUtils2.recycle(bitmap);

                    Exporter.ExportListener listener = new Exporter.ExportListener()
                    {
                        @Override
                        public void onSuccess(Exporter.ExportResult exportResult)
                        {
                            // On success, the export time and a file URI built from the exported
                            // file's path are stored in Globals before true is reported.
                            Globals.getInstance().setSavedTime(exportResult.getTime());
                            Uri uri = Uri.parse("file://" + exportResult.getFile().getPath());
                            Globals.getInstance().setPendingUri(uri);

                            finish(0);
                        }

                        @Override
                        public void onCancel()
                        {
                            finish(1);
                        }

                        @Override
                        public void onError(Exporter.Error error)
                        {
                            String msg;
                            // The Java error name is logged when one is set; the error code is
                            // logged only when the Java error is NoError.
                            if (error.getJavaError() != Exporter.Error.JavaError.NoError)
                            {
                                msg = "error code: " + error.getJavaError().name();
                            }
                            else
                            {
                                msg = "error code: " + error.getErrorCode().toString();
                            }
                            Log.e(TAG, Joiner.on("").useForNull("null").join(Arrays.asList("TemplateTask export error", msg)));
                            finish(1);
                        }

                        // Every listener outcome ends here, which releases the render buffer and
                        // reports true only for code 0.
                        private void finish(int result)
                        {
                            renderResult.release();
                            callback.onResult(result == 0);
                        }
                    };

                    // The callback is called from the listener, not when this task returns.
                    Globals.getInstance().getExporter().exportImage(UIImageOrientation.ImageRotate0, renderResult, listener);

                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void applyScene(final ResultCallback callback)
    {
        if (template == null)
        {
            callback.onResult(false);
        }
        else
        {
            // ApplyTask reads template and renderSize from this fragment while it runs on the
            // pool.
            new ApplyTask(this, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * A null template is handled like a template with no default string.
     */
    final String getTemplateText(Template template)
    {
        String defaultTemplateString = null;
        if (template != null)
        {
            defaultTemplateString = template.getDefaultString();
        }
        // Example: a template default of "Hello" gives "Hello" when customText is null, "Hi" when
        // customText is "Hi", and "Hello" when customText is "". An empty default gives the
        // resource string when customText is null, but the empty string when customText is "".
        if (defaultTemplateString == null || defaultTemplateString.isEmpty())
        {
            defaultTemplateString = (customText == null)
                    ? getString(R.string.scene_template_default_string)
                    : customText;
        }
        else if (customText != null && !customText.isEmpty())
        {
            defaultTemplateString = customText;
        }
        return defaultTemplateString;
    }

    private void setCustomText(String customText)
    {
        this.customText = customText;
        // Re-renders without replaying the highlight animation.
        refreshScene(false);
    }

    private void launchCropImage()
    {
        Intent intent = new Intent(getActivity(), CropImage.class);
        // No input image path is given; the crop is 1:1, scaled, and output at
        // DeviceChecker.defaultSize on both sides, matching renderSize.
        intent.putExtra("image-path", (String) null);
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", DeviceChecker.defaultSize);
        intent.putExtra("outputY", DeviceChecker.defaultSize);
        // Started from the fragment, so the result returns to this fragment's onActivityResult
        // with REQUEST_CODE_CROP_IMAGE.
        startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.i(TAG, Joiner.on("").useForNull("null").join(Arrays.asList(
                "[onActivityResult] requestCode: ", String.valueOf(requestCode),
                ", resultCode: ", String.valueOf(resultCode),
                ", data: ", Globals.toStringSafe(data))));
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled result skips any re-render, whatever the request code.
        if (resultCode == Activity.RESULT_CANCELED) // user cancelled the cropping
        {
            return;
        }

        // Only the crop request is handled; other request codes have no effect.
        switch (requestCode)
        {
            case REQUEST_CODE_CROP_IMAGE:
                // rerender the template again after photo has been cropped
                refreshScene(false);
                break;
        }
    }

    @Override
    public void onDestroy()
    {
        // Detaches the touch listener so the view no longer calls into this fragment.
        imageView.setOnTouchListener(null);
        super.onDestroy();
    }

    public void showNeedUpdateMessage()
    {
        Globals.getInstance().getSharedHelper().showUpdateDialog(
                getActivity(),
                getString(R.string.scene_need_to_update_app));
    }

    private class HighlightToggle
    {
        /**
         * Tracks whether the text overlay was shown by tapping; reset whenever a new template is
         * set.
         */
        private boolean highlighted = false;

        public void reset()
        {
            highlighted = false;
        }

        public void toggle()
        {
            if (highlighted)
            {
                highlightView.hide();
            }
            else
            {
                highlightView.showImmediately();
            }
            highlighted = !highlighted;
        }
    }

    private class SceneTouchListener implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Only presses are handled, but every event is consumed by returning true.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
            {
                // coordinates relative to imageview
                int vw = v.getWidth();
                int vh = v.getHeight();
                float xInView = event.getX();
                float yInView = event.getY();

                // calculate inset
                Point scaledSize = AspectFit.fitSize(vw, vh, renderSize[0], renderSize[1]);
                // Example: a 500x800 view that fits a 1000x1000 render to 500x500 gives xInset 0
                // and yInset 150. A press at y 100 then falls above the image and toggles the
                // highlight, while a press at (60, 260) is tested at (60, 110) against the scaled
                // areas.
                float xInset = 0.5f * (vw - scaledSize.x);
                float yInset = 0.5f * (vh - scaledSize.y);

                // check if touched outside scaled template area
                if (xInView < xInset || xInView > xInset + scaledSize.x)
                {
                    highlightToggle.toggle();
                }
                else if (yInView < yInset || yInView > yInset + scaledSize.y)
                {
                    highlightToggle.toggle();
                }
                // touched inside scaled template area
                else if (highlightRect != null && highlightRect.contains(xInView - xInset, yInView - yInset))
                {
                    showTextInputDialog();
                }
                else if (userPhotoAreas != null && PointInPolygon.containsPoint(userPhotoAreas, xInView - xInset, yInView - yInset))
                {
                    launchCropImage();
                }
                else
                {
                    // Touches inside the image but outside both editable areas also toggle the
                    // highlight.
                    highlightToggle.toggle();
                }
            }
            return true;
        }
    }

    private void showTextInputDialog()
    {
        // The dialog is prefilled with the current resolved text.
        DialogManager.showHintInputDialog(getActivity(),
                getTemplateText(template), 1,
                getResources().getString(R.string.dialog_Ok), new DialogManager.InputValidator()
        {
            @Override
            public boolean validate(String input)
            {
                // Every input is accepted, stored as custom text and re-rendered. An empty input
                // falls back to the template default when the template has one.
                setCustomText(input);
                highlightView.hide();
                return true;
            }
        });
    }

    void applyRenderedImage(ImageBuffer renderResult)
    {
        long imageId = StatusManager.getInstance().getImageId();
        // Called by ApplyTask on its background thread for photo-quality images, before the new
        // image state is applied.
        EditSession es = (EditSession) StatusManager.getInstance().getImageState(imageId);
        // The source image is loaded first if it is absent, before the render replaces the current
        // state's image.
        if (es.getImageInfo().getSourceImage() == null) {
            es.loadSourceImage();
        }

        es.updateImage(es.getCurrentState(), renderResult);
    }

}
