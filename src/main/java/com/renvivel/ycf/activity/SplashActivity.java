package com.renvivel.ycf.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.torletro.youcammakeup.device.DeviceCheck;
import com.google.common.base.Joiner;
import com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.funcam.CameraUtils;
import com.renvivel.ycf.funcam.FunStickerPreferences;
import com.renvivel.ycf.funcam.FunStickerTemplate;
import com.renvivel.ycf.funcamdatabase.FunCamDatabase;
import com.renvivel.ycf.funcamdatabase.FunCamEffects;
import com.renvivel.ycf.funcamdatabase.UIDataType;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.masteraccess.Exporter;
import com.renvivel.ycf.utility.RuntimePermissions;
import com.renvivel.ycf.venus.BeautifierManager;
import com.renvivel.ycf.widgetpool.about.BuildInfo;
import com.renvivel.ycf.widgetpool.sceneBasicView.SceneTemplateSource;
import com.pf.common.NativeEngine;
import com.pf.common.android.DeveloperMode;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.debug.Stopwatch;
import com.pf.common.guava.AbstractFutureCallback;
import com.pf.common.guava.FutureCallbacks;
import com.pf.common.restart.RestartService;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.Log;

import app.dialogs.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SplashActivity extends Activity
{
    private static final String TAG = "SplashActivity";
    private static final String KEY_APP_VERSION_SPLASH_INIT_DONE = "KEY_APP_VERSION_SPLASH_INIT_DONE";
    private static int REQUEST_BENCHMARK = 1000;
    // Set once the runtime permission request has been launched
    private static boolean permissionsRequested;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private TaskTracker taskTracker;

    private Stopwatch.Timer jumpProfiler = Stopwatch.DISABLED.start();
    private Stopwatch.Timer launchProfiler = Stopwatch.DISABLED.start();

    /**
     * Every constant must be reported through onTaskCompleted, or the splash never moves on. A new
     * constant therefore needs a matching onTaskCompleted call on each path.
     */
    private enum Task
    {
        REMOVE_SAMPLE_FILE,
        FUN_STICKER_TEMPLATE_COPIED,
        SCENE_TEMPLATE_COPIED,
        CAMERA_INFO_COLLECTED,
        MAKEUP_TEMPLATE_PARSED,;
    }

    private static void deleteSampleFromMediaStore(ContentResolver contentResolver, File sampleFile)
    {
        final String _ID = MediaStore.Images.ImageColumns._ID;
        final String MEDIA_DATA = MediaStore.Images.ImageColumns.DATA;

        final String[] projection = new String[]
        {
            _ID,
        };

        final String isMine = MEDIA_DATA + " = ?";
        final String[] mineParam = new String[]
        {
            sampleFile.getAbsolutePath()
        };

        // The query matches the image row whose DATA path equals the sample's absolute path. Only
        // the first match is deleted, and a null cursor is skipped.
        final Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, isMine, mineParam, null);

        if (null != cursor)
        {
            if (cursor.moveToFirst())
            {
                int idColumn = cursor.getColumnIndexOrThrow(_ID);
                long id = cursor.getLong(idColumn);
                contentResolver.delete(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), null, null);
            }
            else
            {
                Log.v(TAG, "contentResolver.query is empty!");
            }
            cursor.close();
        }
    }

    private class RemoveSampleFileTask extends AsyncTask<Void, Void, Void>
    {
        private final Stopwatch.Timer profiler = createProfiler("[RemoveSampleFileTask][Total]").start();

        @Override
        protected Void doInBackground(Void... params)
        {
            removeSampleFiles();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            profiler.close();
            onTaskCompleted(Task.REMOVE_SAMPLE_FILE);
        }
    }

    private class CollectCameraInfoTask extends AsyncTask<Void, Void, Void>
    {
        private final Stopwatch.Timer profiler = createProfiler("[CollectCameraInfoTask][Total]").start();

        @Override
        protected Void doInBackground(Void... params)
        {
            // Without a live activity or CAMERA permission, nothing is stored and the collected
            // flag stays false, so collection is retried on the next launch. The task is still
            // reported.
            if (ActivityChecker.of(SplashActivity.this).isAlive() && RuntimePermissions.hasPermissions(SplashActivity.this, Arrays.asList(Manifest.permission.CAMERA)))
            {
                Log.v(TAG, "do CollectCameraInfoTask");

                //front camera
                int frontLongEdge = 1600;
                // The 1600 default is kept for a side whose camera cannot be opened or reports no
                // picture sizes.
                int backLongEdge = 1600;
                Camera.Parameters parameter = getCameraParameters(Camera.CameraInfo.CAMERA_FACING_FRONT);
                if (parameter != null)
                {
                    List<Camera.Size> pictureSizes = parameter.getSupportedPictureSizes();
                    if (pictureSizes != null && !pictureSizes.isEmpty())
                    {
                        Collections.sort(pictureSizes, CameraUtils.SIZE_COMPARATOR);
                        Camera.Size size = pictureSizes.get(0);
                        // This is the longer edge of the first size after sorting by
                        // CameraUtils.SIZE_COMPARATOR. For example, 4000x3000 gives 4000.
                        frontLongEdge = (size.width > size.height) ? size.width : size.height;
                    }
                    List<Camera.Size> previewSizes = parameter.getSupportedPreviewSizes();
                    if (previewSizes != null && !previewSizes.isEmpty())
                        Collections.sort(previewSizes, CameraUtils.SIZE_COMPARATOR);
                }

                //back camera
                parameter = getCameraParameters(Camera.CameraInfo.CAMERA_FACING_BACK);
                if (parameter != null)
                {
                    List<Camera.Size> pictureSizes = parameter.getSupportedPictureSizes();
                    if (pictureSizes != null && !pictureSizes.isEmpty())
                    {
                        Collections.sort(pictureSizes, CameraUtils.SIZE_COMPARATOR);
                        Camera.Size size = pictureSizes.get(0);
                        backLongEdge = (size.width > size.height) ? size.width : size.height;
                    }

                    List<Camera.Size> previewSizes = parameter.getSupportedPreviewSizes();
                    if (previewSizes != null && !previewSizes.isEmpty())
                        Collections.sort(previewSizes, CameraUtils.SIZE_COMPARATOR);
                }

                PreferenceHelper.setCameraInfoCollected(true);
                // This takes the larger of the two edges. For example, front 3264 and back 4160
                // give 4160.
                int finalLongEdge = backLongEdge <= frontLongEdge ? frontLongEdge : backLongEdge;
                PreferenceHelper.setInt("CAMERA_MAX_SIZE", finalLongEdge);
            }

            return null;
        }

        private Camera.Parameters getCameraParameters(final int cameraFacing)
        {
            Camera camera = null;
            Camera.Parameters res = null;
            try
            {
                int cameraId = CameraUtils.getCameraId(cameraFacing);
                // Returns null when the resolved camera id faces the other way, for example on a
                // device without that camera.
                if (CameraUtils.getCameraFacing(cameraId) != cameraFacing)
                    return null;
                camera = Camera.open(cameraId);
                res = camera.getParameters();
            }
            catch (Exception e)
            {
                Log.e(TAG, "getCameraParameter() fail. e=" + e);
            }
            finally
            {
                // The camera is released on every path, including after an exception, so it is not
                // left held.
                if (camera != null)
                    camera.release();
            }

            return res;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            profiler.close();
            onTaskCompleted(Task.CAMERA_INFO_COLLECTED);
        }
    }

    private void removeSampleFiles()
    {
        File pictureFolder = new File(Exporter.getPictureFolderPath());
        if (pictureFolder.exists())
        {
            try
            {
                //remove YouCamPerfect Sample-1.jpg
                File demoPicture = new File(pictureFolder + File.separator + "YouCamPerfect Sample-1.jpg");
                if (demoPicture.exists() && demoPicture.isFile())
                {
                    deleteSampleFromMediaStore(this.getContentResolver(), demoPicture);
                }

                //remove YouCamPerfect Sample-2.jpg
                demoPicture = new File(pictureFolder + File.separator + "YouCamPerfect Sample-2.jpg");
                if (demoPicture.exists() && demoPicture.isFile())
                {
                    deleteSampleFromMediaStore(this.getContentResolver(), demoPicture);
                }

                Log.v(TAG, "Sample file removed");
            }
            catch (Exception e)
            {
                Log.e(TAG, Joiner.on("").useForNull("null").join("removeSampleFile failed.", e));
            }
        }

        //If remove 2 sample file failed, just ignore.
        PreferenceHelper.setBoolean("REMOVED_UNUSED_SAMPLE_V_1_3", true);
    }

    /**
     * Collects which Task values have been reported. Reporting the same task twice adds nothing
     * because the set is an EnumSet, so the count reaches Task.values().length only when every
     * distinct task has reported.
     */
    private static final class TaskTracker
    {
        private final Set<Task> completedTasks = EnumSet.noneOf(Task.class);
        private boolean initialized;

        public boolean markTaskDone(Task task)
        {
            completedTasks.add(task);
            return completedTasks.size() == Task.values().length;
        }

        public boolean isInitialized()
        {
            return initialized;
        }

        public void markInitialized()
        {
            initialized = true;
        }
    }

    /**
     * Runs on the main thread only: from onPostExecute, from the CallingThread.MAIN callback, or
     * directly from startBackgroundTasks. taskTracker must already exist, which runInitialTasks
     * ensures before any task starts. Once the tracker is initialized, late or repeated reports
     * are ignored, so navigation happens at most once per tracker.
     */
    private void onTaskCompleted(Task task)
    {
        if (taskTracker.isInitialized())
            return;
        if (!taskTracker.markTaskDone(task))
            return;
        // Initialized is set before navigating, so a report arriving while the benchmark is open
        // cannot start a second navigation.
        taskTracker.markInitialized();
        // The version is recorded before leaving, so restartIfNeeded sees the init as done for
        // this build from now on.
        markInitDoneForVersion();
        // When the benchmark starts, the splash stays open and finishSplash runs later from
        // onActivityResult with request code 1000.
        if (false == gotoBenchmark())
            finishSplash();
        else
            launchProfiler = createProfiler("[gotoBenchmarkActivity]").start();
    }

    /**
     * Profilers are closed before leaving, then the next screen is started, then this activity
     * finishes.
     */
    private void finishSplash()
    {
        jumpProfiler.close();
        launchProfiler.close();
        proceedToNextScreen();
        finish();
    }

    private void proceedToNextScreen()
    {
        // The order decides the target: a pending restart intent first, then an existing session
        // (nothing new is started), then the launcher.
        if (gotoRestartedActivity())
            return;
        if (hasPendingSession())
            return;

        gotoLauncher();
    }

    /**
     * Check whether the Benchmark test is needed to be done.
     * @return true if benchmark would be started, false for others.
     */
    private boolean gotoBenchmark()
    {
        if (PreferenceHelper.isBenchmarkNeeded())
        {
            startActivityForResult(new Intent(getApplicationContext(), FunCamBenchmarkActivity.class), REQUEST_BENCHMARK);
            return true;
        }

        return false;
    }

    private boolean gotoRestartedActivity()
    {
        final Intent nextActivity = RestartService.getNextIntent(getIntent());
        if (null == nextActivity)
            return false;

        Log.i(TAG, "Next activity: " + nextActivity);
        // The restart reason from the launching intent is carried to the next activity.
        nextActivity.putExtra("RestartService.reason", RestartService.getReason(getIntent()));
        try
        {
            startActivity(nextActivity);
        }
        catch (RuntimeException e)
        {
            Log.i(TAG, "gotoRestartedActivity has exception: " + e.getMessage() + " goto launcher instead.");
            gotoLauncher();
        }

        // Returns true even after falling back to the launcher, so proceedToNextScreen does not
        // start a second screen.
        return true;
    }

    private static boolean hasPendingSession()
    {
        if(Globals.getInstance().getCurrentView() != null && !Globals.getResumeActivity().isEmpty())
        {
            return true;
        }
        else
            return false;
    }

    private boolean gotoLauncher()
    {
        boolean forceFun = PreferenceHelper.getBoolean("LAUNCH_WITH_CAMERA", false);

        Intent intent;
        // Precedence: forced tutorial, then the tutorial not yet shown, then LAUNCH_WITH_CAMERA,
        // then Globals.getFunCamClass().
        if (PreferenceHelper.getBoolean("FORCE_ENABLE_TUTORIAL_MODE", false))
            intent = new Intent(getApplicationContext(), OpeningTutorialActivity.class);
        else if (!PreferenceHelper.getBoolean("HAD_SHOWN_OPENING_TUTORIAL_V_1_0_0", false))
            intent = new Intent(getApplicationContext(), OpeningTutorialActivity.class);
        else if(forceFun)
            intent = new Intent(getApplicationContext(), FunCamActivity.class);
        else
            intent = new Intent(getApplicationContext(), Globals.getFunCamClass());

        startActivity(intent);

        return true;
    }

    private void startBackgroundTasks()
    {
        // init MakeupTemplateDB:
        final ListenableFuture<SQLiteDatabase> sqLiteDatabaseFuture = initMakeupDatabase();

        // Already-finished steps are reported synchronously so that the tracker still counts them.
        if (!PreferenceHelper.getBoolean("REMOVED_UNUSED_SAMPLE_V_1_3", false))
            (new RemoveSampleFileTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            onTaskCompleted(Task.REMOVE_SAMPLE_FILE);

        if (!PreferenceHelper.isCameraInfoCollected())
            (new CollectCameraInfoTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            onTaskCompleted(Task.CAMERA_INFO_COLLECTED);

        // Copy fun sticker template assets in the background
        new AsyncTask<Void, Void, Void>() {
            private final Stopwatch.Timer profiler = createProfiler("[copyFunSticker][Total]").start();

            @Override
            protected Void doInBackground(Void... voids)
            {
                if (FunStickerPreferences.needsFunStickerTemplateCopy())
                {
                    Stopwatch.Timer task = createProfiler("[copyFunSticker][copyToExternalStorage]").start();
                    boolean copied = FunStickerTemplate.copyToExternalStorage(3);
                    task.close();

                    // Parsing waits for the template database future, which blocks this background
                    // thread. If the database fails, this returns without markFunStickerTemplateCopied, so
                    // the copy is attempted again on the next launch. The task is still reported
                    // from onPostExecute.
                    if (copied)
                    {
                        // Make sure that the template database has been set up before parsing
                        try
                        {
                            sqLiteDatabaseFuture.get();
                        }
                        catch (Throwable e)
                        {
                            Log.d(TAG, "sqLiteDatabaseFuture.get() failed!!!", e);
                            return null;
                        }
                        task = createProfiler("[copyFunSticker][parseLookTemplate]").start();
                        FunStickerTemplate.parseLookTemplate();
                        task.close();
                        // The copied flag is set only after both the copy and the parse succeed.
                        FunStickerPreferences.markFunStickerTemplateCopied();
                    }
                    else
                        Log.e(TAG, "Templates didn't be copied!!!");
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid)
            {
                profiler.close();
                onTaskCompleted(Task.FUN_STICKER_TEMPLATE_COPIED);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Copy scene template assets to external storage
        new AsyncTask<Void, Void, Void>() {
            private final Stopwatch.Timer profiler = createProfiler("[copySceneTemplate][Total]").start();

            @Override
            protected Void doInBackground(Void... voids) {
                if (PreferenceHelper.isSceneTemplateCopyNeeded()) {
                    Stopwatch.Timer task = createProfiler("[copySceneTemplate][copyToExternalStorage]").start();
                    boolean copied = SceneTemplateSource.copySceneAssets(3);
                    task.close();

                    // A failed copy leaves the flag unset, so the copy is retried on a later
                    // launch.
                    if (copied) {
                        PreferenceHelper.setSceneTemplateCopied();
                    } else {
                        Log.e(TAG, "Scene templates didn't be copied!!!");
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                profiler.close();
                onTaskCompleted(Task.SCENE_TEMPLATE_COPIED);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private ListenableFuture<SQLiteDatabase> initMakeupDatabase()
    {
        Log.i(TAG, "start to initialize Makeup Template Database");
        final Stopwatch.Timer makeupTask = createProfiler("[initMakeupDB][Total]").start();
        // The callback runs on the main thread, as onTaskCompleted requires. The returned future
        // is what the fun sticker task waits on.
        return FutureCallbacks.addCallback(
                FunCamDatabase.getDatabaseOpenHelper().getDatabaseAsync(),
                new AbstractFutureCallback<SQLiteDatabase>()
                {
                    @Override
                    public void onSuccess(SQLiteDatabase value)
                    {
                        // Both the success and the failure path report MAKEUP_TEMPLATE_PARSED.
                        logTemplatesParsed(value);
                    }

                    public void logTemplatesParsed(SQLiteDatabase sqLiteDatabase)
                    {
                        Log.i(TAG, "built-in template parsed. There are " + FunCamEffects.getLooks(new UIDataType.SourceType[]{UIDataType.SourceType.DEFAULT}).size() + " looks.");
                        makeupTask.close();
                        onTaskCompleted(Task.MAKEUP_TEMPLATE_PARSED);
                    }

                    @Override
                    public void onFailure(Throwable t)
                    {
                        Log.d(TAG, "initMakeupDB", t);
                        makeupTask.close();
                        onTaskCompleted(Task.MAKEUP_TEMPLATE_PARSED);
                    }
                },
                CallingThread.MAIN
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.i(TAG, "[onCreate] savedInstanceState: " + savedInstanceState);
        jumpProfiler = SplashActivity.createProfiler("[jumpToNextPage]").start();
        Stopwatch.Timer totalProfiler = SplashActivity.createProfiler("[onCreate][Total]").start();
        Stopwatch.Timer setContentViewProfiler = SplashActivity.createProfiler("[onCreate][setContentView]").start();
        super.onCreate(savedInstanceState);
        // A splash that is not the task root is closed at once and does none of the startup work.
        if (!isTaskRoot()) {
            finish();
        }
        else {
            setContentView(R.layout.splash);
            setContentViewProfiler.close();

            Stopwatch.Timer checkPermissionProfile = SplashActivity.createProfiler("[onCreate][checkPermission]").start();
            // permissionsRequested is static, so only the first splash in the process asks. The
            // request helpers call finish() and return true, and finish() inside onCreate skips
            // onResume, so runInitialTasks is not scheduled for this instance. The short-circuit
            // means the helpers are not called at all once the flag is set.
            if(!permissionsRequested && (Globals.isGoogleStore() ? requestBasicPermissions() : requestPermissionsWithPhone()))
            {
                permissionsRequested = true;
            }
            else
            {
                PreferenceHelper.checkLocationPermission(this, getString(R.string.location_permission_fail));
                checkPermissionProfile.close();

                Stopwatch.Timer developerModeProfiler = SplashActivity.createProfiler("[onCreate][developerMode]").start();
                if (DeveloperMode.isEnabled())
                {
                    int launchCount = Globals.getLauncherCount();
                    TextView textView = (TextView) findViewById(R.id.splashLaunchCount);
                    if (null != textView)
                    {
                        textView.setText(String.format(Locale.ENGLISH, "Launch %d times", launchCount));
                        textView.setVisibility(View.VISIBLE);
                    }

                    textView = (TextView) findViewById(R.id.appVersion);
                    if (null != textView)
                    {
                        textView.setText(BuildInfo.getBuildNumber());
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                developerModeProfiler.close();

                totalProfiler.close();
            }
        }
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();

        // The work is posted 50 ms later rather than run inline. ActivityChecker.wrap ties it to
        // this activity's liveness check.
        Globals.postDelayedToMainThread(
                ActivityChecker.wrap(ActivityChecker.of(this),
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                runInitialTasks();
                            }
                        }
                ),
                50);
    }

    /**
     * If either the device check or the beautifier init fails, this returns early. In that case
     * taskTracker stays null and no background task starts, so only the shown dialog remains.
     */
    private void runInitialTasks()
    {
        if (taskTracker != null)
            return;
        Stopwatch.Timer checkDeviceProfile = SplashActivity.createProfiler("[onCreate][isDeviceSupported]").start();
        // Native libraries are loaded before the device check and beautifier init run.
        NativeEngine.ensureLoaded();
        if (!checkDeviceSupported())
            return;

        if (!initBeautifier(this))
            return;

        checkDeviceProfile.close();

        Stopwatch.Timer doInit = SplashActivity.createProfiler("[onCreate][doInitialTask]").start();
        StatusManager.clearImageBuffers();
        taskTracker = new TaskTracker();
        startBackgroundTasks();
        doInit.close();
    }

    /**
     * This is the variant for Globals.isGoogleStore(): it asks for the camera and storage
     * permissions but not READ_PHONE_STATE. Returns true only when a request was started and this
     * activity was finished.
     */
    private boolean requestBasicPermissions()
    {
        ArrayList<String> deniedPermissions = new ArrayList<String>();

        ArrayList<String> permissionsToRequest = new ArrayList<String>();
        permissionsToRequest.add(Manifest.permission.CAMERA);
        permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if(!RuntimePermissions.hasPermissions(this, permissionsToRequest))
        {
            requestPermissions(deniedPermissions, permissionsToRequest);
            finish();
            return true;
        }
        return false;
    }

    private boolean requestPermissionsWithPhone()
    {
        ArrayList<String> deniedPermissions = new ArrayList<String>();

        ArrayList<String> permissionsToRequest = new ArrayList<String>();
        permissionsToRequest.add(Manifest.permission.CAMERA);
        permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissionsToRequest.add(Manifest.permission.READ_PHONE_STATE);

        if(!RuntimePermissions.hasPermissions(this, permissionsToRequest))
        {
            requestPermissions(deniedPermissions, permissionsToRequest);
            finish();
            return true;
        }
        return false;
    }

    /**
     * Both the success and the fail path relaunch this same class with a copy of the launching
     * intent whose flags are cleared. deniedPermissions is passed empty.
     */
    private void requestPermissions(ArrayList<String> deniedPermissions, ArrayList<String> permissionsToRequest)
    {
        RuntimePermissions.with(this)
                .withHintString(getString(R.string.bc_permission_fail_toast))
                .withNiceToHaveList(deniedPermissions)
                .withMustHaveList(permissionsToRequest)
                .withSuccessClass(getClass())
                .withFailClass(getClass())
                .withSuccessIntent(new Intent(getIntent()).setFlags(0))
                .start();
    }

    private boolean initBeautifier(Activity activity)
    {
        try
        {
            BeautifierManager.initialize();
            return true;
        }
        catch (Throwable e)
        {
            // The message comes from the cause if there is one, otherwise from the throwable
            // itself. An empty message falls back to the generic text plus the stack trace.
            Throwable cause = e.getCause();
            String error = null;
            if (null != cause)
                error = cause.getMessage();
            else
                error = e.getMessage();

            if (TextUtils.isEmpty(error))
                error = getString(R.string.more_error) + "\n" + Log.getStackTraceString(null != cause ? cause : e);

            // The dialog cannot be cancelled, and false stops runInitialTasks.
            new AlertDialog.Builder(activity)
                .setMessage(error)
                .show()
                .setCancelable(false);
        }

        return false;
    }

    private boolean checkDeviceSupported()
    {
        boolean isSupported = false;

        String msg = null;
        boolean callExit = false;
        if (!DeviceCheck.checkDisabled)
        {
            // Code 001 stops the startup. Code 002 builds a message, but callExit stays false, so
            // the device counts as supported and no dialog is shown. When checkDisabled is set,
            // both checks are skipped.
            if (DeviceCheck.featureRequired && !DeviceCheck.featureSupported)
            {
                msg = getString(R.string.Message_Dialog_Unsupport_Device_001) + " [001]";
                callExit = true;
            }
            else if (Globals.isDeviceUnsupported())
            {
                msg = getString(R.string.Message_Dialog_Unsupport_Device_002) + " [002]";
                callExit = false;
            }
        }

        if (null != msg && callExit)
        {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage(msg);
            final android.app.AlertDialog dialog = builder.create();
            dialog.show();
            // Auto dismiss after 3 seconds and finish
            mainHandler.postDelayed(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (dialog.isShowing())
                                dialog.dismiss();
                            finish();
                        }
                    }
                    , 3000);
        }
        else
        {
            isSupported = true;
        }

        return isSupported;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.v(TAG, "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
        // This must match REQUEST_BENCHMARK (1000), the code used to start the
        // benchmark in gotoBenchmark.
        case 1000:
            finishSplash();
            break;
        }
    }

    /**
     * Restarts the given activity through RestartService if the splash initialization
     * has not been run for the current app version.
     * @param activity The Activity to be restarted.
     */
    public static void restartIfNeeded(Activity activity)
    {
        // The current app version is stored by markInitDoneForVersion() once the initialization is done.
        if (!isInitDoneForVersion())
        {
            RestartService.restart(activity, null, activity.getIntent());
        }
    }

    /**
     * @return Whether the initialization procedure of SplashActivity has been run in the current version before.
     */
    private static boolean isInitDoneForVersion()
    {
        // True only when the stored string equals the current version name. After an upgrade the
        // stored value is the old version, so the restart happens again.
        return BuildInfo.getVersionName().equals(PreferenceHelper.getString(KEY_APP_VERSION_SPLASH_INIT_DONE, ""));
    }

    /**
     * Call this function if the initialization procedure is done.
     */
    private static void markInitDoneForVersion()
    {
        PreferenceHelper.setString(KEY_APP_VERSION_SPLASH_INIT_DONE, BuildInfo.getVersionName());
    }

    private static Stopwatch createProfiler(String name)
    {
        return Stopwatch.createIf(false, TAG + "::Profiler");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        PluginLoader.startDownload(newBase);
    }

    /**
     * super is not called, so back does not close the splash by itself.
     */
    @Override
    public void onBackPressed() {
        PluginLoader.attachActivity(this);
    }
}
