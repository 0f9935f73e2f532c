/*
 * Renders the fragment's current template on a pool thread and saves the result as a new edit
 * state of the current image, then reports success or failure through the fragment's
 * ResultCallback. The render reads the fragment's template, renderSize and text, which is why
 * applyScene starts this task only when the template is non-null. On success the bitmap goes into
 * an ImageBuffer. saveImageState then hands that buffer to StatusManager along with a
 * SaveCallback. Either that callback or the missing-state branch ends the task through
 * finishWithResult, which releases the buffer.
 */
package com.renvivel.ycf.widgetpool.sceneBasicView;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.torletro.roma.render.TemplateRenderer;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.status.ImageState;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.utility.BitmapUtils2;

class ApplyTask extends AsyncTask<Void, Void, Void>
{
    /**
     * Source of the template, render size and text, and the target of applyRenderedImage.
     */
    final SceneBasicFragment fragment;
    final SceneBasicFragment.ResultCallback callback;

    ApplyTask(SceneBasicFragment fragment, SceneBasicFragment.ResultCallback callback)
    {
        super();
        this.fragment = fragment;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... voids)
    {
        return renderScene(voids);
    }

    protected Void renderScene(Void... voids)
    {
        // render template
        TemplateRenderer renderer = new TemplateRenderer(
                fragment.getActivity(),
                fragment.renderSize,
                fragment.template,
                fragment.getTemplateText(fragment.template),
                fragment.template.getDefaultTextColor(),
                fragment.template.getDefaultBackgroundColor(),
                false);
        renderer.setTemplate(fragment.template);
        renderer.cacheBitmap(Globals.getInstance().getCachedBitmap());
        renderer.setPhotoResId(R.drawable.photo_default);

        Bitmap bitmap;
        try
        {
            bitmap = renderer.render();
        }
        catch (OutOfMemoryError | RuntimeException e)
        {
            callback.onResult(false);
            return null;
        }
        final ImageBuffer renderResult = new ImageBuffer();
        renderResult.setBitmap(bitmap);
        // The bitmap is recycled right after being set into the buffer, so from here on only the
        // buffer carries the result.
        BitmapUtils2.recycle(bitmap);

        // apply result
        saveImageState(renderResult);
        return null;
    }

    void saveImageState(final ImageBuffer renderResult)
    {
        long imageId = StatusManager.getInstance().getImageId();
        ImageState imageState = StatusManager.getInstance().getImageStateInfo(imageId);
        if (imageState != null)
        {
            ImageState savedImageState = ImageState.builder(imageState)
                    .setImageId(imageId)
                    .setBuffer(renderResult.getBuffer())
                    .setBuffer(renderResult.getPreview())
                    .markDirty()
                    .setPanel(StatusManager.Panel.PANEL_SCENE)
                    .build();
            // For photo-quality images the render is also written into the current edit session
            // before the new state is applied.
            if (StatusManager.getInstance().isPhotoQuality(imageId)) {
                fragment.applyRenderedImage(renderResult);
            }

            StatusManager.applyImageStateWithCallback(savedImageState, renderResult, new SaveCallback(this, imageId, renderResult));
        }
        else
        {
            // Code 3 means no state exists for the current image id.
            finishWithResult(renderResult, 3);
        }
    }

    /**
     * Result codes are 0 success, 1 save failure, 2 cancel and 3 no image state, and only 0
     * reports true. Every path that ends the task comes through here, so the buffer is released on
     * each outcome.
     */
    void finishWithResult(final ImageBuffer renderResult, int result)
    {
        renderResult.release();
        callback.onResult(result == 0);
    }
}
