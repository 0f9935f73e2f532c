/*
 * Slim variant of the reshape panel. It supplies the slim panel type and title and registers for
 * touch gestures. It also sends each stroke straight to the Venus reshape call and prepares
 * reshape once beautify init completes. On start it selects size level 4, fits the image to the
 * screen, hides the slider and shows the undo/redo panel.
 */
package com.renvivel.ycf.widgetpool.panel.reshape;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.youperfect.jniproxy.ReshapeStroke;
import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.TouchGestureManager;
import com.renvivel.ycf.venus.VenusHelper;
import com.renvivel.ycf.kernelctrl.panzoomviewer.PanZoomViewer;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.widgetpool.panel.bestfacepanel.BestFaceGroup;

public class SlimReshapePanel extends ReshapePanelBase
{

	@Override
	protected BestFaceGroup getBestFacePanel()
	{
		return null;
	}
	
    @Override
    protected StatusManager.Panel getPanelType()
    {
        return StatusManager.Panel.PANEL_SLIM;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Set before the base inflates the layout, so the later initViews shows the slim title.
        titleResId = R.string.beautifier_slim;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Activates the gesture manager state and registers the shared listener for move, press and
     * release; unbindListeners in the base removes all three.
     */
    @Override
    protected void bindSizeLevelClicks()
    {
        super.bindSizeLevelClicks();

        // bind touch event
        globals.stateHolder.activate(TouchGestureManager.instanceId);

        TouchGestureManager.getInstance().addMoveListener(gestureListener);
        TouchGestureManager.getInstance().addPressListener(gestureListener);
        TouchGestureManager.getInstance().addReleaseListener(gestureListener);
    }

    @Override
    protected void startBeautify(ReshapeStroke points, VenusHelper.EffectCallback<Boolean> callback)
    {
        // Strokes made before the helper is ready are silently dropped. The stroke result always
        // goes to venusCallback.
        boolean ok = venusHelper.isReady();
        if (!ok)
            return;
        
        prepareEffectSession();
        venusHelper.reshape(points, venusCallback);
    }

    /**
     * Used only for prepareReshape: it hides the busy indicator and enables close.
     */
    VenusHelper.EffectCallback<Boolean> slimCallback = new VenusHelper.EffectCallback<Boolean>()
    {

        @Override
        public void onComplete(Boolean Result)
        {
            finishEffectSession();
            setButtonEnabled(ButtonType.CLOSE, true);
        }

        @Override
        public void onCancel()
        {
            finishEffectSession();
            setButtonEnabled(ButtonType.CLOSE, true);
        }

        @Override
        public void onError(Exception ex)
        {
            finishEffectSession();
            setButtonEnabled(ButtonType.CLOSE, true);
        }

    };

    @Override
    protected void resetBeautify()
    {
        venusHelper.endBeautify();
    }
    
    @Override
    protected void onBeautifyReady()
    {
        venusHelper.prepareReshape(slimCallback);
    }

	/**
	 * performClick runs the size listener, which sets level 4 and shows the mention; then the
	 * image is scaled to its fit scale.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// set default size level to 4
		sizeLevel4Button.performClick();
		((PanZoomViewer)imageViewer).scaleTo(PanZoomViewer.ScaleMode.doubleTap, 0, 0, imageViewer.getCurImageInfo().scaleInfo.fitScale, null);
	}

	private View undoRedoPanel;
	/**
	 * The slider is hidden because this panel has none, and the undo/redo panel is shown in its
	 * place when it is present.
	 */
	@Override
	protected void initViews() {
		super.initViews();
		if (sliderPanel != null)
			sliderPanel.setVisibility(View.GONE);
		
		undoRedoPanel = panelView.findViewById(R.id.UndoRedoPanel);
		if (undoRedoPanel != null)
			undoRedoPanel.setVisibility(View.VISIBLE);
	}
}
