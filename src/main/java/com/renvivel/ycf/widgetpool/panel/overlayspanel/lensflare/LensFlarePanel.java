/*
 * Drives the lens flare overlay on the edited image by turning the frame state of a LensFlareView
 * into a lens flare filter setting for the image viewer. Selecting an overlay or any change
 * reported by the view calls applyOverlay. That call loads the overlay bitmap once, reads the
 * flare's center, rotation and scale from the view, and sends a DevelopSetting with a LensFlare
 * parameter. The view must be attached with setLensFlareView before an overlay is applied, because
 * applyLensFlare calls it directly. Starting a seek-bar drag asks the view to fade its frame out.
 */
package com.renvivel.ycf.widgetpool.panel.overlayspanel.lensflare;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.View;

import com.renvivel.ycf.DatabaseProvider;
import com.renvivel.ycf.kernelctrl.dataeditcenter.CmdSetting;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopSetting;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.LensFlareParam;
import com.renvivel.ycf.kernelctrl.gpuimage.CLLensFlareFilter;
import com.renvivel.ycf.kernelctrl.status.ImageState;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.widgetpool.overlaysview.OverlaysCtrl;
import com.renvivel.ycf.widgetpool.panel.overlayspanel.OverlaysPanel;

public class LensFlarePanel extends OverlaysPanel {
	private LensFlareView lensFlareView;
	/**
	 * Starts true and is cleared after the first successful apply, so the view's frame is faded
	 * back in at most once per panel instance.
	 */
	private boolean pendingFadeIn = true;

	@Override
	protected void onSeekStart() {
		// Hides the frame while the slider moves; the view ignores this if the frame is already
		// hidden.
		lensFlareView.scheduleFadeOut();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		unbindListeners();
	}

	public void setLensFlareView(LensFlareView view) {
		lensFlareView = view;
		if (lensFlareView != null) {
			lensFlareView.setVisibility(View.VISIBLE);
			// Every pan, zoom or rotate in the view re-applies the flare with an OpenGL update,
			// but only once an overlay has been chosen (a negative currentIndex means none).
			lensFlareView.setListenter(new LensFlareView.OnViewChangedListener() {
				@Override
				public void onChanged() {
					if (currentIndex >= 0) {
						applyOverlay(false, true);
					}
				}
			});
		}
	}

	@Override
	protected void findViews() {
		super.findViews();
		if (extendFunctionPanel != null) {
			extendFunctionPanel.setVisibility(View.GONE);
		}
	}

	@Override
	public void selectOverlay(int index) {
		currentIndex = index;
		// Resets the slider to the default strength before applying, so the new overlay starts
		// from defaultProgress.
		seekBar.setProgress((int) defaultProgress);
		applyOverlay(false, true);
	}

	@Override
	protected void applyOverlay(boolean seekBarChange, boolean needUpdateOpenGL) {
		if (imageViewer != null) {
			// A seek-bar change sends a fresh default DevelopSetting instead of the flare
			// parameters; any other change rebuilds the flare from the view's current state.
			if (seekBarChange) {
				DevelopSetting developSetting = DevelopSetting.createDefault();
				imageViewer.setDevelopSetting(StatusManager.getInstance().getImageId(), developSetting, 1f);
			} else {
				applyLensFlare(needUpdateOpenGL);
			}
		}
	}

	private void applyLensFlare(boolean needUpdateOpenGL) {
		Bitmap bitmap;
		// The bitmap is loaded from OverlaysCtrl only when none is cached, so later applies reuse
		// overlayBitmap rather than reading it again.
		if (overlayBitmap != null) {
			bitmap = overlayBitmap;
		} else {
			bitmap = OverlaysCtrl.getInstance().loadBitmap(OverlaysCtrl.getInstance().getIds().get(currentIndex), OverlaysCtrl.OverlaysSourceType.template);
			overlayBitmap = bitmap;
		}
		if (bitmap != null) {
			// skipFade is true, so changing the index here never schedules a fade-out.
			lensFlareView.setIndex(currentIndex, true);

			if (pendingFadeIn) {
				lensFlareView.fadeInIfHidden();
				pendingFadeIn = false;
			}

			// Nothing is sent to the viewer unless the image record exists in the database and its
			// state is known, because the image size below comes from that state.
			if(DatabaseProvider.getImageDao().query(statusId)!=null && StatusManager.getInstance().hasImageState(statusId)){
			ImageState imageState = StatusManager.getInstance().getImageStateInfo(statusId);

			// Both sizes must reach the view before it can draw its frame or compute its scale
			// limits.
			lensFlareView.setImageSize((int) imageState.width, (int) imageState.height);
			lensFlareView.setBitmapSize(bitmap.getWidth(), bitmap.getHeight());

			DevelopSetting developSetting = new DevelopSetting();
			developSetting.setVersion(6.0f);
			CmdSetting cmdSetting = new CmdSetting();
			CmdSetting hintSetting = new CmdSetting();

			CLLensFlareFilter.BlendMode mode = CLLensFlareFilter.BlendMode.SCREEN;
			// Strength is taken from defaultProgress, not from the slider's current position.
			float strengthSeekBar = (float) defaultProgress;

			// The center is in content-rect fractions and includes any in-progress pan offset;
			// rotation is in radians, snapped to quarter turns within the view's tolerance.
			PointF center = lensFlareView.getCenter();
			float cx = center.x;
			float cy = center.y;
			float rotation = lensFlareView.getSnappedRotation();
			float scale = lensFlareView.getScale();
			LensFlareParam lensFlareParam = new LensFlareParam(mode, bitmap, strengthSeekBar, cx, cy, rotation, scale);
			developSetting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.LensFlare, lensFlareParam);

			developSetting.put("global", cmdSetting);
			developSetting.put("local", hintSetting);
			// Kept on the panel so the last applied setting stays available after it is sent to
			// the viewer.
			this.developSetting = developSetting;
			imageViewer.applyDevelopSetting(StatusManager.getInstance().getImageId(), developSetting, 1f, true);
			}
		}
	}
}
