/*
 * Drives the crop step. Aspect-ratio tabs are mapped to crop modes on a CropRotateViewer, and the
 * tab bar is made unclickable while the status manager reports busy. The viewer must be supplied
 * through setCropViewer before any tab is used or a crop is applied. On apply, the viewer first
 * commits the crop. When isPhotoQuality holds for the current image, the stored crop is rescaled
 * to the edit session's current buffer and applied in the background before finishCrop runs.
 * finishCrop crops the buffer taken at scale 1.0, builds a new image state with orientation and
 * faces, and on success clears the image's develop setting.
 */
package com.renvivel.ycf.widgetpool.panel.croppanel;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.youcammakeup.jniproxy.CropParam;
import com.torletro.youcammakeup.jniproxy.DevelopParam;
import com.torletro.youcammakeup.jniproxy.UIImageOrientation;
import com.google.common.base.Joiner;
import com.renvivel.ycf.CompletionCallback;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.DianaHelper;
import com.renvivel.ycf.kernelctrl.dataeditcenter.CmdSetting;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopCenter;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopSetting;
import com.renvivel.ycf.kernelctrl.status.EditSession;
import com.renvivel.ycf.kernelctrl.status.ImageState;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.venus.VenusHelper;
import com.renvivel.ycf.widgetpool.common.SwipeTabBar;
import com.renvivel.ycf.widgetpool.croprotateview.CropRotateUtility.CropModeName;
import com.renvivel.ycf.widgetpool.croprotateview.CropRotateViewer;
import com.renvivel.ycf.widgetpool.panel.BaseEffectFragment;
import com.renvivel.ycf.widgetpool.toolbar.ToolBarHost;
import com.pf.common.utility.Log;

import java.util.Arrays;
import java.util.List;

public class CropPanel extends BaseEffectFragment implements SwipeTabBar.OnTabChangeListener {

    //view
    private SwipeTabBar tabBar;
    /**
     * Supplied from outside through setCropViewer and cleared in onDestroyView. Tab changes and
     * applyCrop both dereference it.
     */
    private CropRotateViewer cropViewer;


    /**
     * The last mode sent to the viewer or selected on the tab bar. initViews sets it to FREE.
     */
    private CropModeName cropMode;
    private CropStatusListener statusListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.globals = Globals.getInstance();
        this.panelView = inflater.inflate(R.layout.panel_crop, container, false);
        return panelView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // initViews must run before registerListener because it creates statusListener;
        // registering first would add a null listener.
        initViews();
        registerListener();
        super.onActivityCreated(savedInstanceState);
        hideBottomBar();
        // Brings the tab bar in line with the FREE mode chosen in initViews.
        selectCropMode(cropMode);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Must come before clearState, which nulls statusListener. After that,
        // removeBusyListener would get null and the real listener would stay registered.
        unregisterListener();
        clearState();
        // The viewer is dropped here, so setCropViewer must be called again before the panel is
        // used with a new view.
        cropViewer = null;
    }

    private void initViews() {
        // The crop panel has no slider and hides both buttons. The tab bar reports its changes to
        // onTabSelected.
        setupPanel(SliderMode.SLIDER_NONE, ButtonMode.BTN_HIDE, ButtonMode.BTN_HIDE);
        showTopToolBar(this, R.string.common_Crop);

        cropMode = CropModeName.FREE;
        statusListener = new CropStatusListener();

        tabBar = (SwipeTabBar)panelView.findViewById(R.id.AspRatioTabBar);
        tabBar.setOnTabChangeListener(this);
    }

    private void clearState() {
        // Disables Apply and drops the listener references. It runs after unregisterListener, as
        // onDestroyView requires.
        statusListener = null;
        setButtonEnabled(ButtonType.APPLY, false);
        clearListeners();
    }

    private void registerListener() {
        StatusManager.getInstance().addBusyListener(statusListener);
    }

    private void unregisterListener() {
        StatusManager.getInstance().removeBusyListener(statusListener);
    }

    @Override
    public void onTabSelected(View v, int i, Object tag) {
        // Maps the tapped tab's view id to a crop mode; an id not listed here leaves mode null.
        CropModeName mode = null;
        int vid = v.getId();
        if (vid == R.id.cropOriginal) {
            mode = CropModeName.ORIGINAL;
        } else if (vid == R.id.cropFreeAsp) {
            mode = CropModeName.FREE;
        } else if (vid == R.id.crop1x1) {
            mode = CropModeName.SQUARE;
        } else if (vid == R.id.crop3x2) {
            mode = CropModeName.R3x2;
        } else if (vid == R.id.crop4x3) {
            mode = CropModeName.R4x3;
        } else if (vid == R.id.crop16x9) {
            mode = CropModeName.R16x9;
        } else if (vid == R.id.crop2x3) {
            mode = CropModeName.R2x3;
        } else if (vid == R.id.crop3x4) {
            mode = CropModeName.R3x4;
        } else if (vid == R.id.crop9x16) {
            mode = CropModeName.R9x16;
        }

        // The viewer is told only when the mode changes, so selecting the current tab again does
        // nothing.
        if (mode != cropMode) {
            this.cropMode = mode;
            cropViewer.setCropMode(cropMode);
        }
    }

    public void logIndex(int i) {
        // Logs i as plain decimal text under the BC_LOG tag; joining a single element with an
        // empty separator yields just that number.
        Log.i("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(i)));
    }

    public void selectCropMode(CropModeName mode) {
        // Finds the tab for the given mode. cropMode is updated only when that tab exists, so a
        // missing tab leaves both the bar and the mode as they were. A null mode throws at the
        // switch.
        int index = -1;
        switch (mode) {
            case ORIGINAL:
                index = tabBar.findTabIndexById(R.id.cropOriginal);
                break;
            case FREE:
                index = tabBar.findTabIndexById(R.id.cropFreeAsp);
                break;
            case SQUARE:
                index = tabBar.findTabIndexById(R.id.crop1x1);
                break;
            case R3x2:
                index = tabBar.findTabIndexById(R.id.crop3x2);
                break;
            case R4x3:
                index = tabBar.findTabIndexById(R.id.crop4x3);
                break;
            case R16x9:
                index = tabBar.findTabIndexById(R.id.crop16x9);
                break;
            case R2x3:
                index = tabBar.findTabIndexById(R.id.crop2x3);
                break;
            case R3x4:
                index = tabBar.findTabIndexById(R.id.crop3x4);
                break;
            case R9x16:
                index = tabBar.findTabIndexById(R.id.crop9x16);
                break;
        }
        if (index != -1) {
            tabBar.selectTab(index, false, true, null);
            this.cropMode = mode;
        }
    }

    public void setCropViewer(CropRotateViewer cropViewer) {
        this.cropViewer = cropViewer;
    }

    public boolean canApplyWithoutChange() {
        // Applying is never allowed without a change made in this panel.
        return false;
    }

    /**
     * Called from the busy listener, so taps on the tabs are blocked while the status manager is
     * busy.
     */
    private void setTabBarClickable(boolean b) {
        tabBar.setClickable(b);
    }

    public void applyCrop() {
        // The busy indicator is shown before commitCrop. When commitCrop returns false, only the
        // toolbars are reset and no image state is built.
        Globals.getInstance().getSharedHelper().showBusyIndicator(cropViewer.getContext());
        boolean isInCropAnimation = cropViewer.commitCrop(false);
        if (isInCropAnimation) {
            long idx2 = StatusManager.getInstance().getImageId();
            // When isPhotoQuality holds for the current image, the crop first runs on the edit
            // session's buffer in the background. Otherwise finishCrop runs right away.
            boolean isIOCBusy = StatusManager.getInstance().isPhotoQuality(idx2);
            if (isIOCBusy) {
                applyCropInBackground();
            } else {
                finishCrop();
            }
        } else {
            this.resetToolBars();
        }
    }

    @Override
    public void onApply(ToolBarHost host) {
        this.applyCrop();
    }

    //find the first crop param in CmdSetting
    private CropParam findCropParam(DevelopSetting developSetting) {
        // Walks every command setting of the develop setting in map iteration order and returns
        // the first CropParam it finds. Returns null when the setting is null or holds no crop
        // parameter.
        if (developSetting != null) {
            for (String key : developSetting.keySet()) {
                CmdSetting cmdSetting = developSetting.get(key);
                for (Integer propID : cmdSetting.keySet()) {
                    DevelopParam param = cmdSetting.get(propID);
                    if (param instanceof CropParam) {
                        return (CropParam) param;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Crops the edit session's current buffer on the thread pool, stores the result as that
     * session's image state, and then calls finishCrop on the UI thread.
     */
    private void applyCropInBackground() {
        final long idx = StatusManager.getInstance().getImageId();
        final EditSession iocManager = (EditSession)StatusManager.getInstance().getImageState(idx);
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                ImageBuffer originalBuffer = iocManager.getBufferManager().getCurrentBuffer();
                DevelopSetting devSetting = DevelopCenter.getInstance().getDevelopSetting(idx, true);
                CropParam cropParam = new CropParam(findCropParam(devSetting));

                // Calculate the image/size ratio(while user editing) because the crop information depends on the image size while user editing
                final int lastSavedW = cropParam.getImageWidth();
                final int lastSavedH = cropParam.getImageHeight();
                final int currentW = (int) originalBuffer.getWidth();
                final int currentH = (int) originalBuffer.getHeight();
                // Crop coordinates are stored relative to the image size recorded in the param, so
                // they are scaled to the current buffer. Example: a saved size of 1000x800 and a
                // buffer of 2000x1600 give ratios of 2.0, so left 100 becomes 200 and bottom 700
                // becomes 1400. The int casts truncate toward zero.
                final float xRatio = (float)currentW / lastSavedW;
                final float yRatio = (float)currentH / lastSavedH;

                cropParam.setImageWidth(currentW);
                cropParam.setImageHeight(currentH);
                cropParam.setLeft((int)(cropParam.getLeft() * xRatio));
                cropParam.setTop((int)(cropParam.getTop() * yRatio));
                cropParam.setRight((int)(cropParam.getRight() * xRatio));
                cropParam.setBottom((int)(cropParam.getBottom() * yRatio));
                cropParam.setAngle(cropParam.getAngle());

                // The cropped buffer replaces the session's current image state before finishCrop
                // reads the crop setting again.
                ImageBuffer resultBuffer = DianaHelper.getInstance().cropImage(originalBuffer, cropParam);
                ImageState newState = iocManager.getCurrentImageState();
                iocManager.updateImageState(newState, resultBuffer);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                finishCrop();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs on the UI thread, called either directly from applyCrop or from onPostExecute, because
     * it reads the viewer and resets the toolbars.
     */
    private void finishCrop() {
        final long idx = StatusManager.getInstance().getImageId();

        final CropParam cropParam = findCropParam(DevelopCenter.getInstance().getDevelopSetting(idx, true));

        // Without a crop parameter, the toolbars are reset and no new state is built.
        if (cropParam == null) {
            Log.d("BC_LOG", "Unexpected Error: cropParam is null. do nothing");
            this.resetToolBars();
            return;
        }

        //get current buffer and apply crop
        final ImageBuffer srcBuf = ViewEngine.getInstance().getImageBuffer(idx, 1.0, null);
        final ImageBuffer resultBuf = DianaHelper.getInstance().cropImage(srcBuf, cropParam);

        //srcBuf is no longer needed
        srcBuf.release();

        //components for cropped image state
        UIImageOrientation orientation = cropViewer.cropInfo.orientation;
        List<VenusHelper.FaceData> faces = null;
        List<VenusHelper.FaceData> seletedFaces = cropViewer.cropInfo.faces;
        int orientationId = cropViewer.cropInfo.rotation;
        // A rotation of -1 is passed on as a face count of -2, with no faces. Any other rotation
        // keeps the viewer's selected faces and passes the rotation value itself as the face
        // count.
        if (orientationId == -1) {
            orientationId = -2;
        } else {
            faces = seletedFaces;
        }

        //construct the crop image state
        ImageState croppedState = ImageState.builder().setImageId(idx)
                .setWidth(resultBuf.getWidth()).setHeight(resultBuf.getHeight())
                .setOrientation(orientation)
                .setFaces(faces)
                .setFaceCount(orientationId)
                .setPanel(StatusManager.Panel.PANEL_CROP).build();

        //apply crop result as the new image state
        StatusManager.applyImageStateWithCallback(croppedState, resultBuf, new CompletionCallback() {
            @Override
            public void onSuccess() {
                // This image's develop setting is cleared only here, after the state has been
                // applied.
                resultBuf.release();
                DevelopCenter devCenter = DevelopCenter.getInstance();
                devCenter.clearDevelopSetting(idx);
                StatusManager.getInstance().logUndoRedoState();
                resetToolBars();
                Globals.getInstance().getSharedHelper().hideBusyIndicator(cropViewer.getContext());
                Log.d("BC_LOG", "saving Image State is complete.");
            }

            @Override
            public void onFailure() {
                resultBuf.release();
                resetToolBars();
                Globals.getInstance().getSharedHelper().hideBusyIndicator(cropViewer.getContext());
            }

            @Override
            public void onCancel() {

            }
        });
    }

    @Override
    public void onClose() {
        this.resetToolBars();
    }

    public int getPanelHeight() {
        // The t100dp dimension, converted to pixels.
        return Globals.dimensionToPixels(R.dimen.t100dp);
    }

    private class CropStatusListener implements StatusManager.BusyListener {

        @Override
        public void onBusyChanged(boolean isBusy) {
            // The tab bar is clickable exactly when the status manager is not busy.
            setTabBarClickable(!isBusy);
        }
    }
}
