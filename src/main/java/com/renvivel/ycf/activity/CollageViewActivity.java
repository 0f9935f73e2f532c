/*
 * Runs the collage screen: it hosts the small and full collage panels and a collage viewer
 * fragment, and turns the arranged collage into either a saved gallery photo or an edit of the
 * current photo. StatusManager is the shared state hub: it holds the image IDs being composed, the
 * view name and an auto-apply flag that every export, apply and close path clears while busy and
 * restores when done. Lifecycle hooks keep a current-view marker in Globals and save and restore
 * the image IDs and panel selection across recreation. The viewer fragment is created lazily on
 * resume and removed in finish.
 */
package com.renvivel.ycf.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;

import com.torletro.beautycircle.CacheMaintenance;
import com.google.common.base.Joiner;
import com.renvivel.ycf.BaseActivity;
import com.renvivel.ycf.CompletionCallback;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.Intents;
import com.renvivel.ycf.R;
import com.renvivel.ycf.database.more.types.CollageType;
import com.renvivel.ycf.kernelctrl.collageComposer.CollageComposer;
import com.renvivel.ycf.kernelctrl.collageComposer.CollageLayout;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopCenter;
import com.renvivel.ycf.kernelctrl.fontcache.FontCache;
import com.renvivel.ycf.kernelctrl.panzoomviewer.ImageViewer;
import com.renvivel.ycf.kernelctrl.status.EditSession;
import com.renvivel.ycf.kernelctrl.status.ImageState;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.utility.ViewName;
import com.renvivel.ycf.widgetpool.collageBasicView.CollageBasicView;
import com.renvivel.ycf.widgetpool.collageBasicView.CollageTopToolBar;
import com.renvivel.ycf.flurry.SourceName;
import com.renvivel.ycf.masteraccess.Exporter;
import com.renvivel.ycf.utility.DialogManager;
import com.renvivel.ycf.widgetpool.dialogs.MessageDialogFragment;
import com.renvivel.ycf.widgetpool.dialogs.ResultPageDialog;
import com.torletro.youcammakeup.jniproxy.UIImageOrientation;
import com.renvivel.ycf.widgetpool.panel.collagePanel.CollagePanel;
import com.renvivel.ycf.widgetpool.panel.collagePanel.CollagePanelFull;
import com.renvivel.ycf.widgetpool.singleview.SingleViewFragment;
import com.pf.common.utility.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@SuppressWarnings("unused")
public class CollageViewActivity extends BaseActivity implements StatusManager.RefreshListener
{
	/**
	 * Serializable carrier that holds only an ID in tid.
	 */
	public static class CollageExtra implements Serializable {
		private static final long serialVersionUID = 1L;
		public long tid;

		public CollageExtra(long tid) {
			this.tid = tid;
		}
	}

	/**
	 * Adds a collage type to the carried ID; Java serialization of an instance also needs the
	 * collageType value to be serializable.
	 */
	public static class CollageDownloadedExtra extends CollageExtra implements Serializable {
		private static final long serialVersionUID = 1L;
		public CollageType collageType;

		public CollageDownloadedExtra(long tid, CollageType collageType) {
			super(tid);
			this.collageType = collageType;
		}
	}

	/**
	 * Generated once when the class loads, so every instance in one process shares it; it is
	 * passed as the owner whenever this screen sets image IDs in StatusManager.
	 */
	public static final UUID ownerId = UUID.randomUUID();
	protected CollageBasicView viewerFragment = null;
	protected CollagePanel panel = null;
	protected CollagePanelFull fullPanel = null;
	private View closeButton;
	private View applyButton;
	/**
	 * Null until onRestoreInstanceState sets it, so callers of getSelectedPosition must handle
	 * null.
	 */
	private Integer selectedPosition = null;

	public void goBackToHome()
	{
		// Opens whatever activity class Globals names as the home camera screen, then closes this
		// one.
		Intent intent = new Intent(getApplicationContext(), Globals.getFunCamClass());
		startActivity(intent);
		finish();
	}

	public Fragment getViewerFragment()
	{
		return viewerFragment;
	}

	public void setViewerHidden(boolean hide) {
		if( hide ) {
			// INVISIBLE rather than GONE keeps the viewer's layout space, so the panels around it
			// do not shift.
			findViewById(R.id.viewerLayout).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.viewerLayout).setVisibility(View.VISIBLE);
		}
	}

	public void setViewerAlpha(float alpha) {
		findViewById(R.id.viewerLayout).setAlpha(alpha);
	}

	public void showFullPanel() {
		FragmentManager fragmentMgr =  getFragmentManager();
		if (fragmentMgr != null) {
			// The toolbar is looked up on each call; if it is missing, only the mode switch on it
			// is skipped.
			CollageTopToolBar collageTopToolBar = (CollageTopToolBar) fragmentMgr.findFragmentById(R.id.collageTopToolBar);
			if (collageTopToolBar != null) collageTopToolBar.setFullPanelMode(true);
		}

		panel.setPanelVisibility(View.INVISIBLE);
		fullPanel.setPanelVisible(View.VISIBLE);

		// The viewer is hidden while the full panel refreshes, then made visible but fully
		// transparent after the next layout pass, so it never shows behind half-built content.
		setViewerHidden(true);
		fullPanel.updatePanelContent();
		// If the full panel has no view yet, nothing is posted and the viewer stays hidden.
		if (fullPanel.getView() != null) {
			//When full panel shown, wait for panel content ready, then set alpha and viewer visible back
			fullPanel.getView().post(new Runnable() {
				@Override
				public void run() {
					setViewerAlpha(0f);
					setViewerHidden(false);
				}
			});
		}
	}

	public void showPanel() {
		FragmentManager fragmentMgr =  getFragmentManager();
		if (fragmentMgr != null) {
			CollageTopToolBar collageTopToolBar = (CollageTopToolBar) fragmentMgr.findFragmentById(R.id.collageTopToolBar);
			if (collageTopToolBar != null) collageTopToolBar.setFullPanelMode(false);
		}

		setViewerHidden(false);

		panel.refresh();
		// When the small panel has no view yet, nothing is posted, so the full panel stays visible
		// and the viewer keeps its alpha; only the un-hiding above takes effect.
		if (panel.getView() != null) {
			//wait for new images ready, then set smallpanel and dyer visible
			panel.getView().post(new Runnable() {
				@Override
				public void run() {
					fullPanel.setPanelVisible(View.INVISIBLE);
					setViewerAlpha(1f);
					panel.setPanelVisibility(View.VISIBLE);
					// Selecting the panel's current position again re-applies its item after the
					// refresh.
					setPanelIndex(panel.getSelectedPosition());
				}
			});
		}

	}

	public void hidePanels()
	{
		// Reloads both panels' content; no visibility changes are made here.
		panel.reloadPanelContent();
		fullPanel.updatePanelContent();
	}

	public void setPanelIndex(int index)
	{
		panel.selectItem(index);
	}

	public int getPanelIndex()
	{
		// Returns -1 when nothing is selected; onSaveInstanceState checks for that value.
		return panel.getSelectedPosition();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		CacheMaintenance.logMemoryUsage();
		setContentView(R.layout.activity_collage_view);
		StatusManager.getInstance().setViewName(ViewName.collageView);
		Globals.getInstance().setCollageActivity(this);

		panel = (CollagePanel) getFragmentManager().findFragmentById(R.id.collagePanel);
		fullPanel = (CollagePanelFull) getFragmentManager().findFragmentById(R.id.collagePanelFull);

		// onPause sets this marker and onResume clears it, so finding it here means a pause with
		// no resume after it; the pending fragment is then dropped instead of being committed in
		// onResume.
		if (Globals.getInstance().getCurrentView() == ViewName.collageView) {
			StatusManager.getInstance().clearPendingFragment();
		}

		FontCache.getInstance().downloadDefaults();

		// Registered until onRefresh or onDestroy removes it.
		StatusManager.getInstance().addRefreshListener(this);

		handleBackTarget();

	}

	public void handleBackTarget()
	{
		Bundle extras = getIntent() != null ? getIntent().getExtras() : null;
		// Only a back target of editCollageView switches the layout to the feature bar and wires
		// the bottom toolbar; any other target leaves the default layout.
		if (extras != null && extras.getSerializable("BaseActivity_BACK_TARGET") == ViewName.editCollageView) {
			findViewById(R.id.collageFeatureRoomBar).setVisibility(View.VISIBLE);
			findViewById(R.id.collagePanelOpenBtnArea).setVisibility(View.INVISIBLE);
			bindToolBarButtons();
		}
	}

	private void bindToolBarButtons() {
		// Either a missing panel or a missing bottom toolbar leaves the buttons unbound, and their
		// fields stay null for unbindToolBarButtons.
		if (panel == null) return;
		View bottomToolBar = panel.getBottomToolBar();
		if (bottomToolBar == null) return;
		bottomToolBar.setVisibility(View.VISIBLE);
		closeButton = bottomToolBar.findViewById(R.id.toolBarCloseBtn);
		if (closeButton != null) {
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					final StatusManager mgr = StatusManager.getInstance();
					// Acts only while no apply or export is running and the button is still
					// clickable; it then disables itself and clears auto-apply, so a second tap
					// does nothing.
					if (mgr.isAutoApply() && view.isClickable()) {
						view.setClickable(false);
						mgr.setAutoApply(false);
						goBack();
					}
				}
			});
		}

		applyButton = bottomToolBar.findViewById(R.id.toolBarApplyBtn);
		if (applyButton != null) {
			applyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					applyCollage(view);
				}
			});
		}
	}

	/**
	 * Detaches the click listeners so the toolbar views no longer reference this activity after
	 * destroy.
	 */
	private void unbindToolBarButtons() {
		if (closeButton != null) {
			closeButton.setOnClickListener(null);
		}
		if (applyButton != null) {
			applyButton.setOnClickListener(null);
		}
	}

	@Override
	public void onDestroy()
	{
		Log.info("CollageViewActivity", "[onDestroy]");
		// Clears the global reference only if it still points here, so a newer collage activity
		// registered since then is left alone.
		if (Globals.getInstance().getCollageActivity() == this)
			Globals.getInstance().setCollageActivity(null);
		Globals.getInstance().setCurrentView(null);
		StatusManager.getInstance().removeRefreshListener(this);
		unbindToolBarButtons();
		super.onDestroy();
	}

	@Override
	protected void onStart()
	{
		Log.info("CollageViewActivity", "[onStart]");
		super.onStart();
		StatusManager.getInstance().setViewName(ViewName.collageView);
		// Re-arms the auto-apply flag each time the screen starts, so export and apply are usable
		// again after leaving and returning.
		StatusManager.getInstance().setAutoApply(true);
		panel.updatePanelContent();
	}

	@Override
	protected void onResume()
	{
		Log.info("CollageViewActivity", "[onResume]");
		super.onResume();

		// lazy viewLoading
		if (viewerFragment == null) {
			viewerFragment = new CollageBasicView();
			viewerFragment.reset();
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.viewerLayout, viewerFragment);
			transaction.commit();
		}

		Globals.getInstance().setCurrentView(null);
		// Commits at resume, after the fragment manager can take transactions again.
		StatusManager.getInstance().commitPendingFragment();

	}

	@Override
	protected void onPause()
	{
		Log.info("CollageViewActivity", "[onPause]");
		// Marks the screen as paused; onCreate and onResume read and clear this marker.
		Globals.getInstance().setCurrentView(ViewName.collageView);
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Replaces the stored intent so handleBackTarget and goBackToTarget read the extras of the
		// newest launch.
		setIntent(intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		final String tag = "CollageViewActivity";
		Log.info(tag, Joiner.on("").useForNull("null").join(Arrays.asList("[onSaveInstanceState] outState before super: ", Globals.toStringSafe(outState))));
		super.onSaveInstanceState(outState);
		Log.info(tag, Joiner.on("").useForNull("null").join(Arrays.asList("[onSaveInstanceState] outState after super: ", Globals.toStringSafe(outState))));

		// The IDs are copied into a primitive long array because Bundle stores arrays of longs,
		// not lists; for example [5, 9, 12] is saved as {5, 9, 12}.
		List<Long> imageIdList = StatusManager.getInstance().getImageIds();
		// With no IDs, the method returns before saving both the IDs and the panel selection.
		if (imageIdList == null || imageIdList.size() == 0) {
			Log.e(tag, "[onSavedInstanceState] null image ID array");
			return;
		}

		long[] imageIdArray = new long[imageIdList.size()];
		for (int i=0; i<imageIdList.size(); ++i) {
			imageIdArray[i] = imageIdList.get(i);
		}

		outState.putLongArray("savedInstanceIDArray", imageIdArray);

		int curSeletedPanelIndex = getPanelIndex();
		// When the panel reports -1, its selection object's position is saved instead, if there is
		// one.
		if (curSeletedPanelIndex == -1 && panel != null && panel.getSelection() != null) {
			// fall back to the panel's current selection
			curSeletedPanelIndex = panel.getSelection().position;
		}

		outState.putInt("savedInstanceSelectedPosition", curSeletedPanelIndex);
		Log.info(tag, Joiner.on("").useForNull("null").join(Arrays.asList("[onSaveInstanceState] outState after this: ", Globals.toStringSafe(outState))));
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		final String tag = "CollageViewActivity";
		Log.info(tag, Joiner.on("").useForNull("null").join(Arrays.asList("[onRestoreInstanceState] savedInstanceState: ", Globals.toStringSafe(savedInstanceState))));
		super.onRestoreInstanceState(savedInstanceState);

		long[] imageIdArray = savedInstanceState.getLongArray("savedInstanceIDArray");
		// Nothing is restored when the array is missing or empty; selectedPosition then stays
		// unchanged.
		if (imageIdArray == null || imageIdArray.length == 0) {
			Log.e(tag, "[onRestoreInstanceState] null saved image ID list");
		} else {
			List<Long> imageIdList = new ArrayList<Long>();
			for (long imageId : imageIdArray) {
				imageIdList.add(imageId);
			}
			Log.info(tag, Joiner.on("").useForNull("null").join(Arrays.asList("[onRestoreInstanceState] saved statusManager: ", imageIdList)));
			// The list restored from {5, 9, 12} is [5, 9, 12], registered under this class's
			// ownerId.
			StatusManager.getInstance().setImageIds(imageIdList, ownerId);

			// getInt returns 0 if the key was never written, so a missing selection reads as
			// position 0.
			setSelectedPosition(savedInstanceState.getInt("savedInstanceSelectedPosition"));
			Log.info(tag, Joiner.on("").useForNull("null").join(Arrays.asList("[onRestoreInstanceState] saved CurSelectedPanelIndex: ", selectedPosition)));
		}
	}

	@Override
	public boolean goBackToTarget()
	{
		Bundle extras = getIntent() != null ? getIntent().getExtras() : null;
		// Returns true and starts an activity whenever a back target is present; the class is set
		// only for extraDownloadCategoryPage and editCollageView.
		if (extras != null && extras.getSerializable("BaseActivity_BACK_TARGET") != null)
		{
			Intent intent = new Intent();
			ViewName target = (ViewName) extras.getSerializable("BaseActivity_BACK_TARGET");
			if (target != null)
			{
				if (target == ViewName.extraDownloadCategoryPage) {
					intent.setClass(getApplicationContext(), ExtraDownloadCategoryActivity.class);
				} else if (target == ViewName.editCollageView) {
					// Uses the same picker state as goToLibraryPicker and the back-key path, and
					// carries editCollageView forward so the picker can route back to this screen.
					LibraryPickerActivity.State state = new LibraryPickerActivity.State(1, 6, ViewName.collageView);
					intent.setClass(getApplicationContext(), LibraryPickerActivity.class);
					intent.putExtra("LibraryPickerActivity_STATE", state);
					intent.putExtra("BaseActivity_BACK_TARGET", ViewName.editCollageView);
				}
			}

			// pass the type info along
			if (extras.getString("type") != null)
				intent.putExtra("type", extras.getString("type"));

			startActivity(intent);
			return true;
		}
		// False leaves the back handling to the caller.
		return false;
	}

	@Override
	public boolean goToLibraryPicker()
	{
		LibraryPickerActivity.State state = new LibraryPickerActivity.State(1, 6, ViewName.collageView);
		Intents.startLibraryPicker(this, state, null, null, false);
		return true;
	}

	public void setSelectedPosition(Integer pos){
		selectedPosition = pos;
	}

	public Integer getSelectedPosition(){
		return selectedPosition;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		final String tag = "CollageViewActivity";
		Log.info(tag, Joiner.on("").useForNull("null").join(Arrays.asList("[onActivityResult] requestCode: ", String.valueOf(requestCode), ", resultCode: ", String.valueOf(resultCode), ", data: ", Globals.toStringSafe(data))));
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override public boolean onCreateOptionsMenu(Menu menu){
		//return false to disable the menu button
		return false ;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode,event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean ret = true;
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
			{
				// to return library picker when press back at top level
				if (getFragmentManager().getBackStackEntryCount() == 0 && event.isTracking() && !event.isCanceled() && isTaskRoot()) {
					LibraryPickerActivity.State state = new LibraryPickerActivity.State(1, 6, ViewName.collageView);
					Intents.startLibraryPicker(this, state, null, null, false);
					finish();
				} else {
					ret = super.onKeyUp(keyCode, event);		// let fragmentManager handle
				}
				break;
			}
			default:
			{
				ret = super.onKeyUp(keyCode, event);
				break;
			}
		}
		return ret;
	}

	@Override
	public void onRefresh()
	{
		// Unregisters first, so the message dialog is shown at most once per registration.
		StatusManager.getInstance().removeRefreshListener(this);
		Globals.getInstance().getSharedHelper().setHostActivity(this);
		Globals.getInstance().getSharedHelper().showMessageDialog(this);
		Globals.getInstance().getSharedHelper().setMessageDialogListener(new MessageDialogFragment.MessageDialogListener() {
			@Override
			public void onPositiveClick()
			{
				// The positive button leaves the collage screen for home; the negative button only
				// closes the dialog.
				goBackToHome();
			}

			@Override
			public void onNegativeClick()
			{
			}
		});

	}

	/** Saves the collage as a new photo of the gallery, with the result page over it. */
	public void exportCollage(final View toolbar) {
		// Auto-apply acts as a busy flag: a second call while an export or apply runs does
		// nothing.
		if (StatusManager.getInstance().isAutoApply()) {
			StatusManager.getInstance().setAutoApply(false);
			final ResultPageDialog resultDialog = new ResultPageDialog();
			resultDialog.setSourceName(SourceName.Collage);
			DialogManager.showDialogFragment(getFragmentManager(), resultDialog, "ResultPageDialog");
			CollageComposer.getInstance().compose(this, ((CollageBasicView) getViewerFragment()).getCollageLayout(), new CollageComposer.Callback() {
				private final ImageBuffer imageBuffer = new ImageBuffer();

				@Override
				public void onComposed(Bitmap composedBitmap) {
					// The bitmap is copied into the native buffer and then recycled, so only
					// imageBuffer holds the pixels from here on.
					imageBuffer.copyFrom(composedBitmap);
					composedBitmap.recycle();
					final CollageComposer.Callback composing = this;
					Globals.getInstance().getExporter().exportImage(UIImageOrientation.ImageRotate0, imageBuffer, new Exporter.ExportListener() {
						@Override
						public void onSuccess(final Exporter.ExportResult result) {
							Globals.runOnMainThread(() -> {
								resultDialog.onImageSaved(result.getImageId());
								// On a successful save, the composer's onCancel runs only to
								// release the buffer and re-arm auto-apply, and the result dialog
								// stays open showing the saved image.
								composing.onCancel();
							});
						}

						@Override
						public void onError(Exporter.Error error) {
							// This calls the listener's own onCancel, so an export error follows
							// the cancel route below.
							onCancel();
						}

						@Override
						public void onCancel() {
							// A cancelled or failed export is routed on the main thread to the
							// composer's onError, which dismisses the dialog and then releases.
							Globals.runOnMainThread(() -> composing.onError(null));
						}
					});
				}

				@Override
				public void onError(String errorMsg) {
					resultDialog.dismiss();
					onCancel();
				}

				/** Every way of the export ends here, with the screen's controls free again. */
				@Override
				public void onCancel() {
					// Every path calls this exactly once, so the buffer is released once.
					imageBuffer.release();
					StatusManager.getInstance().setAutoApply(true);
				}
			});
		}
	}

	public void applyCollage(final View toolbar) {
		if (StatusManager.getInstance().isAutoApply()) {
			StatusManager.getInstance().setAutoApply(false);

			// Disables the tapped toolbar view; nothing in this method makes it clickable again
			// because the activity finishes.
			toolbar.setClickable(false);
			// Opened from the launcher, no editor waits below: the collage goes into its first photo,
			// which the editor then opens.
			final boolean toEditor = Globals.getInstance().getEditActivity() == null;
			if (toEditor) {
				// Needs at least one image ID, since get(0) throws on an empty list; the edit then
				// targets that first photo.
				StatusManager.getInstance().setImageId(StatusManager.getInstance().getImageIds().get(0), ownerId);
			}
			Globals.getInstance().getSharedHelper().showBusyIndicator(toolbar.getContext(), null, 0L);
			final CollageBasicView collageView = (CollageBasicView)getViewerFragment();
			// Composition waits until the layout reports it is ready.
			collageView.getCollageLayout().runComposition(new CollageLayout.Callback() {
				@Override
				public void onReady() {
					//kick off composing
					CollageComposer.getInstance().compose(CollageViewActivity.this, collageView.getCollageLayout(), new CollageComposer.Callback() {
						// Set only in onComposed, so the cancel and error paths have no buffer to
						// release and call finishComposer directly.
						private ImageBuffer imageBuffer;

						@Override
						public void onCancel() {
							finishComposer();
						}

						@Override
						public void onError(String errorMsg) {
							finishComposer();
						}

						@Override
						public void onComposed(Bitmap composedBitmap) {
							imageBuffer = new ImageBuffer();
							imageBuffer.copyFrom(composedBitmap);

							saveImageState(imageBuffer);
							// Recycled only after saveImageState returns; saveImageState reads the
							// copied buffer, not the bitmap.
							composedBitmap.recycle();
						}

						private void saveImageState(ImageBuffer ib) {
							final long id = StatusManager.getInstance().getImageId();
							ImageState inputImageState = StatusManager.getInstance().getImageStateInfo(id);
							if(inputImageState != null) {
								// The new state keeps the current photo's other fields but takes
								// the composed size, is marked dirty and is tagged with the
								// collage panel; with no current state the buffer is just released
								// and the screen finishes.
								ImageState imageState = ImageState.builder(inputImageState)
										.setImageId(id)
										.setWidth(ib.getWidth())
										.setHeight(ib.getHeight())
										.markDirty().setPanel(StatusManager.Panel.PANEL_COLLAGE)
										.build();
								if( StatusManager.getInstance().isPhotoQuality(id)) {
									// The buffer is put into the edit session only for
									// photo-quality images, and before the state is applied.
									saveToEditSession(ib);
								}
								StatusManager.applyImageStateWithCallback(imageState, ib, new CompletionCallback() {
									@Override
									public void onSuccess() {
										// The order matters: refresh the developed image and log
										// undo/redo, then redraw an open single-view viewer so it
										// shows the collage result.
										DevelopCenter.getInstance().updateImage(id);
										StatusManager.getInstance().logUndoRedoState();
										EditViewActivity editAct = Globals.getInstance().getEditActivity();
										if (editAct != null) {
											Fragment frag = editAct.getCurrentFragment();
											if (frag instanceof SingleViewFragment) {
												ImageViewer imageViewer = ((SingleViewFragment) frag).getImageViewer();
												if (imageViewer != null) {
													imageViewer.refreshView();
												}
											}
										}
										if (toEditor) {
											// Opens the editor only in the launcher case marked
											// earlier.
											startActivity(new Intent(getApplicationContext(), EditViewActivity.class)
													.putExtra("LibraryPickerActivity_STATE", new LibraryPickerActivity.State(ViewName.editView)));
										}
										recycleAndFinish();
									}

									@Override
									public void onFailure() {
										Log.e("CollageViewActivity", "saveImageState: error");
										recycleAndFinish();
									}

									@Override
									public void onCancel() {
										Log.e("CollageViewActivity", "saveImageState: cancel");
										recycleAndFinish();
									}
								});
							}
							else {
								recycleAndFinish();
							}
						}
						private void saveToEditSession(ImageBuffer ib) {
							final long imageId = StatusManager.getInstance().getImageId();
							// Assumes the state stored for this ID is an EditSession; the cast
							// throws otherwise.
							EditSession session = (EditSession) StatusManager.getInstance().getImageState(imageId);
							// A session whose current state has no buffer is initialised first, so
							// putBuffer has a slot to fill at the current index.
							if(session.getCurrentState().getBuffer() == null){
								session.initSession();
							}
							session.putBuffer(session.getCurrentIndex(),ib);
						}
						private void recycleAndFinish() {
							if(imageBuffer != null){
								imageBuffer.release();
							}
							finishComposer();
						}
						private void finishComposer() {
							// Posted through the toolbar so the busy indicator is hidden on the UI
							// thread whichever thread calls this.
							toolbar.post(new Runnable() {
								@Override
								public void run() {
									Globals.getInstance().getSharedHelper().hideBusyIndicator(toolbar.getContext());
								}
							});
							StatusManager.getInstance().setAutoApply(true);
							// Clears the composed IDs for every owner; after this the collage has
							// no images to restore.
							StatusManager.getInstance().setImageIds((List<Long>)null, (UUID)null);		// clear composing items
							finish();
						}
					});
				}
			});
		}
	}

	@Override
	public void finish() {
		if (viewerFragment != null) {	// in case no panel selections are made
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.remove(viewerFragment);
			// Allows state loss so the removal cannot throw when finish runs after the state has
			// been saved, for example from a composer callback.
			transaction.commitAllowingStateLoss();
			viewerFragment = null;
		}
		super.finish();
	}
}
