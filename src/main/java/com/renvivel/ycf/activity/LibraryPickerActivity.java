/*
 * Lets the user pick one or several gallery images, then hands the choice to a destination screen
 * or returns it as the activity result. onCreate finds the library grid and picked-tray fragments
 * and sets up the thumbnail worker. refreshViewState then runs initState, which resolves the
 * selection State from the launch intent, the saved bundle or the previous in-memory value.
 * handleSendIntent can rebuild that State for a shared image. The fragments call the selection
 * checks, onImagesPicked and startEditForImage, which record picks in StatusManager and go through
 * launchActivity. launchActivity always finishes this activity.
 */
package com.renvivel.ycf.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.torletro.beautycircle.CacheMaintenance;
import com.google.common.base.Joiner;
import com.renvivel.ycf.utility.RuntimePermissions;
import com.renvivel.ycf.BaseActivity;
import com.renvivel.ycf.DatabaseProvider;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.NewBaseActivity;
import com.renvivel.ycf.R;
import com.renvivel.ycf.clflurry.YCF_LiveCamEvent;
import com.renvivel.ycf.clflurry.YCF_Select_PhotoEvent;
import com.renvivel.ycf.database.ImageInfo;
import com.renvivel.ycf.funcam.FlingGestureListener;
import com.renvivel.ycf.funcam.FunCamParams;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.pages.librarypicker.LibraryViewFragment;
import com.renvivel.ycf.pages.librarypicker.PickedFragment;
import com.renvivel.ycf.pages.librarypicker.PickerThumbnailWorker;
import com.renvivel.ycf.pages.librarypicker.TopBarFragment;
import com.renvivel.ycf.utility.BitmapUtils2;
import com.renvivel.ycf.utility.ViewName;
import com.renvivel.ycf.widgetpool.dialogs.MessageDialogFragment;
import com.pf.common.utility.ClickThrottle;
import com.pf.common.utility.Log;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import w.SwipeRelativeLayout;

/**
 * 圖庫選圖功能的主要頁面
 */
public class LibraryPickerActivity extends BaseActivity implements StatusManager.RefreshListener, ClickThrottle.ThrottleOwner {
    /**
     * Log tag used by the activity and also by State's static serialization hooks.
     */
    private static final String TAG = "LibraryPickerActivity";

    /** 設定目前圖片清單時傳給 StatusManager 的識別碼 */
    public static final UUID requestId = UUID.randomUUID();

    /** 以此值當作 key, 存取 LibraryPickerActivity.State */
    private static final String BUNDLE_KEY_STATE = "LibraryPickerActivity_STATE";

    /** 最近一次更新進來的 mState */
    private State mState;

    /** 以此值當作 key, 存取 LibraryPickerActivity.Intent */
    private static final String BUNDLE_KEY_INTENT = "LibraryPickerActivity_INTENT";

    /** 最近一次更新進來的 mIntent */
    private Intent mIntent;

    /**
     * Activity 的執行狀態
     */
    public static class State implements Serializable {
        /**
         * Fixed version id so a State written into a saved bundle or an intent extra reads back
         * with the same class.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Drives the apply button's visibility in refreshViewState.
         */
        private final boolean mMultiSelect;
        /**
         * Both bounds are -1 in single mode and in the fallback state, so isMinSelectionMet passes
         * for any count, because a length of 0 or more is at least -1.
         */
        private final int mMin;
        private final int mMax;
        /**
         * A null destination makes getDestinationClass choose the FunCam class and makes
         * launchActivity return a result instead of starting a screen.
         */
        private final ViewName mDestView;

        // Logs serialization failures instead of throwing
        private void readObject(ObjectInputStream stream) {
            try {
                // Restores the final fields from the stream; a failure only logs, leaving the
                // fields at their defaults.
                stream.defaultReadObject();
            } catch (Exception e) {
                Log.error(TAG, Joiner.on("").useForNull("null").join(Arrays.asList("[readObject] Exception: ", e.toString())));
            }
        }

        private void writeObject(ObjectOutputStream stream) {
            try {
                stream.defaultWriteObject();
            } catch (Exception e) {
                Log.error(TAG, Joiner.on("").useForNull("null").join(Arrays.asList("[writeObject] Exception: ", e.toString())));
            }
        }

        /**
         * Fallback used when no State can be found: multi-select, no destination and -1 bounds;
         * both callers follow it with finishOrLaunchLauncher.
         */
        private State() {
            mMultiSelect = true;
            mDestView = null;
            mMin = -1;
            mMax = -1;
        }

        /**
         * 單張模式<br/>
         *
         * @param destView 指定[完工]關卡
         */
        public State(final ViewName destView) {
            // Single-pick mode keeps both bounds at -1.
            mMultiSelect = false;
            mDestView = destView;

            mMin = -1;
            mMax = -1;
        }

        /**
         * 多張模式<br/>
         *
         * @param min      設定"最小"圖片選取量
         * @param max      設定"最大"圖片選取量
         * @param destView 指定[完工]關卡
         */
        public State(final int min, final int max, final ViewName destView) {
            // Bounds are stored unchecked; initShareToCollage, for example, builds State(1, 6,
            // collageView).
            mMultiSelect = true;
            mMin = min;
            mMax = max;
            mDestView = destView;
        }

        public int getMin() {
            return mMin;
        }

        public int getMax() {
            return mMax;
        }

        public ViewName getDestView() {
            return mDestView;
        }

        public boolean isMultiSelect() {
            return mMultiSelect;
        }
    }

    private LibraryViewFragment libraryViewFragment;
    private PickedFragment pickedFragment;

    @Override
    public ClickThrottle getThrottle() {
        // Delegates to the shared Support helper, so the swipe handler and other throttle users
        // see the same ClickThrottle.
        return support.getThrottle();
    }

    /**
     * Returns null both for a missing bundle and for a bundle without a State; only the second
     * case is logged as an error.
     */
    private static State loadStateFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return null;

        } else {
            final State savedStatus = (State) savedInstanceState.getSerializable(BUNDLE_KEY_STATE);
            if (savedStatus == null) {
                Log.error(TAG, "(State) savedInstanceState.getSerializable(BUNDLE_KEY_STATE) ");
                return null;

            } else {
                Log.info(TAG, Joiner.on("").useForNull("null").join(Arrays.asList("savedInstanceState mState: ", savedStatus)));
                return savedStatus;
            }
        }
    }

    /**
     * Same pattern as loadStateFromBundle, for the intent saved under BUNDLE_KEY_INTENT.
     */
    private static Intent loadIntentFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return null;

        } else {
            final Intent savedIntent = savedInstanceState.getParcelable(BUNDLE_KEY_INTENT);
            if (savedIntent == null) {
                Log.error(TAG, "(Intent) savedInstanceState.getParcelable(BUNDLE_KEY_INTENT) ");
                return null;

            } else {
                Log.info(TAG, Joiner.on("").useForNull("null").join(Arrays.asList("savedInstanceState Intent: ", savedIntent)));
                return savedIntent;
            }
        }
    }

    /**
     * Reads the State from the launch extras under the same key the saved bundle uses;
     * initShareToCollage also writes it there on the current intent.
     */
    private static State loadStateFromIntent(Intent launchIntent) {
        if (launchIntent == null) {
            Log.error(TAG, "intent == null");
            return null;

        } else {
            final Bundle extras = launchIntent.getExtras();

            if (extras == null) {
                Log.error(TAG, "extras == null");
                return null;

            } else {
                final State intentStatus = (State) extras.getSerializable(BUNDLE_KEY_STATE);
                if (intentStatus == null) {
                    Log.error(TAG, "extras does NOT have a State");
                    return null;

                } else {
                    Log.info(TAG, Joiner.on("").useForNull("null").join(Arrays.asList("intent mState: ", intentStatus)));
                    return intentStatus;
                }
            }
        }
    }

    /**
     * Maps a destination view to an activity class. Null and every view not listed fall back to
     * the FunCam class; for example, navigateTo(ViewName.launcher) logs "not expected" and opens
     * the FunCam class. Four views share EditViewActivity with editView.
     */
    private static Class<?> getDestinationClass(final ViewName view) {
        final Class<?> destActivity;
        if (view == null) {
            destActivity = Globals.getFunCamClass();

        } else if (view == ViewName.sceneView
                || view == ViewName.faceShaperView
                || view == ViewName.skinSmootherView
                || view == ViewName.enlargeEyeView) {
            destActivity = EditViewActivity.class;

        } else if (view == ViewName.collageView) {
            destActivity = CollageViewActivity.class;

        } else if (view == ViewName.editView) {
            destActivity = EditViewActivity.class;

        } else if (view == ViewName.cutoutCropView) {
            destActivity = CutoutCropActivity.class;

        } else if (view == ViewName.extraDownloadPageCutout) {
            destActivity = ExtraDownloadActivity.class;

        } else {
            Log.error(TAG, Joiner.on("").useForNull("null").join(Arrays.asList("destView is not expected: ", view)));
            destActivity = Globals.getFunCamClass();
        }
        return destActivity;
    }

    /**
     * 相片選取的執行狀態
     */
    public State getState() {
        return mState;
    }

    /**
     * Lookup order: launch intent, then saved bundle, then the previous in-memory State, then the
     * fallback. The previous values are captured first because mState is overwritten on the next
     * line.
     */
    private void initState(Bundle savedInstanceState) {
        final State lastState = mState;
        final Intent lastIntent = mIntent;

        // A State in the intent wins, so a new launch or an intent edited by initShareToCollage
        // overrides anything saved.
        mState = loadStateFromIntent(getIntent());
        if (mState != null) {
            mIntent = getIntent();
            // get correct indicator for picker
            Resources res = getResources();
            String textToDisplay;
            // Picks the indicator string, e.g. min 1 max 1 gives the "one" string with 1, min 1
            // max 6 gives the range string with 1 and 6, and min 3 max 3 gives the specific string
            // with 3. pickedFragment must already be set, which onCreate does before
            // refreshViewState.
            if (mState.getMin() == 1) {
                if (mState.getMin() == mState.getMax()) {
                    textToDisplay = String.format(res.getString(R.string.picker_selection_specific_indicator_one), mState.getMin());
                } else {
                    textToDisplay = String.format(res.getString(R.string.picker_selection_indicator), mState.getMin(), mState.getMax());
                }
            } else {
                if (mState.getMin() == mState.getMax()) {
                    textToDisplay = String.format(res.getString(R.string.picker_selection_specific_indicator), mState.getMin());
                } else {
                    textToDisplay = String.format(res.getString(R.string.picker_selection_indicator), mState.getMin(), mState.getMax());
                }
            }
            pickedFragment.setIndicatorText(textToDisplay);
        } else {

            // Reached only when the current intent carries no State; the bundle is the one written
            // by onSaveInstanceState.
            mState = loadStateFromBundle(savedInstanceState);

            if (mState != null) {
                mIntent = loadIntentFromBundle(savedInstanceState);
                // get correct indicator for picker
                Resources res = getResources();
                String textToDisplay;
                if (mState.getMin() == 1) {
                    if (mState.getMin() == mState.getMax()) {
                        textToDisplay = String.format(res.getString(R.string.picker_selection_specific_indicator_one), mState.getMin());
                    } else {
                        textToDisplay = String.format(res.getString(R.string.picker_selection_indicator), mState.getMin(), mState.getMax());
                    }
                } else {
                    if (mState.getMin() == mState.getMax()) {
                        textToDisplay = String.format(res.getString(R.string.picker_selection_specific_indicator), mState.getMin());
                    } else {
                        textToDisplay = String.format(res.getString(R.string.picker_selection_indicator), mState.getMin(), mState.getMax());
                    }
                }
                pickedFragment.setIndicatorText(textToDisplay);
            } else if (lastState != null) {
                mState = lastState;
                mIntent = getIntent();
                if (!isSendIntentWithStream()) {
                    mIntent = lastIntent;
                    // Update intent with last status
                    setIntent(mIntent);
                }
            } else {
                // refreshViewState reads mState.isMultiSelect right after this, so a placeholder
                // State is stored before the activity leaves.
                Log.error(TAG, "mState is not initialized.");
                mState = new State();
                mIntent = getIntent();
                finishOrLaunchLauncher();
            }
        }
    }

    /**
     * Does nothing for a share with a stream, because handleSendIntent builds a State for it.
     * Otherwise a task root goes to the launcher mapping through navigateTo, and any other
     * activity simply finishes back to its caller.
     */
    private void finishOrLaunchLauncher() {
        if (!isSendIntentWithStream()) {
            if (isTaskRoot()) {
                navigateTo(ViewName.launcher);
            } else {
                finish();
            }
        }
    }

    /**
     * True only when mIntent is ACTION_SEND and its extras hold EXTRA_STREAM; handleSendIntent
     * applies the same test to getIntent().
     */
    private boolean isSendIntentWithStream() {
        if (mIntent != null) {
            final Bundle bundle = mIntent.getExtras();
            return (Intent.ACTION_SEND.equals(mIntent.getAction()) && bundle != null && bundle.containsKey(Intent.EXTRA_STREAM));
        } else {
            return false;
        }
    }

    @Override
    public Runnable getPendingRunnable() {
        return null;
    }

    /**
     * The last selection warning; it is kept so a new warning cancels the old one rather than
     * queueing behind it.
     */
    private Toast toast;
    /**
     * Created in each onResume and reported in onPause.
     */
    private YCF_Select_PhotoEvent.SelectPhotoStayTimer selectPhotoEvent;
    /**
     * Shared thumbnail loader; its cache is flushed and closed in onDestroy.
     */
    private PickerThumbnailWorker mThumbnailWorker;
    private final NewBaseActivity.Support support = new NewBaseActivity.Support(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_library_picker);

        // Also repeated in onStart, so the status is set again whenever the activity becomes
        // visible.
        StatusManager.getInstance().setData(ViewName.libraryView);

        // Both fragments come from the layout and must be found before refreshViewState, since
        // initState calls pickedFragment.setIndicatorText.
        libraryViewFragment = (LibraryViewFragment) getFragmentManager().findFragmentById(R.id.fragment_library_view);
        pickedFragment = (PickedFragment) getFragmentManager().findFragmentById(R.id.fragment_picker_picked);

        mThumbnailWorker = PickerThumbnailWorker.getInstance(this);
        mThumbnailWorker.setImageFadeIn(false);
        mThumbnailWorker.setLoadingImage(R.drawable.photo_default);

        // Order matters: the State is resolved first, then the refresh listener is added, then a
        // share may replace the State, and last the toast reads mState.
        refreshViewState(savedInstanceState);
        StatusManager.getInstance().addRefreshListener(this);
        handleSendIntent();
        showSelectionIndicatorToast();

        // swipe to navigate
        SwipeRelativeLayout mSwipeRelativeLayout = (SwipeRelativeLayout)findViewById(R.id.swipeLayout);
        mSwipeRelativeLayout.setSwipeListener(new SwipeRelativeLayout.SwipeListener() {
            @Override
            public boolean onSwipe(FlingGestureListener.Direction direction) {
                boolean handled = false;
                // A left fling acts like the back button through the top bar, but only while the
                // click throttle is idle.
                if (direction == FlingGestureListener.Direction.LEFT
                        && !getThrottle().isThrottling()) {
                    getThrottle().reset();
                    TopBarFragment fragment = (TopBarFragment) getFragmentManager().findFragmentById(R.id.fragment_top_bar);
                    fragment.goBack();
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Runs again from onNewIntent and initShareToCollage whenever the intent or State changes.
     */
    private void refreshViewState(Bundle savedInstanceState) {
        this.initState(savedInstanceState);

        // refresh layout3 status bar
        if (pickedFragment != null) {
            pickedFragment.refresh();
        }

        // hide/show apply region
        TopBarFragment topBarFragment = (TopBarFragment) getFragmentManager().findFragmentById(R.id.fragment_top_bar);
        View topbarFragmentView = topBarFragment.getView();

        // The top bar's view can be null before that fragment has built it; in that case the apply
        // button is left as it is.
        if (topbarFragmentView != null) {
            View apply = topbarFragmentView.findViewById(R.id.topToolBarApplyBtnContainer);

            if (!mState.isMultiSelect()) {
                apply.setVisibility(View.INVISIBLE);
            } else {
                apply.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Set first so initState, handleSendIntent and showSelectionIndicatorToast all read the
        // new intent.
        this.setIntent(intent);
        resetStateIfRequested(intent);
        // A null bundle makes initState use only the new intent or the previous in-memory State.
        refreshViewState(null);
        handleSendIntent();
        showSelectionIndicatorToast();
    }

    /**
     * When the extra flag LibraryPickerActivity_RESET_STATE is true, mState becomes null, so
     * initState's in-memory fallback is skipped and it falls through to the placeholder path.
     */
    private void resetStateIfRequested(Intent intent) {
        Bundle bundle = intent != null ? intent.getExtras() : null;
        if (bundle != null) {
            boolean resetState = bundle.getBoolean("LibraryPickerActivity_RESET_STATE", false);
            if (resetState) {
                mState = null;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        StatusManager.getInstance().setData(ViewName.libraryView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without storage write permission, the code hands off to the permission screen with this
        // class and the current intent, then finishes; the tracking below still runs for this
        // resume.
        ArrayList<String> requestPermissionList = new ArrayList<>();
        requestPermissionList.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!RuntimePermissions.hasPermissions(this, requestPermissionList)) {
            Globals.startPermissionActivity(this,
                    getString(R.string.permission_storage_fail),
                    requestPermissionList,
                    null,
                    this.getClass(),
                    Globals.getFunCamClass(),
                    getIntent());
            finish();
        } else if (libraryViewFragment != null) {
            libraryViewFragment.refresh();
        }

        // The current view is cleared while the picker is in front; onPause sets it back to
        // libraryView.
        Globals.getInstance().setCurrentView(null);

        // The "Source" extra indexes the Source enum. A missing extra gives 0, the first value,
        // and an index outside the enum throws ArrayIndexOutOfBoundsException.
        int source = getIntent().getIntExtra("Source", 0);
        YCF_Select_PhotoEvent.SelectPhotoOperationTracker selectPhotoTracker = new YCF_Select_PhotoEvent.SelectPhotoOperationTracker(YCF_Select_PhotoEvent.Source.values()[source]);
        selectPhotoTracker.sendOperation(YCF_Select_PhotoEvent.Operation.SHOW);

        // "SelectPhoto - stay time"
        selectPhotoEvent = new YCF_Select_PhotoEvent.SelectPhotoStayTimer(YCF_Select_PhotoEvent.Source.values()[source]);
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setCurrentView(ViewName.libraryView);
        selectPhotoEvent.sendStayTime();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are written so loadStateFromBundle, loadIntentFromBundle and
        // onRestoreInstanceState can read them after recreation.
        outState.putSerializable(BUNDLE_KEY_STATE, mState);
        outState.putParcelable(BUNDLE_KEY_INTENT, mIntent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onStart on recreation, so it replaces whatever initState chose in
        // onCreate. A missing State gets the placeholder and leaves, and a missing intent becomes
        // an empty Intent before leaving the same way.
        final State savedStatus = (State) savedInstanceState.getSerializable(BUNDLE_KEY_STATE);
        if (savedStatus == null) {
            Log.error(TAG, "savedStatus == null");
            mState = new State();
            finishOrLaunchLauncher();

        } else {
            mState = savedStatus;
        }
        final Intent savedIntent = savedInstanceState.getParcelable(BUNDLE_KEY_INTENT);
        if (savedIntent == null) {
            mIntent = new Intent();
            finishOrLaunchLauncher();

        } else {
            mIntent = savedIntent;
        }
    }

    /**
     * Copies every current extra, such as the State, caller and cutout flag, onto the new intent;
     * the cutout download page also gets type "cutout".
     */
    public void navigateTo(ViewName view) {
        final Class<?> destActivity = getDestinationClass(view);
        Intent intent = new Intent(this, destActivity);

        intent.putExtras(getIntent());
        if (destActivity.equals(ExtraDownloadActivity.class)) {
            intent.putExtra("type", "cutout");
        }
        launchActivity(view, intent);
    }

    /**
     * A null view means the caller expects a result, so the back target is removed and the intent
     * becomes the RESULT_OK data. Otherwise the destination is started. Either way this activity
     * finishes.
     */
    private void launchActivity(ViewName view, Intent intent) {
        if (view == null) {
            intent.removeExtra("BaseActivity_BACK_TARGET");
            setResult(RESULT_OK, intent);
            Globals.runPendingAndClearView();
        } else {
            boolean editCollageView = false;
            // A back target of editCollageView keeps that extra and skips clearing the pending
            // view.
            ViewName backTarget = (ViewName)intent.getSerializableExtra("BaseActivity_BACK_TARGET");
            if (backTarget != null && backTarget == ViewName.editCollageView){
                editCollageView = true;
            }

            // A partial cutout request also skips runPendingAndClearView.
            final boolean partialCutout = getIntent().getBooleanExtra("CUTOUT_REQUEST_BACKGROUND", false);
            if (!partialCutout && !editCollageView) {
                Globals.runPendingAndClearView();
            }

            if (!editCollageView){
                intent.removeExtra("BaseActivity_BACK_TARGET");
            }

            // FunCam destinations get FunCamParams built from the current intent merged into their
            // extras.
            if (isFunCamIntent(intent)) {
                intent.putExtras(new FunCamParams.Builder(getIntent()).toIntent());
            }

            startActivity(intent);
            // Checked again after startActivity because the source tag and slide animation must
            // come after the launch; overridePendingTransition only affects the transition just
            // started.
            if (isFunCamIntent(intent)) {
                YCF_LiveCamEvent.setSource(YCF_LiveCamEvent.Source.SELECT_PHOTO);
                // override slide animation
                overridePendingTransition(R.anim.slide_in_right_fast, R.anim.slide_out_left_fast);
            }
        }
        finish();
    }

    private static boolean isFunCamIntent(Intent intent) {
        // The component is always set here because every intent passed in is built with an
        // explicit class.
        return intent.getComponent().getClassName().equals(FunCamActivity.class.getName());
    }

    /**
     * Single-image path. applyCutoutBackground first either marks the image as current or builds
     * the square cutout buffer, then the State's destination is launched with the cutout flag
     * copied over.
     */
    public void startEditForImage(long imageid) {
        applyCutoutBackground(imageid, null);

        ViewName view = getState().getDestView();
        Class<?> destActivity = getDestinationClass(view);
        Intent intent = new Intent(this, destActivity);
        intent.putExtras(getIntent());
        if (getIntent().getBooleanExtra("CUTOUT_REQUEST_BACKGROUND", false)) {
            intent.putExtra("CUTOUT_REQUEST_BACKGROUND", true);
        }
        launchActivity(view, intent);
    }

    /**
     * The picked ids travel under the extra LibraryPickerActivity_IDS, which also ends up in the
     * result when the destination is null.
     */
    private void startWithIds(long[] ids) {
        ViewName view = getState().getDestView();
        Class<?> destActivity = getDestinationClass(view);
        Intent intent = new Intent(this, destActivity);
        intent.putExtras(getIntent());
        intent.putExtra("LibraryPickerActivity_IDS", ids);
        launchActivity(view, intent);
    }

    /**
     * StatusManager gets the id list before the launch; unboxing a null element in the loop below
     * would throw NullPointerException.
     */
    public void onImagesPicked(Long[] selected) {
        // set current imageID list
        List<Long> idList = new ArrayList<>(selected.length);
        Collections.addAll(idList, selected);
        StatusManager.getInstance().setImageIds(idList, requestId);

        long ids[] = new long[selected.length];

        for (int i = 0; i < selected.length; ++i) {
            ids[i] = selected[i];
        }

        startWithIds(ids);
    }

    // check current select number
    public boolean isMinSelectionMet() {
        // Compares the picked count with the minimum, e.g. min 3 with 2 picked gives false; a min
        // of -1 always passes.
        if (pickedFragment.getPickedIds().length >= mState.getMin()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean validateMinSelection() {
        Resources res = getResources();
        String textToDisplay;
        if (isMinSelectionMet()) {
            return true;
        } else {
            // min equal to max picks the exact-amount warning; otherwise the minimum warning is
            // used, e.g. State(1, 6) with nothing picked warns with 1.
            if (mState.getMin() == mState.getMax()) {
                textToDisplay = String.format(res.getString(R.string.picker_warning_specific_amount), mState.getMin());
            } else {
                textToDisplay = String.format(res.getString(R.string.picker_warning_min), mState.getMin());
            }

            // Cancels the previous warning so only the latest stays on screen.
            if (toast != null) {
                toast.cancel();
            }

            toast = Toast.makeText(this, textToDisplay, Toast.LENGTH_LONG);
            toast.show();
            return false;
        }
    }

    public boolean isWithinMaxSelection(int newSelection) {
        // newSelection is the number about to be added, e.g. max 6 with 5 picked and 2 new gives
        // 7, which is over 6, so the result is false.
        if (pickedFragment.getPickedIds().length + newSelection <= mState.getMax()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean validateMaxSelection(int newSelection) {
        String textToDisplay;
        Resources res = getResources();

        if (isWithinMaxSelection(newSelection)) {
            return true;
        } else {
            if (mState.getMin() == mState.getMax()) {
                textToDisplay = String.format(res.getString(R.string.picker_warning_specific_amount), mState.getMax());
            } else {
                textToDisplay = String.format(res.getString(R.string.picker_warning_max), mState.getMax());
            }

            if (toast != null) {
                toast.cancel();
            }

            toast = Toast.makeText(this, textToDisplay, Toast.LENGTH_LONG);
            toast.show();
            return false;
        }
    }

    /**
     * Passes 0, so the check compares the current picked count alone with max and shows the max
     * warning when it fails.
     */
    public boolean canAddOne() {
        return validateMaxSelection(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first, non-repeated back press is tracked and consumed, so the actual back
        // action happens in onKeyUp.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            event.startTracking();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Acts only with an empty fragment back stack and a tracked, uncancelled press. While
            // the shared dialog is showing it returns false; otherwise it goes back through the
            // top bar like a left swipe.
            if (getFragmentManager().getBackStackEntryCount() == 0 && event.isTracking() && !event.isCanceled()) {
                if (Globals.getInstance().getSharedHelper().isShowing()) {
                    return false;
                }
                TopBarFragment fragment = (TopBarFragment) getFragmentManager().findFragmentById(R.id.fragment_top_bar);
                fragment.goBack();
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onDestroy() {
        // Stops StatusManager callbacks before teardown and releases the thumbnail cache opened in
        // onCreate.
        StatusManager.getInstance().removeRefreshListener(this);
        CacheMaintenance.logMemoryUsage();
        mThumbnailWorker.flushCache();
        mThumbnailWorker.closeCache();
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        // Unregisters first so later refreshes do not reopen the dialog; confirming calls
        // navigateTo(launcher), which maps to the FunCam fallback and finishes.
        StatusManager.getInstance().removeRefreshListener(this);
        Globals.getInstance().getSharedHelper().hideDialog(this);

        Globals.getInstance().getSharedHelper().showMessageDialog(this);
        Globals.getInstance().getSharedHelper().setPositiveListener(
                new MessageDialogFragment.MessageDialogListener() {
                    @Override
                    public void onPositiveClick() {
                        navigateTo(ViewName.launcher);
                    }

                    @Override
                    public void onNegativeClick() {
                    }
                 }
        );
    }

    private void showSelectionIndicatorToast() {
        // Shown only when the caller is extraDownloadPage or collageView. The amount is 1 unless
        // the destination is collageView, where min is used, e.g. State(1, 6, collageView) gives 1
        // and the "one" string.
        ViewName caller = (ViewName) getIntent().getSerializableExtra("BaseActivity_CALLER");
        if (caller != null && (caller == ViewName.extraDownloadPage || caller == ViewName.collageView)) {
            int amount = 1;
            if (mState.getDestView() == ViewName.collageView) {
                amount = mState.getMin();
            }
            // get correct indicator for picker
            Resources res = getResources();
            String textToDisplay;

            if (amount == 1) {
                textToDisplay = String.format(res.getString(R.string.picker_selection_specific_indicator_one), amount);
            } else {
                textToDisplay = String.format(res.getString(R.string.picker_selection_specific_indicator), amount);
            }

            Toast.makeText(this, textToDisplay, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles a shared image. An id already known to the media store leads to an album and image
     * lookup. An unknown file is scanned first, and the same lookup runs in the scan callback, off
     * the UI thread, which is why initShareToCollage posts its view work with runOnUiThread.
     */
    private void handleSendIntent() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (Intent.ACTION_SEND.equals(intent.getAction()) && bundle != null && bundle.containsKey(Intent.EXTRA_STREAM)) {
            Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

            Log.debug(TAG, "intent imageUri path = " + imageUri.getPath());

            // A null id means the helper has no record for this URI, so the file goes to the media
            // scanner.
            final Long imageid = DatabaseProvider.getMediaStoreHelper().getIdByUri(imageUri);

            if (imageid != null) {
                Long bucketid = DatabaseProvider.getMediaStoreHelper().getAlbumId(imageid);
                long newid = DatabaseProvider.getImageDao().getImageId(imageid);

                // -1 from the image DAO, or a missing album, means the share is dropped without a
                // State.
                if (newid != -1L && bucketid != null) {
                    initShareToCollage(bucketid, newid, false);
                }
            } else {
                MediaScannerConnection.scanFile(Globals.getInstance(),
                        new String[]{imageUri.getPath()},
                        null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                // A null uri from a failed scan is treated like a missing id.
                                Long fileId = uri != null ? DatabaseProvider.getMediaStoreHelper().getIdByUri(uri) : null;
                                if (fileId == null) {
                                    Log.error(TAG, "[onScanCompleted] no id for scanned file");
                                    return;
                                }

                                long newId = DatabaseProvider.getImageDao().getImageId(fileId);
                                DatabaseProvider.getImageDao().refreshImage(newId);
                                Long albumId = DatabaseProvider.getMediaStoreHelper().getAlbumId(fileId);
                                if (albumId == null) {
                                    Log.error(TAG, "[onScanCompleted] no album id for scanned file");
                                    return;
                                }

                                initShareToCollage(albumId, newId, true);
                            }
                        });
            }
        }
    }

    private void initShareToCollage(final long bucketID, final long imageId, final boolean newPic) {
        // Rejects a -1 album or an image id that ImageIdChecker refuses, leaving State and
        // selection unchanged.
        if (-1L == bucketID || !ImageInfo.ImageIdChecker.isValid(imageId)) {
            Log.error(TAG, "[initValueShareToCollage] invalid albumId or imageId");
            return;
        }

        Globals.runPendingAndClearView();

        // Collage mode with 1 to 6 images is written into the activity's own intent, so
        // refreshViewState(null) below finds it in initState's first step.
        State state = new State(1, 6, ViewName.collageView);
        getIntent().putExtra(BUNDLE_KEY_STATE, state);

        StatusManager.getInstance().setBufferId(bucketID);

        List<Long> imgIdList = new ArrayList<>();
        imgIdList.add(imageId);
        StatusManager.getInstance().setImageIds(imgIdList, requestId);

        LibraryPickerActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only a newly scanned picture replaces the picked tray's contents here.
                if (newPic && pickedFragment != null) {
                    pickedFragment.clearPicked();
                    pickedFragment.addPicked(imageId);
                }

                LibraryPickerActivity.this.refreshViewState(null);

                // The fragment is looked up again before reload, and a null result skips the
                // reload.
                LibraryPickerActivity.this.libraryViewFragment = (LibraryViewFragment) LibraryPickerActivity.this.getFragmentManager().findFragmentById(R.id.fragment_library_view);
                if (LibraryPickerActivity.this.libraryViewFragment != null) {
                    LibraryPickerActivity.this.libraryViewFragment.reload();
                }
            }
        });
    }

    private void applyCutoutBackground(long imageId, UUID uuid){
        // Only for a cutoutCropView destination: the image is padded onto a white square whose
        // side is its longer edge. For 400x300, len is 400, left is 0 and top is (400-300)/2 = 50,
        // so the image spans 50 to 350 vertically; for 300x500, left is 100 and top is 0.
        if (getState() != null && getState().getDestView() != null && getState().getDestView() == ViewName.cutoutCropView){
            ImageBuffer im1 = ViewEngine.getInstance().getImageBuffer(imageId, 1.0, null);
            if (im1 != null && im1.getData() != null) {
                long w1 = im1.getWidth();
                long h1 = im1.getHeight();

                long len = w1 > h1 ? w1 : h1;

                Bitmap original = BitmapUtils2.createBitmap((int) w1, (int) h1, Bitmap.Config.ARGB_8888);
                im1.copyToBitmap(original);

                Bitmap expand = BitmapUtils2.createBitmap((int) len, (int) len, Bitmap.Config.ARGB_8888);
                Canvas can = new Canvas(expand);
                can.drawColor(Color.WHITE);

                RectF bound = new RectF();
                bound.left = w1 > h1 ? 0 : (len - w1) / 2f;
                bound.top = w1 > h1 ? (len - h1) / 2f : 0;
                bound.right = bound.left + w1;
                bound.bottom = bound.top + h1;

                can.drawBitmap(original, null, bound, null);

                ImageBuffer im2 = new ImageBuffer(expand);

                // A background request stores the square under -13L; otherwise it goes under -11L,
                // which also becomes StatusManager's current image with the original width and
                // height as its range.
                if (getIntent().getBooleanExtra("CUTOUT_REQUEST_BACKGROUND", false)) {
                    ViewEngine.getInstance().setImageBuffer(-13L, im2);
                } else {
                    ViewEngine.getInstance().setImageBuffer(-11L, im2);
                    StatusManager.getInstance().setImageId(-11L, (UUID)null);
                    StatusManager.getInstance().setRange(w1, h1);
                }

                original.recycle();
                expand.recycle();
                im1.release();
                ViewEngine.getInstance().release(imageId, false);

            }
        }else{
            // Other destinations just mark the picked image as current; startEditForImage passes a
            // null uuid.
            StatusManager.getInstance().setImageId(imageId, uuid);
        }
    }

}
