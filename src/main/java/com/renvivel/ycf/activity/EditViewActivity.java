/*
 * Runs the photo editor screen. It prepares the view engine and edit session for the focused image
 * and checks storage permission. It registers itself with StatusManager for busy, panel, refresh
 * and image-state events, and accepts an image shared through ACTION_SEND or the TO_SCENE action.
 * Two stacked containers are swapped by shifting their translationX: lobbyViewerLayout holds the
 * single view, and viewerLayout holds the tool page built by createPageFragment; currentPage and
 * currentFragment record which one is active. StatusManager's autoApply flag gates undo, redo and
 * back presses while an operation runs. Button visibilities are cached in fields so that busy
 * periods can hide and restore them.
 */
package com.renvivel.ycf.activity;

import android.animation.Animator;
import android.app.ActivityManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torletro.beautycircle.CacheMaintenance;
import com.torletro.beautycircle.utility.GdprManager;
import com.torletro.youcammakeup.jniproxy.UIImageCodecErrorCode;
import com.torletro.youcammakeup.jniproxy.UIImageOrientation;
import com.google.common.base.Joiner;
import com.renvivel.ycf.BaseActivity;
import com.renvivel.ycf.BusyIndicatorHost;
import com.renvivel.ycf.DatabaseProvider;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.NewBaseActivity;
import com.renvivel.ycf.R;
import com.renvivel.ycf.TaskCallback;
import com.renvivel.ycf.clflurry.YCF_LobbyEvent;
import com.renvivel.ycf.clflurry.YCF_Select_PhotoEvent;
import com.renvivel.ycf.database.MediaStoreHelper;
import com.renvivel.ycf.database.PhotoRecord;
import com.renvivel.ycf.database.more.types.CategoryType;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.kernelctrl.fragmentmonitor.ManagedFragment;
import com.renvivel.ycf.kernelctrl.fragmentmonitor.SessionListener;
import com.renvivel.ycf.kernelctrl.page.ViewerPage;
import com.renvivel.ycf.kernelctrl.status.EditSession;
import com.renvivel.ycf.kernelctrl.status.ImageState;
import com.renvivel.ycf.kernelctrl.status.ImageStateChangedEvent;
import com.renvivel.ycf.kernelctrl.status.ImageStateSource;
import com.renvivel.ycf.kernelctrl.status.StateLoadTask;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.status.UndoTask;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.masteraccess.Exporter;
import com.renvivel.ycf.utility.DialogManager;
import com.renvivel.ycf.utility.FaceSwitcherHelper;
import com.renvivel.ycf.utility.GlInfo;
import com.renvivel.ycf.utility.RuntimePermissions;
import com.renvivel.ycf.utility.ViewName;
import com.renvivel.ycf.venus.BeautifierManager;
import com.renvivel.ycf.venus.Stylist;
import com.renvivel.ycf.widgetpool.adjust.HdrAdjustFragment;
import com.renvivel.ycf.widgetpool.adjust.AdjustFragment;
import com.renvivel.ycf.widgetpool.adjust.ToneAdjustFragment;
import com.renvivel.ycf.widgetpool.adjust.WhiteBalanceAdjustFragment;
import com.renvivel.ycf.widgetpool.autotoneview.AutoTonePage;
import com.renvivel.ycf.widgetpool.blurview.BlurFragment;
import com.renvivel.ycf.widgetpool.compare.CompareFragment;
import com.renvivel.ycf.widgetpool.croprotateview.CropRotatePage;
import com.renvivel.ycf.widgetpool.dialogs.FaceSwitcherDialog;
import com.renvivel.ycf.widgetpool.dialogs.MessageDialogFragment;
import com.renvivel.ycf.widgetpool.fliprotateview.FlipRotateFragment;
import com.renvivel.ycf.widgetpool.frameview.FrameCtrl;
import com.renvivel.ycf.widgetpool.frameview.FrameViewFragment;
import com.renvivel.ycf.widgetpool.overlaysview.LensFlareFragment;
import com.renvivel.ycf.widgetpool.overlaysview.OverlaysFragment;
import com.renvivel.ycf.widgetpool.panel.bestfacepanel.BestFacePresetManager;
import com.renvivel.ycf.widgetpool.panel.cutoutpanel.CutoutFragment;
import com.renvivel.ycf.widgetpool.panel.effectpanel.EffectUtility;
import com.renvivel.ycf.widgetpool.panel.effectpanel.PreParsePresetSettingTask;
import com.renvivel.ycf.widgetpool.panel.framepanel.FramePanel;
import com.renvivel.ycf.widgetpool.panel.framepanel.FramePanelFull;
import com.renvivel.ycf.widgetpool.preset.PresetFragment;
import com.renvivel.ycf.widgetpool.singleview.SingleViewFragment;
import com.renvivel.ycf.widgetpool.springview.SpringViewFragment;
import com.renvivel.ycf.widgetpool.textbubble.TextBubblePreviewFragment;
import com.renvivel.ycf.widgetpool.toolbar.BottomToolBar;
import com.renvivel.ycf.widgetpool.toolbar.TopToolBar;
import com.renvivel.ycf.widgetpool.vignetteview.VignettePage;
import com.torletro.you.utility.FileUtility;
import com.pf.common.android.DeveloperMode;
import com.pf.common.utility.ClickThrottle;
import com.pf.common.utility.Log;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * onCreate registers this activity as each of its four StatusManager listener kinds, and finish
 * removes all four; onRefresh also drops the refresh registration on its own.
 */
public class EditViewActivity extends BaseActivity implements StatusManager.PanelListener, StatusManager.BusyListener, StatusManager.ImageStateListener, StatusManager.RefreshListener, ClickThrottle.ThrottleOwner
{
	private static final String CLASS_TAG = StatusManager.class.getName();
	/**
	 * Supplies both the busy-indicator host returned by getSupport and the click throttle returned
	 * by getThrottle.
	 */
	private final NewBaseActivity.Support support = new NewBaseActivity.Support(this);

	/**
	 * Created once when the class loads, so it is shared by every instance in one process. Each
	 * setImageId and setImageIds call in this activity passes it, which ties the focused image to
	 * this edit session in StatusManager.
	 */
	public static final UUID sessionId = UUID.randomUUID();

	/**
	 * Checked in both onCreate and onResume. If any entry is not granted, the permission flow
	 * starts and the activity finishes.
	 */
	private static final ArrayList<String> REQUIRED_PERMISSIONS = new ArrayList<>();

	static {
		REQUIRED_PERMISSIONS.add("android.permission.WRITE_EXTERNAL_STORAGE");
	}

	/**
	 * View references found in onCreate. The undo and redo buttons come instead from the top tool
	 * bar's view, through findUndoRedoButtons, or are replaced through setUndoRedoViews.
	 */
	private View compareButton = null;
	private View originalText = null;
	private View saveBestFaceButton = null;
	private View switchFaceButton = null;
	private View undoButton = null;
	private View redoButton = null;
	private View lobbyViewerLayout = null;
	private View viewerLayout = null;
	private View pimpleRemovalTip = null;
	private SingleViewFragment singleViewPage;
	/**
	 * True from enterCompareMode until exitCompareMode. The compare touch listener reads it to
	 * ignore extra fingers, and setTouchEnabled reads it to leave the compare button live.
	 */
	public boolean isComparing = false;
	/**
	 * These cached visibilities are what setPanelControlsVisible restores when a busy period ends.
	 * updateButtonVisibility writes the compare, undo, redo and save values, and onCreate and
	 * finish reset all five to these starting values.
	 */
	private int undoVisibility = View.INVISIBLE;
	private int redoVisibility = View.INVISIBLE;
	private int compareVisibility = View.INVISIBLE;
	private int saveVisibility = View.GONE;
	private int switchVisibility = View.GONE;
	/**
	 * Set in onCreate when the picker state asks for the scene view. onImageStateChanged consumes
	 * it once, when the focused image's first state event arrives, and then clicks the scene
	 * button.
	 */
	public boolean openSceneOnStart = false;
	/**
	 * Wall-clock milliseconds of the last recordActionTime call; setupBottomToolBar makes that
	 * call on each successful resume.
	 */
	private long lastActionTime = 0;
	/**
	 * Set in onCreate for the face shaper, skin smoother or enlarge-eye destinations.
	 * openPendingFaceTool consumes it the first time slideToSingleView runs.
	 */
	private boolean openFaceToolOnStart = false;
	/**
	 * True only when the launch intent carries a downloaded template whose category is CUTOUT.
	 */
	private boolean isCutoutTemplate = false;
	/**
	 * Pointer id of the finger that started compare mode. Only that finger lifting, or a cancel
	 * that reports it, ends the comparison.
	 */
	private int comparePointerId;
	
	/**
	 * Sends the lobby SAVE event when export is tapped. onCreate attaches it to the top tool bar,
	 * and onDestroy detaches it.
	 */
	private TopToolBar.ExportClickListener topToolBarListener = new TopToolBar.ExportClickListener() {
		@Override
		public void onExportClick(View v) {
			new YCF_LobbyEvent(YCF_LobbyEvent.Operation.SAVE).send();
		}
	};

	/**
	 * Holds the delayed removal of the outgoing page fragment that slideToSingleView schedules.
	 * The runnable nulls this field itself after it runs, and finish removes it from the view's
	 * queue so it does not run after the activity ends.
	 */
	private Runnable pendingHideCompareRunnable;
	/**
	 * The CompareFragment shown in R.id.compareView while comparing. It is reset to null only
	 * after its removal commits without throwing.
	 */
	private Fragment comparePage;

	public BusyIndicatorHost getSupport()
	{
		return support;
	}

	@Override
	public ClickThrottle getThrottle()
	{
		return support.getThrottle();
	}

	/**
	 * Starts the home class named by Globals and closes this activity; the refresh dialog's
	 * positive button calls it.
	 */
	public void goToHome()
	{
		Intent intent = new Intent(getApplicationContext(), Globals.getFunCamClass());
		startActivity(intent);
		finish();
	}

	/**
	 * Runs only when the single view is not already current. It puts a new SingleViewFragment into
	 * lobbyViewerLayout and keeps it in singleViewPage, which slideToSingleView later makes
	 * currentFragment. It also raises lobbyViewerLayout and the indicators container by the t67dp
	 * dimension. commitAllowingStateLoss does not throw if the activity state was already saved.
	 * When the fragment releases, slideToSingleView shows it.
	 */
	public void showSingleViewPage()
	{
		if (currentPage != PageID.singleView) {
			singleViewPage = new SingleViewFragment();
			singleViewPage.setListener(new ManagedFragment.Listener() {
				@Override
				public void onRelease() {
					slideToSingleView();
				}
			});
			FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
			transaction.replace(R.id.lobbyViewerLayout, singleViewPage);
			transaction.commitAllowingStateLoss();

			// The indicators container copies the same bottom margin, so both sit above the same
			// edge.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lobbyViewerLayout.getLayoutParams();
			params.bottomMargin = Globals.dimensionToPixels(R.dimen.t67dp);
			lobbyViewerLayout.setLayoutParams(params);

			View indicatorsContainer = findViewById(R.id.indicatorsContainer);
			RelativeLayout.LayoutParams icParams = (RelativeLayout.LayoutParams) indicatorsContainer.getLayoutParams();
			icParams.bottomMargin = params.bottomMargin;
			indicatorsContainer.setLayoutParams(icParams);
		}
	}

	/**
	 * Switches to a tool page. Repeating the current id does nothing, and a null id only clears
	 * currentPage without touching layouts. Otherwise it sets the bottom margin of viewerLayout
	 * and of the indicators, then builds and installs the page fragment. currentPage changes
	 * before the fragment exists, so during that gap getPageController sees the new id with the
	 * old currentFragment. When the page releases, slideToPageViewer slides it in.
	 */
	public void setCurrentPage(final PageID pageId, final int bottomMargin)
	{
		Log.info("EditViewActivity", "setCurrentPage: " + currentPage + ":" + pageId);
		if (currentPage == pageId)
			return;
		currentPage = pageId;
		if (pageId == null) {
			return;
		}

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewerLayout.getLayoutParams();
		params.bottomMargin = bottomMargin;
		viewerLayout.setLayoutParams(params);

		View indicatorsContainer = findViewById(R.id.indicatorsContainer);
		RelativeLayout.LayoutParams icParams = (RelativeLayout.LayoutParams) indicatorsContainer.getLayoutParams();
		icParams.bottomMargin = bottomMargin;
		indicatorsContainer.setLayoutParams(icParams);

		// On the UI thread the page is built at once, so the panel that the tool bar shows next
		// is handed to this page (setChildFragment). If createPageFragment returns null,
		// currentPage changes but no fragment is replaced.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ManagedFragment page = createPageFragment(pageId);
				if (page != null) {
					page.setListener(new ManagedFragment.Listener() {
						@Override
						public void onRelease() {
							slideToPageViewer();
						}
					});
					FragmentTransaction transaction = EditViewActivity.this.getFragmentManager().beginTransaction();
					transaction.replace(R.id.viewerLayout, page);
					// A plain commit, unlike the single view's commitAllowingStateLoss, throws an
					// IllegalStateException if it runs after the activity state has been saved.
					transaction.commit();
					currentFragment = page;
				}
			}
		});
	}

	/**
	 * Shows lobbyViewerLayout and pushes viewerLayout off to the right by its own width. Before
	 * the first layout, viewerLayout has width 0, so a layout listener waits for a positive width,
	 * removes itself so it fires once, and retries. The outgoing page fragment is removed 100 ms
	 * later rather than at once.
	 */
	public void slideToSingleView()
	{
		if (isFinishing())
			return;

		if (viewerLayout.getWidth() <= 0) {
			viewerLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
			{
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
				{
					if (v.getWidth() > 0) {
						v.removeOnLayoutChangeListener(this);
						slideToSingleView();
					}
				}
			});
			return;
		}

		if (currentFragment != null) {
			// Captures the page shown now, so the delayed removal targets it even though
			// currentFragment is reassigned just below. Any exception from the late commit is only
			// printed.
			final Fragment current = currentFragment;
			pendingHideCompareRunnable = new Runnable() {
				@Override
				public void run() {
					try {
						FragmentTransaction transaction = EditViewActivity.this.getFragmentManager().beginTransaction();
						transaction.remove(current);
						transaction.commitAllowingStateLoss();
					} catch (Exception e) {
						e.printStackTrace();
					}
					pendingHideCompareRunnable = null;
				}
			};
			viewerLayout.postDelayed(pendingHideCompareRunnable, 100);
		}

		// singleViewPage is null if showSingleViewPage has never run; currentFragment then becomes
		// null while currentPage still says singleView.
		currentFragment = singleViewPage;
		currentPage = PageID.singleView;

		lobbyViewerLayout.setTranslationX(0f);
		// Example: with viewerLayout 1080 px wide, it moves to x = 1080, just past the right edge,
		// while the lobby layout returns to x = 0.
		viewerLayout.setTranslationX(viewerLayout.getWidth());

		openPendingFaceTool();
	}
	
	/**
	 * Acts once after onCreate has flagged a face tool. It unlocks and hides the busy indicator
	 * that onCreate showed, reads the destination view from the picker state, and clicks the
	 * matching bottom tool bar button. The flag clears even when the tool bar or the destination
	 * is missing, so the busy indicator is not left locked.
	 */
	private void openPendingFaceTool()
	{
		if (openFaceToolOnStart) {
			Globals.getInstance().getDialogHelper().setBusyLocked(false);
			Globals.getInstance().getDialogHelper().hideBusyIndicator(this);

			Intent intent = getIntent();
			Bundle b = (intent != null) ? intent.getExtras() : null;
			LibraryPickerActivity.State state = (b != null) ? (LibraryPickerActivity.State) b.getSerializable("LibraryPickerActivity_STATE") : null;
			ViewName destView = (state != null) ? state.getDestView() : null;
			if (intent != null) {
				// Removing the extra keeps later reads of this intent from opening the tool again.
				intent.removeExtra("LibraryPickerActivity_STATE");
			}

			BottomToolBar bottomToolBar = (BottomToolBar) getFragmentManager().findFragmentById(R.id.bottomToolBar);

			if (bottomToolBar != null && destView != null) {
				if (ViewName.faceShaperView == destView) {
					bottomToolBar.faceReshapeBtn.performClick();
				} else if (ViewName.skinSmootherView == destView) {
					bottomToolBar.skinSmoothenBtn.performClick();
				} else if (ViewName.enlargeEyeView == destView) {
					bottomToolBar.enlargeEyeBtn.performClick();
				}
			}

			openFaceToolOnStart = false;
		}
	}

	/**
	 * Mirrors slideToSingleView. lobbyViewerLayout moves right by its own width and viewerLayout
	 * returns to 0, with the same wait-for-layout retry when the width is still 0. It leaves
	 * currentPage and currentFragment alone, because setCurrentPage has already set them.
	 */
	public void slideToPageViewer()
	{
		if (isFinishing())
			return;

		final int w = lobbyViewerLayout.getWidth();
		if (w <= 0) {
			lobbyViewerLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
			{
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
				{
					if (v.getWidth() > 0) {
						v.removeOnLayoutChangeListener(this);
						slideToPageViewer();
					}
				}
			});
			return;
		}

		lobbyViewerLayout.setTranslationX(w);
		viewerLayout.setTranslationX(0);
	}

	public Fragment getCurrentFragment()
	{
		return currentFragment;
	}

	/**
	 * Builds a new fragment for each page id. Several ids share a class: singleView with
	 * animalView, and lightLeakView, grungeView and scratchView share OverlaysFragment. brushView
	 * and magicBrushView reach the default branch and return null, so setCurrentPage records the
	 * id but replaces nothing. pageId must not be null, because a switch on a null enum throws
	 * NullPointerException; setCurrentPage returns before calling this with null.
	 */
	protected ManagedFragment createPageFragment(PageID pageId)
	{
		ManagedFragment page = null;
		switch (pageId) {
			case singleView:
			case animalView:
				page = new SingleViewFragment();
				break;
			case cropRotateView:
				page = new CropRotatePage();
				break;
			case frameView:
				page = new FrameViewFragment();
				break;
			case flipRotateView:
				page = new FlipRotateFragment();
				break;
			case presetView:
				page = new PresetFragment();
				break;
			case springView:
				page = new SpringViewFragment();
				break;
			case textBubbleView:
				page = new TextBubblePreviewFragment();
				break;
			case lensFlareView:
				page = new LensFlareFragment();
				break;
			case lightLeakView:
			case grungeView:
			case scratchView:
				page = new OverlaysFragment();
				break;
			case autoToneView:
				page = new AutoTonePage();
				break;
			case blurView:
				page = new BlurFragment();
				break;
			case cutoutView:
				page = new CutoutFragment();
				break;
			case wbView:
				page = new WhiteBalanceAdjustFragment();
				break;
			case toneView:
				page = new ToneAdjustFragment();
				break;
			case stView:
				page = new AdjustFragment();
				break;
			case hdrView:
				page = new HdrAdjustFragment();
				break;
			case vignetteView:
				page = new VignettePage();
				break;
			default:
				break;
		}
		return page;
	}

	/** The zoom state of the single view page, or null on other pages. */
	public SessionListener.PreviewState getPageSettings()
	{
		// The check is by fragment class, not by currentPage, so an animalView page also reports a
		// zoom state.
		return currentFragment instanceof SingleViewFragment ? ((SingleViewFragment) currentFragment).getZoomState() : null;
	}

	/**
	 * Forwards the fragment only to a ManagedFragment page; any other current fragment, including
	 * null, only logs.
	 */
	public void setChildFragment(Fragment fragment)
	{
		if (currentFragment instanceof ManagedFragment) {
			((ManagedFragment) currentFragment).setChildFragment(fragment);
		} else {
			Log.d("EditViewActivity", currentFragment + " doesn't implement IPage.");
		}
	}

	/**
	 * Only the singleView and cropRotateView pages return a controller; other ids, animalView
	 * included, give null. The casts require currentFragment to be the class that currentPage
	 * names.
	 */
	public ViewerPage.Controller getPageController()
	{
		return currentPage == PageID.singleView ? ((SingleViewFragment) currentFragment).getPageController()
				: currentPage == PageID.cropRotateView ? ((CropRotatePage) currentFragment).getPageController() : null;
	}

	/**
	 * INVISIBLE rather than GONE, so both containers keep their layout space while hidden.
	 */
	public void setViewersHidden(boolean hidden)
	{
		int visibility = hidden ? View.INVISIBLE : View.VISIBLE;
		if (viewerLayout != null) {
			viewerLayout.setVisibility(visibility);
		}
		if (lobbyViewerLayout != null) {
			lobbyViewerLayout.setVisibility(visibility);
		}
	}

	/**
	 * The order matters here. Shared-image preparation happens before initEngine, and the engine
	 * is initialized before super.onCreate. Passing null to super.onCreate discards any saved
	 * state, so fragments from an earlier instance are not restored.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		if (isSendWithStream()) {
			Log.info("EditViewActivity", "IntentFromActionSend");
			Globals.getInstance();
			Globals.prepareForSharedImage();
		}
		initEngine();
		super.onCreate(null);
		setContentView(R.layout.activity_edit_view);
		initTextureMaxSize();

		// Without storage permission, the permission flow starts with an intent that relaunches
		// this class, and the activity finishes at once. For a shared image, that intent is a
		// fresh ACTION_SEND carrying only the stream uri, so the original intent's other extras
		// are not passed on.
		if (!RuntimePermissions.hasPermissions(this, REQUIRED_PERMISSIONS)) {
			Uri imageUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
			Intent intent = getIntent();
			if (imageUri != null) {
				imageUri = Uri.parse(imageUri.toString());
				intent = new Intent(getApplicationContext(), this.getClass())
						.setAction(Intent.ACTION_SEND)
						.putExtra(Intent.EXTRA_STREAM, imageUri);
			}
			RuntimePermissions
					.with(this).withHintString(getString(R.string.permission_storage_fail))
					.withMustHaveList(REQUIRED_PERMISSIONS)
					.withSuccessIntent(intent)
					.withSuccessClass(this.getClass())
					.withFailClass(Globals.getFunCamClass())
					.start();
			finish();
			return;
		}

		CacheMaintenance.logMemoryUsage();

		// Setup state, listeners, etc.
		StatusManager.getInstance().setCurrentView(ViewName.editView);
		StatusManager.getInstance().setImageIds(null, sessionId);

		// Each of these four registrations is removed in finish.
		StatusManager.getInstance().addBusyListener((StatusManager.BusyListener) this);
		StatusManager.getInstance().addPanelListener((StatusManager.PanelListener) this);
		StatusManager.getInstance().addRefreshListener((StatusManager.RefreshListener) this);
		StatusManager.getInstance().addImageStateListener((StatusManager.ImageStateListener) this);

		Globals.getInstance().setEditActivity(this);

		// When the last paused view was this edit view, the fragments queued in StatusManager are
		// dropped; otherwise onResume commits them.
		ViewName destView = Globals.getInstance().getLastView();
		if (destView != null && destView == ViewName.editView)
			StatusManager.getInstance().clearPendingFragment();

		compareButton = findViewById(R.id.EditViewCompareBtn);
		originalText = findViewById(R.id.OriginalText);
		saveBestFaceButton = findViewById(R.id.EditViewSaveBestFaceBtn);
		switchFaceButton = findViewById(R.id.EditViewSwitchFaceBtn);
		lobbyViewerLayout = findViewById(R.id.lobbyViewerLayout);
		viewerLayout = findViewById(R.id.viewerLayout);
		pimpleRemovalTip = findViewById(R.id.pimpleManualRemovalTip);
		// Leaves the undo and redo fields null if the top tool bar or its view is not ready.
		// setUndoRedoViews can supply them later.
		findUndoRedoButtons();

		if (compareButton != null)
			compareButton.setOnTouchListener(compareTouchListener);
		if (saveBestFaceButton != null)
			saveBestFaceButton.setOnClickListener(saveInstantBeautifyListener);
		if (switchFaceButton != null)
			switchFaceButton.setOnClickListener(faceSwitchListener);

		// Null arguments select the undoListener and redoListener fields. Those are set by
		// instance initializers during construction, so they exist here even though they are
		// declared further down.
		setUndoRedoListeners(null, null);
		undoVisibility = View.INVISIBLE;
		redoVisibility = View.INVISIBLE;
		compareVisibility = View.INVISIBLE;
		saveVisibility = View.GONE;
		switchVisibility = View.GONE;

		PreParsePresetSettingTask.getInstance().loadEffect(EffectUtility.EffectMode.Edit, null);
		BestFacePresetManager.getInstance().loadPresets(null, null);

		// This may show an error dialog that finishes the activity on dismissal; onCreate still
		// runs to the end. For TO_SCENE it also adds the picker-state extra that the lines below
		// read.
		handleIncomingIntent();
		
		framePanel = (FramePanelFull) getFragmentManager().findFragmentById(R.id.framePanelFull);
		
		Intent intent = getIntent();
		Bundle bundle = (intent != null) ? intent.getExtras() : null;
		LibraryPickerActivity.State state = (bundle != null) ? (LibraryPickerActivity.State) bundle.getSerializable("LibraryPickerActivity_STATE") : null;
		// Either flag shows a progress dialog and locks the busy indicator. The lock is released
		// by onImageStateChanged for the scene, or by openPendingFaceTool for a face tool.
		if (state != null) {
			if (ViewName.sceneView == state.getDestView()) {
				openSceneOnStart = true;
			} else if (ViewName.faceShaperView == state.getDestView() || ViewName.skinSmootherView == state.getDestView()
					|| ViewName.enlargeEyeView == state.getDestView()) {
				openFaceToolOnStart = true;
			}

			if (openSceneOnStart || openFaceToolOnStart) {
				Globals.getInstance().getDialogHelper().showProgress(this, null, 0L);
				Globals.getInstance().getDialogHelper().setBusyLocked(true);
			}
		}

		EditDownloadedExtra downloadedExtra = (EditDownloadedExtra) intent.getSerializableExtra("EXTRA_KEY_DOWNLOADED_TEMPLATE");
		isCutoutTemplate = (downloadedExtra != null && downloadedExtra.categoryType == CategoryType.CUTOUT);
		
		FragmentManager fragmentManager = this.getFragmentManager();
		if(fragmentManager != null) {
			final TopToolBar topToolBar = (TopToolBar) fragmentManager.findFragmentById(R.id.topToolBar);
			if(topToolBar != null) {
				topToolBar.setListener(topToolBarListener);
			}
		}
		
		// The stylist caches are cleared on entry and again in finish.
		clearStylist();
		if (intent.getBooleanExtra("CHECK_GDPR", false)) {
			GdprManager.showGdprDialogIfNeeded(this);
		}
	}

	/**
	 * Static and run before super.onCreate. It creates the ViewEngine singleton and points the
	 * beautifier at the focused image id. An id of -1 skips the session setup below.
	 */
	private static void initEngine()
	{
		ViewEngine.getInstance(); // Init ViewEngine singleton.
		final long imageId = StatusManager.getInstance().getFocusedImageId();
		BeautifierManager.getInstance().setImage(imageId);
		// Every tool builds on the photo's edit session, which starts from the photo itself.
		if (imageId != -1) {
			((EditSession) StatusManager.getInstance().getEditSession(imageId)).initSession();
		}
	}

	/**
	 * Stores the GL maximum texture size only while the stored value is the default 0, so a value
	 * saved earlier is never overwritten.
	 */
	private static void initTextureMaxSize()
	{
		if (PreferenceHelper.getInt("TEXTURE_MAX_SIZE", 0) == 0) {
			PreferenceHelper.setInt("TEXTURE_MAX_SIZE", GlInfo.maxTextureSize);
		}
	}

	/**
	 * Clears the caches, commits face art, then resets the cache, in that order; it is called in
	 * both onCreate and finish.
	 */
	private static void clearStylist()
	{
		Stylist.getInstance().clearCaches();
		Stylist.getInstance().commitFaceArt();
		Stylist.getInstance().resetCache();
	}

	public void recordActionTime()
	{
		lastActionTime = System.currentTimeMillis();
	}

	/**
	 * A null argument restores the activity's default listener for that button, which lets a panel
	 * install its own listener and later hand control back. A null button is skipped.
	 */
	public void setUndoRedoListeners(View.OnClickListener undoListener, View.OnClickListener redoListener)
	{
		if (undoButton != null) {
			if (undoListener != null) {
				undoButton.setOnClickListener(undoListener);
			} else {
				undoButton.setOnClickListener(this.undoListener);
			}
		}
		if (redoButton != null) {
			if (redoListener != null) {
				redoButton.setOnClickListener(redoListener);
			} else {
				redoButton.setOnClickListener(this.redoListener);
			}
		}

	}

	/**
	 * True only for ACTION_SEND with an EXTRA_STREAM key in the extras.
	 */
	private boolean isSendWithStream()
	{
		Intent intent = getIntent();
		Bundle bl = intent.getExtras();
		return Intent.ACTION_SEND.equals(intent.getAction()) && (bl != null) && bl.containsKey(Intent.EXTRA_STREAM);
	}

	/**
	 * Acts only for ACTION_SEND or TO_SCENE with a stream extra. The stream uri is resolved to a
	 * real path. If the media store knows that path, the image is taken from its library record
	 * or, when the store has no media info for it, decoded straight into the engine. An unknown
	 * path is exported into the library, and the new record is focused in the export callback.
	 * Each failure path either shows a message that finishes the activity on dismissal, or shows a
	 * toast and finishes.
	 */
	protected void handleIncomingIntent()
	{
		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		String action = intent.getAction();

		boolean notifyByInsertFirst = (Intent.ACTION_SEND.equals(action) || "com.renvivel.ycf.action.TO_SCENE".equals(action)) && b != null && b.containsKey(Intent.EXTRA_STREAM);

		if (notifyByInsertFirst) {
			// Only logs the package of the second recent task's base component; nothing else uses
			// the value.
			ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
			if (am != null) {
				final int RECENT_TASK_SIZE = 10;
				List<ActivityManager.RecentTaskInfo> taskInfos = am.getRecentTasks(RECENT_TASK_SIZE, 0);
				if (taskInfos != null && taskInfos.size() > 1) {
					ComponentName com = taskInfos.get(1).baseIntent.getComponent();
					if (com != null)
						Log.info("EditViewActivity", "packageName=" + com.getPackageName());
				}
			}

			Uri srcUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

			if (srcUri == null) {
				Globals.getInstance().getDialogHelper().showMessage(this, R.string.Message_Dialog_File_Not_Found, new Runnable() {
					@Override
					public void run() {
						EditViewActivity.this.finish();
					}
				});
				return;
			} else {
				String path = null;
				Log.info("EditViewActivity", "intent imageUri path = " + srcUri.getPath());

				// Any Throwable raised while resolving the path is reported as file not found.
				try {
					path = FileUtility.getRealPath(this, srcUri);

				} catch (Throwable t) {
					Globals.getInstance().getDialogHelper().showMessage(this, R.string.Message_Dialog_File_Not_Found, new Runnable() {
						@Override
						public void run() {
							EditViewActivity.this.finish();
						}
					});
					return;
				}

				MediaStoreHelper h = DatabaseProvider.getMediaStoreHelper();
				Long imageId = h.getIdByPath(path);

				if (imageId != null) {
					final long localImageId;
					// The id is known but has no media info, so the image bypasses the library and
					// is decoded into the engine under -20L, the same id that loadUriIntoEngine
					// stores it under.
					if (h.getMediaInfo(imageId) == null) {
						// Load image file into engine
						try {
							loadUriIntoEngine(srcUri);
							localImageId = -20L;
						} catch (Throwable e) {
							Log.e("EditViewActivity", "" + e);
							Globals.getInstance().getDialogHelper().showMessage(this, R.string.Message_Dialog_File_Not_Found, new Runnable() {
								@Override
								public void run() {
									EditViewActivity.this.finish();
								}
							});
							return;
						}
					} else {
						// Converts the media-store id to the image-table id. A missing record ends
						// with the unsupported-format message.
						localImageId = DatabaseProvider.getImageDao().toImageId(imageId);

						PhotoRecord pr = DatabaseProvider.getImageDao().getImageRecord(localImageId);
						if (pr == null) {
							Globals.getInstance().getDialogHelper().showMessage(this, R.string.Message_Dialog_Unsupport_Format, new Runnable() {
								@Override
								public void run() {
									EditViewActivity.this.finish();
								}
							});
							return;
						}
					}

					StatusManager.getInstance().setImageId(localImageId, sessionId);
					FragmentManager fragmentManager = this.getFragmentManager();
					if( fragmentManager != null ) {
						TopToolBar topToolBar = (TopToolBar) fragmentManager.findFragmentById(R.id.topToolBar);
						topToolBar.onPanelHidden();
					}

					// onCreate reads this extra right after handleIncomingIntent returns. A
					// TO_SCENE share therefore sets openSceneOnStart, and the scene tool opens
					// when the image state arrives.
					if ("com.renvivel.ycf.action.TO_SCENE".equals(action)) {
						intent.putExtra("LibraryPickerActivity_STATE", new LibraryPickerActivity.State(ViewName.sceneView));
					}
				} else {
					File imageFile;
					// When the path could not be resolved, the uri's own path is used.
					if (path != null) {
						imageFile = new File(path);
					} else {
						imageFile = new File(srcUri.getPath());
					}

					// Files under the app's own data directory are refused with the not-found
					// message.
					if (isInsideAppDataDir(imageFile)) {
						Globals.getInstance().getDialogHelper().showMessage(this, R.string.Message_Dialog_File_Not_Found, new Runnable() {
							@Override
							public void run() {
								EditViewActivity.this.finish();
							}
						});
						return;
					}

					Globals.getInstance().checkFuncCardsSave();
					Exporter.export(-1L, imageFile, UIImageCodecErrorCode.UIIMGCODEC_NOERROR, null, UIImageOrientation.ImageRotate0, new Exporter.ExportListener() {
						@Override
						public void onSuccess(Exporter.ExportResult results) {
							// The exported record must exist with a positive width and height;
							// otherwise the export is routed to onError as FileNotFound, which
							// finishes the activity.
							Uri uri = Uri.fromFile(results.getFile());
							Log.info("EditViewActivity", "path = " + uri.getPath());
							Log.info("EditViewActivity", "uri = " + uri);
							long imageId = results.getImageId();
							PhotoRecord pr = DatabaseProvider.getImageDao().getImageRecord(imageId);
							if (pr == null || pr.getWidth() <= 0 || pr.getHeight() <= 0) {
								onError(new Exporter.Error(Exporter.Error.JavaError.FileNotFound));
								return;
							}

							StatusManager.getInstance().setImageId(imageId, EditViewActivity.sessionId);

							FragmentManager fragmentManager = EditViewActivity.this.getFragmentManager();
							if( fragmentManager != null ) {
								TopToolBar topToolBar = (TopToolBar) fragmentManager.findFragmentById(R.id.topToolBar);
								topToolBar.onPanelHidden();
							}
						}

						@Override
						public void onCancel() {
							Log.e("EditViewActivity", "onCancel");
						}

						@Override
						public void onError(Exporter.Error error) {
							// Java errors take precedence. FileNotFound gives "error code: " plus
							// the localized not-found text, and any other Java error gives its
							// enum name, for example "error code: " + name(). Only with
							// JavaError.NoError is the native error shown. Joiner prints a null
							// part as "null".
							String s;

							if (error.getJavaError() != Exporter.Error.JavaError.NoError) {
								if (error.getJavaError() == Exporter.Error.JavaError.FileNotFound) {
									s = "error code: " + EditViewActivity.this.getString(R.string.Message_Dialog_File_Not_Found);
								} else {
									s = Joiner.on("").useForNull("null").join(Arrays.asList("error code: ", error.getJavaError().name()));
								}
							} else {
								s = Joiner.on("").useForNull("null").join(Arrays.asList("error code: ", error.getNativeError().toString()));
							}

							Log.e("EditViewActivity", "notifyByInsertFirst" + s);
							Toast.makeText(EditViewActivity.this, s, Toast.LENGTH_LONG).show();
							EditViewActivity.this.finish();
						}
					}, new Exporter.ExportOptions());
				}
			}
		}
	}

	/**
	 * Compares canonical paths, which resolve symlinks and "..". A match is either the data
	 * directory itself or a path that starts with it plus a separator. Example: with data dir
	 * /data/data/app, the file /data/data/app2/f does not start with "/data/data/app/", so the
	 * result is false. An IOException counts as inside, so the file is refused.
	 */
	private boolean isInsideAppDataDir(File file)
	{
		try {
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * Load the image which is specified with the Uri to the engine.
	 * 
	 * @param uri
	 *          Uri of the image.
	 */
	private void loadUriIntoEngine(Uri uri) throws IOException
	{
		// When the resolver returns a null descriptor, nothing is stored and no exception is
		// thrown. The descriptor is closed in finally even if decoding or storing throws.
		ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r");
		if (pfd != null) {
			try {
				ImageBuffer imageBuffer = new ImageBuffer(BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor()));
				ViewEngine.getInstance().setImageBuffer(-20L, imageBuffer);
			} finally {
				pfd.close();
			}
		}
	}

	/**
	 * Undoes onCreate's setup before super.finish. It clears the global edit-activity reference
	 * only while that reference still points here, which leaves a newer instance registered. It
	 * then resets the session cache, removes the listeners, unsets the panel, clears the stylist,
	 * detaches button listeners, resets the cached visibilities and cancels the pending page
	 * removal. finish can run from onCreate's permission branch before any view is found, which
	 * the null checks allow.
	 */
	@Override
	public void finish()
	{
		if (Globals.getInstance().getEditActivity() == this)
			Globals.getInstance().setEditActivity(null);

		Globals.getInstance().getSessionCache().reset();
		StatusManager.getInstance().removeBusyListener(this);
		StatusManager.getInstance().removePanelListener(this);
		StatusManager.getInstance().removeRefreshListener(this);
		StatusManager.getInstance();
		StatusManager.unsetPanel();
		StatusManager.getInstance().removeImageStateListener(this);
		clearStylist();

		if (compareButton != null) {
			if (comparePage != null)
				removeCompareFragment();
			compareButton.setOnTouchListener(null);
		}
		if (saveBestFaceButton != null)
			saveBestFaceButton.setOnClickListener(null);
		if (switchFaceButton != null)
			switchFaceButton.setOnClickListener(null);
		if (undoButton != null)
			undoButton.setOnTouchListener(null);
		if (redoButton != null)
			redoButton.setOnTouchListener(null);

		undoVisibility = View.INVISIBLE;
		redoVisibility = View.INVISIBLE;
		compareVisibility = View.INVISIBLE;
		saveVisibility = View.GONE;
		switchVisibility = View.GONE;

		if (viewerLayout != null && pendingHideCompareRunnable != null) {
			viewerLayout.removeCallbacks(pendingHideCompareRunnable);
			pendingHideCompareRunnable = null;
		}
		super.finish();
	}

	/**
	 * Each start sets autoApply to true, which reopens the gate that undo, redo and back presses
	 * check.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		StatusManager.getInstance().setCurrentView(ViewName.editView);
		StatusManager.getInstance().setAutoApply(true);
	}

	/**
	 * comparePage is cleared only when the commit succeeds. After a failed commit it stays set and
	 * can be removed again later.
	 */
	private void removeCompareFragment()
	{
		FragmentManager fm = getFragmentManager();
		if (comparePage != null && fm != null) {
			FragmentTransaction fragmentTransaction = fm.beginTransaction();
			fragmentTransaction.remove(comparePage);
			try {
				fragmentTransaction.commit();
				comparePage = null;
			} catch (Exception e) {
				Log.e("EditViewActivity", "Compare exception: " + e);
			}
		}
	}

	/**
	 * Repeats onCreate's permission check. Unlike onCreate, it keeps going after finish, so
	 * lastView is cleared and the pending fragments are committed either way.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		YCF_LobbyEvent.setStayStart(System.currentTimeMillis());
		new YCF_LobbyEvent(YCF_LobbyEvent.Operation.SHOW).send();

		if (!RuntimePermissions.hasPermissions(this, REQUIRED_PERMISSIONS)) {
			Uri imageUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
			Intent intent = getIntent();
			if (imageUri != null) {
				imageUri = Uri.parse(imageUri.toString());
				intent = new Intent(getApplicationContext(), this.getClass())
						.setAction(Intent.ACTION_SEND)
						.putExtra(Intent.EXTRA_STREAM, imageUri);
			}
			RuntimePermissions
					.with(this).withHintString(getString(R.string.permission_storage_fail))
					.withMustHaveList(REQUIRED_PERMISSIONS)
					.withSuccessIntent(intent)
					.withSuccessClass(this.getClass())
					.withFailClass(Globals.getFunCamClass())
					.start();
			finish();
		} else {
			setupBottomToolBar();
		}

		Globals.getInstance().setLastView(null);

		StatusManager.getInstance().commitPendingFragment();
	}

	/**
	 * Detaches the export listener that onCreate attached to the top tool bar.
	 */
	@Override
	public void onDestroy()
	{
		FragmentManager fragmentManager = this.getFragmentManager();
		if(fragmentManager != null) {
			final TopToolBar topToolBar = (TopToolBar) fragmentManager.findFragmentById(R.id.topToolBar);
			if(topToolBar != null) {
				topToolBar.setListener(null);
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Creates the bottom tool bar only if the layout does not already hold one. A PERFORM_CLICK
	 * extra equal to INSTANT_BEAUTIFY opens the beautify menu. A compare fragment left over while
	 * not comparing is removed.
	 */
	protected void setupBottomToolBar()
	{
		recordActionTime();
		BottomToolBar bottomToolBar = (BottomToolBar) getFragmentManager().findFragmentById(R.id.bottomToolBar);

		if (bottomToolBar == null) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			bottomToolBar = new BottomToolBar();
			transaction.replace(R.id.bottomToolBar, bottomToolBar);
			transaction.commit();
		}

		// open beautifier menu
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String action = bundle.getString("PERFORM_CLICK");
			if (action != null && action.equals("INSTANT_BEAUTIFY")) {
				bottomToolBar.clickBeautifyButton();
			}
		}

		if (!isComparing && comparePage != null) {
			removeCompareFragment();
		}
	} 

	/**
	 * onCreate reads this value: if the activity is created again after a pause here, the pending
	 * StatusManager fragments are dropped.
	 */
	@Override
	protected void onPause()
	{
		Globals.getInstance().setLastView(ViewName.editView);
		super.onPause();
	}

	/**
	 * setIntent runs first, so handleIncomingIntent and any later getIntent calls see the new
	 * intent. A downloaded template in it is then applied by the bottom tool bar.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		handleIncomingIntent();
		BottomToolBar toolbar = (BottomToolBar) getFragmentManager().findFragmentById(R.id.bottomToolBar);
		if (toolbar != null)
			toolbar.applyDownloadedTemplate();
	}

	/**
	 * Returning false keeps the options menu from being shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return false;
	}

	public void showOriginalText(boolean enabled)
	{
		if (originalText != null) {
			originalText.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Shows a CompareFragment in R.id.compareView. isComparing is set before
	 * setTouchEnabled(false), so that call keeps the compare button's touch listener and clickable
	 * state while disabling the other buttons. The listener must still receive the pointer-up that
	 * ends compare mode. Returns false only when there is no fragment manager.
	 */
	public Boolean enterCompareMode()
	{
		FragmentManager fm = getFragmentManager();
		if (fm == null)
			return false;
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		isComparing = true;
		setTouchEnabled(false);
		comparePage = new CompareFragment();
		fragmentTransaction.replace(R.id.compareView, comparePage);
		fragmentTransaction.commit();
		return true;
	}

	/**
	 * isComparing clears before the null check, so compare mode ends even without a compare
	 * fragment. release runs before the fragment is removed. Even if the commit throws, the
	 * compare container is emptied, controls are re-enabled through setTouchEnabled(true), which
	 * reattaches the compare listener, and the viewers are shown.
	 */
	public Boolean exitCompareMode()
	{
		FragmentManager fm = getFragmentManager();
		if (fm == null)
			return false;

		isComparing = false;

		if (comparePage == null) {
			return false;
		}

		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		((CompareFragment) comparePage).release();
		fragmentTransaction.remove(comparePage);

		try {
			fragmentTransaction.commit();
			comparePage = null;
		} catch (Exception e) {
			Log.info("EditViewActivity", "Compare exception: " + e);
		}

		FrameLayout imageCompareFrame = (FrameLayout) findViewById(R.id.compareView);
		imageCompareFrame.removeAllViews();
		setTouchEnabled(true);
		setViewersHidden(false);
		return true;
	}

	/**
	 * Only one pointer controls compare mode. Example: finger A (id 0) goes down and starts it;
	 * finger B (id 1) going down is ignored because compare mode is on; B lifting (id 1 ≠ 0) is
	 * ignored; A lifting ends it. Returning false lets the button's own touch handling run as
	 * well.
	 */
	private final View.OnTouchListener compareTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					if (!isComparing) {
						comparePointerId = event.getPointerId(event.getActionIndex());
						enterCompareMode();
						showOriginalText(true);
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_CANCEL:
					int pointerId = event.getPointerId(event.getActionIndex());
					if (isComparing && pointerId == comparePointerId) {
						showOriginalText(false);
						exitCompareMode();
					}
					break;
			}

			return false;
		}
	};

	/**
	 * First tries to dismiss the top tool bar's panel. Otherwise, if the focused image has
	 * something to undo, it asks before leaving and returns true. With nothing to undo it leaves
	 * at once and returns leaveActivity's result.
	 */
	public boolean handleBackPress()
	{
		TopToolBar tt = null; 
		FragmentManager fragmentManager = this.getFragmentManager();
		if( fragmentManager != null ) {
			tt = (TopToolBar) fragmentManager.findFragmentById(R.id.topToolBar);
		}
		if (tt == null || !tt.dismissPanel()) {
			long focusedImageId = StatusManager.getInstance().getFocusedImageId();
			if (StatusManager.getInstance().getImageStateSource(focusedImageId).canUndo()) {
				confirmLeave();
				return true;
			}
			return leaveActivity();
		}

		// back press was handled by dismissing the bottom panel
		return false;
	}

	/**
	 * Leaves only on the positive button; the "No" button has no action.
	 */
	public void confirmLeave()
	{
		Globals.getInstance().getDialogHelper().showConfirm(this, R.string.Message_Dialog_Leave_Confirm, R.string.btn_leave, new Runnable() {
			@Override
			public void run()
			{
				leaveActivity();
			}
		}, R.string.btn_no, null);
	}

	/**
	 * Sends the BACK lobby event unless an ad was shown; in that case it only resets the ad flag,
	 * so the event is skipped once.
	 */
	@Override
	public boolean leaveActivity()
	{
		if (!YCF_LobbyEvent.isAdShown()) {
			new YCF_LobbyEvent(YCF_LobbyEvent.Operation.BACK).send();
		} else {
			YCF_LobbyEvent.setAdShown(false);
		}
		return super.leaveActivity();
	}

	/**
	 * A dismissed panel returns false. Otherwise it releases the focused image from the engine and
	 * drops its state, then starts the home class when StatusManager is locked, or the library
	 * picker when it is not. The activity itself is not finished here.
	 */
	@Override
	public boolean navigateUp()
	{
		// App is currently showing some dialog over current window,
		// ignore this event until dialog conversation is ended.
		if (Globals.getInstance().getDialogHelper().isShowing()) {
			return false;
		}

		TopToolBar tt = null;
		FragmentManager fragmentManager = this.getFragmentManager();
		if( fragmentManager != null ) {
			tt = (TopToolBar) fragmentManager.findFragmentById(R.id.topToolBar);
		}
		if (tt != null && tt.dismissPanel()) {
			// handled by dismissing the bottom panel
			return false;
		} else {
			long focusedImageId = StatusManager.getInstance().getFocusedImageId();
			ViewEngine.getInstance().release(focusedImageId, false);
			StatusManager.getInstance().removeImageState(focusedImageId);
			new LibraryPickerActivity.State(ViewName.editView);

			Intent intent;
			if (StatusManager.getInstance().isLocked()) {
				intent = new Intent(getApplicationContext(), Globals.getFunCamClass());

			} else {
				intent = this.createLibraryPickerIntent();
				intent.putExtra("Source", YCF_Select_PhotoEvent.Source.NULL.ordinal());
			}

			startActivity(intent);
			return true;
		}
	}

	/**
	 * The picker intent carries the current bottom mode (PHOTO_EDIT when there is no tool bar), a
	 * picker state aimed back at this edit view, and the SKU try-it url extra copied as is. When
	 * ShowZoomView was set, the zoom flag is added with the camera view as back target.
	 */
	public Intent createLibraryPickerIntent()
	{
		BottomToolBar.BottomMode bottomMode = BottomToolBar.BottomMode.PHOTO_EDIT;
		BottomToolBar b = (BottomToolBar) getFragmentManager().findFragmentById(R.id.bottomToolBar);
		if (b != null) {
			bottomMode = b.getBottomMode();
		}
		Intent intent = new Intent(getApplicationContext(), LibraryPickerActivity.class);
		Intent src = getIntent();

		LibraryPickerActivity.State destState = new LibraryPickerActivity.State(ViewName.editView);

		intent.putExtra("LibraryPickerActivity_STATE", destState);
		intent.putExtra("EXTRA_KEY_SKU_TRY_IT_URL", getIntent().getSerializableExtra("EXTRA_KEY_SKU_TRY_IT_URL"));

		boolean showZoomView = src != null && src.getBooleanExtra("ShowZoomView", false);
		if (showZoomView) {
			intent.putExtra("ShowZoomView", true);
			intent.putExtra("BaseActivity_BACK_TARGET", ViewName.cameraView);
		}

		bottomMode.applyTo(intent);
		return intent;
	}

	/**
	 * The input dialog suggests the saved counter as the preset name. Validation rejects an empty
	 * name without a message, and rejects an existing name with a conflict toast. Otherwise it
	 * saves the current effects under that name with the counter, increments the counter and
	 * builds a thumbnail. Example: with counter 3 the default name is "3"; saving stores index 3
	 * and the counter becomes 4.
	 */
	private final View.OnClickListener saveInstantBeautifyListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			String inputText = getString(R.string.save_instant_beautify_dialog_title);
			DialogManager.showInputDialog(EditViewActivity.this, inputText, "" + BestFacePresetManager.loadCounter(), getResources().getString(R.string.dialog_Cancel), null, getResources().getString(
					R.string.dialog_Ok),
					new DialogManager.InputValidator() {
						@Override
						public boolean validate(String input) {
							boolean success = false;
							if (!input.equals("")) {
								if (BestFacePresetManager.hasPreset(input)) {
									Globals.showToast(getString(R.string.save_instant_beautify_conflict));
								} else {
									BestFacePresetManager.savePreset(input, BestFacePresetManager.getCurrentEffectList(), BestFacePresetManager.loadCounter());
									BestFacePresetManager.saveCounter(BestFacePresetManager.loadCounter() + 1);
									BestFacePresetManager.generateThumbnail(input);
									Globals.showToast(getString(R.string.save_instant_beautify_success));
									success = true;
								}
							}
							return success;
						}
					});
		}
	};

	/**
	 * The helper zooms to the face only when the dialog closes because a face was selected.
	 */
	private final View.OnClickListener faceSwitchListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			FaceSwitcherHelper.getInstance().show(EditViewActivity.this, view, new FaceSwitcherDialog.DismissListener() {
				@Override
				public void onDismiss(FaceSwitcherDialog.DismissType type) {
					if (type == FaceSwitcherDialog.DismissType.SELECT_FACE) {
						FaceSwitcherHelper.getInstance().zoomToFace(null);
					}
				}
			});
		}
	};
	
	public View.OnClickListener undoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// autoApply works as a gate against overlapping undo or redo. It is cleared for the
			// operation and set back when a panel handles it, when there is nothing to undo, or
			// when the task reports a result, error or cancel.
			if (StatusManager.getInstance().isAutoApply()) {
				StatusManager.getInstance().setAutoApply(false);
				StatusManager.Panel currentPanel = StatusManager.getInstance().getPanel();
				if (currentPanel == StatusManager.Panel.PANEL_REMOVAL) {
					Globals.getInstance().getContentAwareFill().undo();
				}
				else if (currentPanel == StatusManager.Panel.PANEL_PIMPLE) {
					Globals.getInstance().getVenusHelper().undo(true, null);
				}
				// Any panel other than NONE returns here, including panels with no undo of their
				// own. Only with no panel does the image history undo run.
				if (currentPanel != StatusManager.Panel.PANEL_NONE) {
					StatusManager.getInstance().setAutoApply(true);
					return;
				}

				final long focusedImageId = StatusManager.getInstance().getFocusedImageId();
				if (!StatusManager.getInstance().getImageStateSource(focusedImageId).canUndo()) {
					Log.e("EditViewActivity", "Not able to undo.");
					StatusManager.getInstance().setAutoApply(true);
					return;
				}
				Globals.getInstance().getDialogHelper().showBusyIndicator(EditViewActivity.this);
				ImageStateSource imageState = StatusManager.getInstance().getImageStateSource(focusedImageId);
				// The result path re-applies the beautifier edit for the new focused state,
				// reopens autoApply, refreshes and hides the busy indicator. The error and cancel
				// paths skip the re-apply and refresh.
				UndoTask task = new UndoTask(imageState, new TaskCallback<ImageStateChangedEvent, Void, Void>() {
					@Override
					public void onResult(ImageStateChangedEvent event) {
						applyResult(event);
					}

					@Override
					public void onError(Void aVoid) {
						handleError(aVoid);
					}

					@Override
					public void onCancel(Void aVoid) {
						handleCancel(aVoid);
					}

					public void applyResult(ImageStateChangedEvent event) {

						ImageState focusedImageState = StatusManager.getInstance().getImageStateInfo(focusedImageId);
						BottomToolBar.applyBeautifierEditIfNeeded(focusedImageState);
						StatusManager.getInstance().setAutoApply(true);
						StatusManager.getInstance().refresh();
						Globals.getInstance().getDialogHelper().hideBusyIndicator(EditViewActivity.this);

					}

					public void handleError(Void input) {
						Log.e("EditViewActivity", "error");
						StatusManager.getInstance().setAutoApply(true);
						Globals.getInstance().getDialogHelper().hideBusyIndicator(EditViewActivity.this);
					}

					public void handleCancel(Void input) {
						Log.e("EditViewActivity", "cancel");
						StatusManager.getInstance().setAutoApply(true);
						Globals.getInstance().getDialogHelper().hideBusyIndicator(EditViewActivity.this);
					}
				});
				task.executeOnExecutor(imageState.getExecutor());
			}
		}
	};

	public View.OnClickListener redoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Same gate and flow as undoListener, but it checks canRedo and runs a StateLoadTask
			// instead of an UndoTask.
			if (StatusManager.getInstance().isAutoApply()) {
				StatusManager.getInstance().setAutoApply(false);
				StatusManager.Panel currentPanel = StatusManager.getInstance().getPanel();
				if (currentPanel == StatusManager.Panel.PANEL_REMOVAL) {
					Globals.getInstance().getContentAwareFill().redo();
				}
				else if (currentPanel == StatusManager.Panel.PANEL_PIMPLE) {
					Globals.getInstance().getVenusHelper().redo(true, null);
				}
				if (currentPanel != StatusManager.Panel.PANEL_NONE) {
					StatusManager.getInstance().setAutoApply(true);
					return;
				}

				final long focusedImageId = StatusManager.getInstance().getFocusedImageId();
				if (!StatusManager.getInstance().getImageStateSource(focusedImageId).canRedo()) {
					Log.e("EditViewActivity", "Not able to redo.");
					StatusManager.getInstance().setAutoApply(true);
					return;
				}
				Globals.getInstance().getDialogHelper().showBusyIndicator(EditViewActivity.this);
				final ImageStateSource imageState = StatusManager.getInstance().getImageStateSource(focusedImageId);
				StateLoadTask task = new StateLoadTask(imageState, new TaskCallback<ImageStateChangedEvent, Void, Void>() {
					@Override
					public void onResult(ImageStateChangedEvent event) {
						applyResult(event);
					}

					@Override
					public void onError(Void aVoid) {
						handleError(aVoid);
					}

					@Override
					public void onCancel(Void aVoid) {
						handleCancel(aVoid);
					}

					public void applyResult(ImageStateChangedEvent event) {

						ImageState focusedImageState = StatusManager.getInstance().getImageStateInfo(focusedImageId);
						BottomToolBar.applyBeautifierEditIfNeeded(focusedImageState);
						StatusManager.getInstance().setAutoApply(true);
						StatusManager.getInstance().refresh();
						Globals.getInstance().getDialogHelper().hideBusyIndicator(EditViewActivity.this);

					}

					public void handleError(Void input) {
						Log.e("EditViewActivity", "error");
						StatusManager.getInstance().setAutoApply(true);
						Globals.getInstance().getDialogHelper().hideBusyIndicator(EditViewActivity.this);
					}

					public void handleCancel(Void input) {
						Log.e("EditViewActivity", "cancel");
						StatusManager.getInstance().setAutoApply(true);
						Globals.getInstance().getDialogHelper().hideBusyIndicator(EditViewActivity.this);
					}

				});
				task.executeOnExecutor(imageState.getExecutor());
			}
		}
	};

	/**
	 * An argument of -1 leaves that button alone. For save, any value but VISIBLE becomes GONE,
	 * and VISIBLE still hides the button when the focused image cannot be saved, although
	 * saveVisibility keeps VISIBLE. The face switcher shows only with more than one detected face:
	 * VISIBLE with 1 face gives GONE, and with 2 faces gives VISIBLE.
	 */
	public void updateButtonVisibility(int compare, int faceSwitcher, int undo, int redo, int saveBestFace)
	{
		if (compareButton != null && compare != -1) {
			compareButton.setVisibility(compare);
			compareVisibility = compare;
		}
		if (saveBestFaceButton != null && saveBestFace != -1) {
			saveVisibility = saveBestFace == View.VISIBLE ? View.VISIBLE : View.GONE;
			saveBestFaceButton.setVisibility(saveVisibility);
			if (saveBestFace == View.VISIBLE) {
				long focusedImageId = StatusManager.getInstance().getFocusedImageId();
				if (StatusManager.getInstance().getImageStateSource(focusedImageId).canSave())
					saveBestFaceButton.setEnabled(true);
				else
					saveBestFaceButton.setVisibility(View.GONE);
			}
		}
		if (switchFaceButton != null && faceSwitcher != -1) {
			boolean hasMultipleFace = false;
			if (faceSwitcher == View.VISIBLE) {
				StatusManager statusMgr = StatusManager.getInstance();
				ImageState imageState = statusMgr.getImageStateInfo(statusMgr.getFocusedImageId());
				if (imageState != null && imageState.faces != null && imageState.faces.size() > 1)
					hasMultipleFace = true;
			}
			switchFaceButton.setVisibility(hasMultipleFace ? View.VISIBLE : View.GONE);
		}
		if (undoButton != null && undo != -1) {
			undoButton.setVisibility(undo);
			undoVisibility = undo;
		}
		if (redoButton != null && redo != -1) {
			redoButton.setVisibility(redo);
			redoVisibility = redo;
		}
	}

	/**
	 * With changeSaveVisibility set, the save button is shown and enabled exactly when the focused
	 * image can be saved. The developer debug panel is refreshed each call.
	 */
	public void updateUndoRedoEnabled(Boolean animate, Boolean undoEnabled, Boolean redoEnabled, boolean changeSaveVisibility)
	{
		if (undoButton != null) {
			undoButton.setEnabled(undoEnabled);
		}
		if (redoButton != null) {
			redoButton.setEnabled(redoEnabled);
		}
		if (saveBestFaceButton != null && changeSaveVisibility) {
			long focusedImageId = StatusManager.getInstance().getFocusedImageId();
			boolean isSavable = StatusManager.getInstance().getImageStateSource(focusedImageId).canSave();
			saveBestFaceButton.setEnabled(isSavable);
			if (isSavable)
				saveBestFaceButton.setVisibility(View.VISIBLE);
			else
				saveBestFaceButton.setVisibility(View.GONE);
		}
		updateDebugPanel();
	}

	public void updateUndoRedoState(Boolean animate, Boolean undoEnabled, Boolean redoEnabled)
	{
		BottomToolBar b = (BottomToolBar) getFragmentManager().findFragmentById(R.id.bottomToolBar);
		// The save button's visibility is recomputed only when there is no bottom tool bar or its
		// mode is not PHOTO_EDIT.
		updateUndoRedoEnabled(animate, undoEnabled, redoEnabled, b == null || b.getBottomMode() != BottomToolBar.BottomMode.PHOTO_EDIT);
	}

	/**
	 * Does nothing if any of the four buttons is missing. The compare button gets its listener
	 * back whenever touchable is true, but loses its listener and clickable state only when not
	 * comparing. The other three buttons become clickable only if touchable is true and compare
	 * mode is off; in every other case they are disabled.
	 */
	public void setTouchEnabled(Boolean touchable)
	{
		if (compareButton == null || switchFaceButton == null || undoButton == null || redoButton == null)
			return;

		if (touchable) {
			compareButton.setOnTouchListener(compareTouchListener);
		} else if (!isComparing) {
			compareButton.setOnTouchListener(null);
		}
		if (!isComparing) {
			compareButton.setClickable(touchable);
		}

		if (touchable && !isComparing) {
			switchFaceButton.setClickable(true);
			undoButton.setClickable(true);
			redoButton.setClickable(true);
		} else {
			disableView(switchFaceButton);
			disableView(undoButton);
			disableView(redoButton);

		}
	}

	/**
	 * Clears a pressed state first, so a button held at that moment is not left drawn as pressed.
	 */
	private void disableView(View view)
	{
		if (view.isPressed()) {
			view.setPressed(false);
		}
		view.setClickable(false);
	}

	/**
	 * Acts only for panels other than NONE, EFFECT, FRAME, CROP, ROTATE and SCENE; under those
	 * panels the buttons keep their current visibility. Showing restores the cached values. Hiding
	 * uses INVISIBLE for undo, redo and compare, and GONE for face switch and save.
	 */
	private void setPanelControlsVisible(Boolean visible)
	{
		if (compareButton == null || switchFaceButton == null || undoButton == null || redoButton == null)
			return;
		StatusManager.Panel panel = StatusManager.getInstance().getPanel();
		if (panel != StatusManager.Panel.PANEL_NONE && panel != StatusManager.Panel.PANEL_EFFECT && panel != StatusManager.Panel.PANEL_FRAME && panel != StatusManager.Panel.PANEL_CROP
				&& panel != StatusManager.Panel.PANEL_ROTATE && panel != StatusManager.Panel.PANEL_SCENE) {
			if (visible) {
				undoButton.setVisibility(undoVisibility);
				redoButton.setVisibility(redoVisibility);
				compareButton.setVisibility(compareVisibility);
				switchFaceButton.setVisibility(switchVisibility);
				saveBestFaceButton.setVisibility(saveVisibility);

			} else {
				undoButton.setVisibility(View.INVISIBLE);
				redoButton.setVisibility(View.INVISIBLE);
				compareButton.setVisibility(View.INVISIBLE);
				switchFaceButton.setVisibility(View.GONE);
				saveBestFaceButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Busy disables touches and hides panel controls; becoming idle reverses both.
	 */
	@Override
	public void onBusyChanged(boolean isBusy)
	{
		setTouchEnabled(!isBusy);
		setPanelControlsVisible(!isBusy);
	}

	@Override
	public void onPanelChanged(final StatusManager.Panel panel)
	{
		// exit compare mode if the user switches panels
		if (isComparing) {
			exitCompareMode();
		}
	}

	@Override
	public void onImageIdChanged(Long newId)
	{
	}

	/**
	 * Removes itself as refresh listener first, so a later refresh does not stack another dialog.
	 * It then clears open dialogs and shows the refresh message, whose positive button goes home.
	 */
	@Override
	public void onRefresh()
	{
		StatusManager.getInstance().removeRefreshListener(this);
		Globals.getInstance().getDialogHelper().dismissAll(this);
		Globals.getInstance().getDialogHelper().showRefreshMessage(this);
		// Go to home
		Globals.getInstance().getDialogHelper().setPositiveListener(new MessageDialogFragment.MessageDialogListener() {
			@Override
			public void onPositiveClick()
			{
				goToHome();
			}

			@Override
			public void onNegativeClick()
			{
			}
		});
	}

	/**
	 * Passes the flag to the top tool bar's setDisablePanelVisible.
	 */
	public void setTopToolBarEnabled(boolean showBackBtn)
	{
		FragmentManager fragmentManager = this.getFragmentManager();
		if(fragmentManager != null) {
			final TopToolBar topToolBar = (TopToolBar) fragmentManager.findFragmentById(R.id.topToolBar);
			topToolBar.setDisablePanelVisible(showBackBtn);
		}
	}
	
	/**
	 * Acts only on a launcher back target: it starts the home class, releases the focused image
	 * and drops its state, then returns true. Any other target, or no target, returns false with
	 * nothing done; the activity is not finished here.
	 */
	@Override
	public boolean goBackToTarget()
	{
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.getSerializable("BaseActivity_BACK_TARGET") != null) {
			ViewName target = (ViewName) bundle.getSerializable("BaseActivity_BACK_TARGET");
			if(ViewName.launcher == target) {
				Intent intent = new Intent(getApplicationContext(), Globals.getFunCamClass());
				startActivity(intent);
			}
			else {
				return false;
			}
			long focusedImageId = StatusManager.getInstance().getFocusedImageId();
			ViewEngine.getInstance().release(focusedImageId, false);
			StatusManager.getInstance().removeImageState(focusedImageId);		
		}
		else {
			return false;
		}
		return true;
		
	}

	/**
	 * Serializable extra stored under EXTRA_KEY_DOWNLOADED_TEMPLATE; onCreate reads its
	 * categoryType. The fixed serialVersionUID keeps the serialized form compatible.
	 */
	public static class EditDownloadedExtra implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public long tid;
		public CategoryType categoryType;

		public EditDownloadedExtra(long tid, CategoryType categoryType)
		{
			this.tid = tid;
			this.categoryType = categoryType;
		}

		@Override
		public String toString()
		{
			// Example output: "tid: 5, category: CUTOUT".
			StringBuilder sb = new StringBuilder();
			sb.append("tid: ").append(tid);
			sb.append(", category: ").append(categoryType);
			return sb.toString();
		}
	}
	
	/**
	 * Acts only when the current page is a FrameViewFragment and both the inline panel and the
	 * full panel exist. It hides the inline panel and opens the full panel on the selected frame;
	 * the id and category stay null when no frame is selected. The animation's end runnable does
	 * nothing.
	 */
	public void showFramePanelState()
	{
		if (currentFragment != null && currentFragment instanceof FrameViewFragment) {
			FramePanel panel = ((FrameViewFragment) currentFragment).framePanel;
			if(panel == null || framePanel == null)
				return;
			setTopToolBarEnabled(true);
			panel.setPanelVisibility(View.INVISIBLE);
			FrameCtrl.FrameData data = panel.getSelectedFrame();
			Long uid = null;
			Long theme = null;
			if (data != null) {
				uid = data.getFrameId();
				theme = data.frameKey.categoryId;
			}

			if(framePanel != null) {
				framePanel.showFrame(uid, theme);
				framePanel.animatePanel(View.VISIBLE, new Runnable()
				{
					@Override
					public void run()
					{
					}
				});
			}
		}
	}
	 
	/**
	 * Reverses showFramePanelState. The inline panel is hidden and its adapter refreshed, then
	 * shown again on its view's next post with the viewer at full opacity. The full panel animates
	 * out, and afterwards the inline panel scrolls to the frame's index. If the inline panel has
	 * no view yet, nothing is posted and it stays invisible.
	 */
	public void selectFrameById(final Long uid)
	{
		if(currentFragment instanceof FrameViewFragment) {
			final FramePanel panel = ((FrameViewFragment) currentFragment).framePanel;
			if(panel != null){
				setTopToolBarEnabled(false);
				setViewersHidden(false);
				panel.setPanelVisibility(View.INVISIBLE);
				panel.refreshAdapter();
				if(panel.getView() != null)
					panel.getView().post(new Runnable(){
						@Override
						public void run()
						{
							setViewerAlpha(1f);
							panel.setPanelVisibility(View.VISIBLE);
						}
					});
				if(framePanel != null) {
					framePanel.animatePanel(View.INVISIBLE, new Runnable()
					{
						@Override
						public void run()
						{
							if (uid != null) {
								int pos = panel.findFrameIndex(uid);
								// An index of -1 means the frame is not in the panel, so no scroll
								// happens.
								if(pos != -1){
									panel.scrollToFrame(pos);
								}	
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Scrolls the inline frame panel straight to the frame, with no animation or visibility
	 * change; a null id or an index of -1 does nothing.
	 */
	public void focusFrameById(Long uid)
	{
		if (currentFragment instanceof FrameViewFragment) {
			FramePanel panel = ((FrameViewFragment) currentFragment).framePanel;
			if(panel != null && uid != null){
				int pos = panel.findFrameIndex(uid);
				if(pos != -1){
					panel.scrollToFrame(pos);
				}
			}
		}
	}

	public void setViewerAlpha(float alpha)
	{
		View view = findViewById(R.id.viewerLayout);
		view.setAlpha(alpha);
	}

	/**
	 * Only swaps the references. The new views get no listeners until setUndoRedoListeners runs.
	 */
	public void setUndoRedoViews(View undoView, View redoView)
	{
		undoButton = undoView;
		redoButton = redoView;
	}

	/**
	 * Leaves both fields unchanged when the top tool bar or its view is missing.
	 */
	public void findUndoRedoButtons()
	{
		FragmentManager fragmentManager = this.getFragmentManager();
		if( fragmentManager != null ) {
			final TopToolBar topToolBar = (TopToolBar) fragmentManager.findFragmentById(R.id.topToolBar);
			if (topToolBar != null && topToolBar.getView() != null) {
				undoButton = topToolBar.getView().findViewById(R.id.EditViewUndoBtn);
				redoButton = topToolBar.getView().findViewById(R.id.EditViewRedoBtn);
			}
		}
	}

	@Override
	public void onImageStateChanged(ImageStateChangedEvent event)
	{
		long focusedImageId = StatusManager.getInstance().getFocusedImageId();
		// Acts only while openSceneOnStart is set and the event is for the focused image. It
		// unlocks the busy indicator that onCreate locked, removes the picker extra, clicks the
		// scene button once and clears the flag; all other events are ignored.
		if (event != null && focusedImageId == (event.getImageId()) && (openSceneOnStart)) {
			Globals.getInstance().getDialogHelper().setBusyLocked(false);
			Globals.getInstance().getDialogHelper().hideBusyIndicator(this);
			getIntent().removeExtra("LibraryPickerActivity_STATE");

			final BottomToolBar toolbar = (BottomToolBar) this.getFragmentManager().findFragmentById(R.id.bottomToolBar);
			if (toolbar != null) {
				toolbar.sceneBtn.performClick();
			}
			openSceneOnStart = false;
		}
	}

	// Debug panel for development use only
	private void updateDebugPanel()
	{
		// Runs only in developer mode. Reserved image ids take their size from the engine buffer
		// at scale 1.0; other ids take it from the database record.
		if (!DeveloperMode.isEnabled())
			return;
		TextView debugPanel = (TextView) findViewById(R.id.EditViewDebugPanel);
		StringBuilder info = new StringBuilder();

		// original image resolution
		long oWidth = 0, oHeight = 0;
		long focusedImageId = StatusManager.getInstance().getFocusedImageId();
		if (ViewEngine.ReservedIds.isReserved(focusedImageId)) {
			ImageBuffer iBuffer = ViewEngine.getInstance().getImageBuffer(focusedImageId, 1.0, null);
			if (iBuffer != null) {
				oWidth = iBuffer.getWidth();
				oHeight = iBuffer.getHeight();
			}
		} else {
			PhotoRecord photoRecord = DatabaseProvider.getImageDao().getImageRecord(focusedImageId);
			if (photoRecord != null) {
				oWidth = photoRecord.getWidth();
				oHeight = photoRecord.getHeight();
			}
		}
		info.append("ORes: ").append(oWidth).append("x").append(oHeight).append("");
		info.append("\nRatio: ").append(Globals.getAspectRatioText((int) oWidth, (int) oHeight, false));

		// session resolution
		long sWidth = 0, sHeight = 0;
		ViewEngine.EngineSession session = ViewEngine.getInstance().getSession(focusedImageId);
		if (session != null) {
			sWidth = session.buffer.width;
			sHeight = session.buffer.height;
		}
		if (sWidth != 0 && sHeight != 0) {
			info.append("\nSRes: ").append(sWidth).append("x").append(sHeight).append("");
			// Example: a 4000x3000 session gives 12,000,000 / 1024 = 11,718 after integer
			// division, shown as "11,718 KB".
			long sizeInKiloByte = sWidth * sHeight / 1024;
			info.append("\nSMem: ").append(String.format("%,d", sizeInKiloByte)).append(" KB ");
		}

		info.append("\n");

		// memory
		Runtime rt = Runtime.getRuntime();
		long free = rt.freeMemory();
		long total = rt.totalMemory();
		info.append("\nFree: ").append(String.format("%,d", free / 1024)).append(" KB");
		info.append("\nTotal: ").append(String.format("%,d", total / 1024)).append(" KB");

		debugPanel.setText(info.toString());
		debugPanel.setVisibility(View.VISIBLE);
	}

	/**
	 * The first back press starts tracking and is consumed, so onKeyUp sees it as tracked.
	 * Auto-repeat presses go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			event.startTracking();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean handled = false;

		// Back is handled here only with an empty fragment back stack and a tracked, uncancelled
		// press. Even then it waits for no dialog to be showing and autoApply to be on, which
		// rules out a running undo or redo. A press blocked by those checks returns false and does
		// not reach the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && getFragmentManager().getBackStackEntryCount() == 0
				&& event.isTracking() && !event.isCanceled()) {
			if (!Globals.getInstance().getDialogHelper().isShowing() && StatusManager.getInstance().isAutoApply()) {
				handled = handleBackPress();
			}
		} else {
			handled = super.onKeyUp(keyCode, event);
		}
		return handled;
	}

	/**
	 * Showing with animation fades alpha to 1 over 300 ms, makes the tip visible at the start, and
	 * posts an automatic hide after 3000 ms. Hiding first cancels that pending hide, then fades
	 * for 300 ms and sets GONE at the end. The branches without animation change visibility only,
	 * leaving alpha where the last fade left it.
	 */
	public void showHideTip(final boolean enable, boolean animate)
	{
		if (pimpleRemovalTip == null) {
			return;
		}

		if (enable) {
			if (animate) {
				pimpleRemovalTip.animate().alpha(1f).setDuration(300).setListener(new Animator.AnimatorListener()
				{
					@Override
					public void onAnimationStart(Animator animation)
					{
						pimpleRemovalTip.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationEnd(Animator animation)
					{
					}

					@Override
					public void onAnimationCancel(Animator animation)
					{
					}

					@Override
					public void onAnimationRepeat(Animator animation)
					{
					}
				});
				pimpleRemovalTip.postDelayed(hideTipRunnable, 3000);
			} else {
				pimpleRemovalTip.setVisibility(View.VISIBLE);
			}
		} else {
			pimpleRemovalTip.removeCallbacks(hideTipRunnable);
			if (animate) {
				pimpleRemovalTip.animate().alpha(0f).setDuration(300).setListener(new Animator.AnimatorListener()
				{
					@Override
					public void onAnimationStart(Animator animation)
					{
					}

					@Override
					public void onAnimationEnd(Animator animation)
					{
						pimpleRemovalTip.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationCancel(Animator animation)
					{
					}

					@Override
					public void onAnimationRepeat(Animator animation)
					{
					}
				});
			} else {
				pimpleRemovalTip.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Posted by showHideTip to fade the tip out 3000 ms after it appears.
	 */
	private Runnable hideTipRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			showHideTip(false, true);
		}
	};
	
	/**
	 * Full-screen frame panel found in onCreate; it may be null, which the frame methods check.
	 */
	protected FramePanelFull framePanel = null;


	/**
	 * Page ids for setCurrentPage; brushView and magicBrushView have no fragment in
	 * createPageFragment.
	 */
	public enum PageID
	{
		singleView,
		animalView,
		cropRotateView,
		flipRotateView,
		autoToneView,
		frameView,
		textBubbleView,
		lensFlareView,
		lightLeakView,
		grungeView,
		scratchView,
		toneView,
		wbView,
		stView,
		hdrView,
		vignetteView,
		blurView,
		cutoutView,
		brushView,
		magicBrushView,
		presetView,
		springView
	}

	/**
	 * Null until the first page is set; setCurrentPage and slideToSingleView update it.
	 */
	protected PageID currentPage = null;
	/**
	 * The page fragment currently in view; the mode-specific methods cast it according to its
	 * class.
	 */
	protected Fragment currentFragment = null;
}
