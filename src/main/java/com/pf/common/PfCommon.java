/*
 * Keeps process-wide state set by init: the application Context, the debuggable flag, the init
 * time and the native library names handed to NativeLoader. It builds main-thread helpers and
 * process queries on that state. getContext, isMainProcessNow, getCurrentProcessInfo and the
 * last-resort process check all need init to have run. The main-thread helpers rely on one Handler
 * created in the static initializer, which is null when the framework is stubbed.
 */
package com.pf.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.pf.common.io.IO;

import java.io.BufferedReader;
import java.io.File;
import java.util.List;

/**
 * Holds the application level {@link Context} and main thread helpers shared across libraries.
 */
public final class PfCommon
{
    private static boolean debuggable;

    private static long initTime;

    public static boolean isDebuggable()
    {
        return debuggable;
    }

    public static long getInitTime()
    {
        return initTime;
    }

    /**
     * Can be called again; each call overwrites the context, the flag, the time and the library
     * list. The context argument must not be null.
     */
    public static void init(Context context, List<String> nativeLibraryNames)
    {
        initTime = System.currentTimeMillis();
        // Preferring the application context avoids holding a shorter-lived context, such as an
        // Activity, in a static field; the passed context is kept only when this returns null.
        final Context applicationContext = context.getApplicationContext();
        if (applicationContext != null)
        {
            PfCommon.context = applicationContext;
        }
        else
        {
            com.pf.common.utility.Log.e("PfCommons", "What the hell!!! Context.getApplicationContext() returned null.");
            PfCommon.context = context;
        }
        // Bitmask test, true only when the FLAG_DEBUGGABLE bit is set in the flags word.
        debuggable = (PfCommon.context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        NativeLoader.setLibraryNames(nativeLibraryNames);
    }

    /**
     * Fails fast with IllegalStateException rather than returning null when init has not run.
     */
    public static Context getContext()
    {
        if (context == null)
        {
            throw new IllegalStateException("PfCommon.init() must be called first.");
        }
        return context;
    }

    private static Context context;

    private static final Handler mainHandler;
    /**
     * Runs once at class initialization. Under local JVM unit tests the stubbed Handler throws a
     * RuntimeException whose message contains "not mocked"; that one is swallowed, leaving
     * mainHandler null, and any other RuntimeException is rethrown.
     */
    static
    {
        Handler handler = null;
        try
        {
            handler = new Handler(Looper.getMainLooper());
        }
        catch (final RuntimeException e)
        {
            if (!e.getMessage().contains("not mocked"))
            {
                throw e;
            }
        }
        mainHandler = handler;
    }

    /**
     * Initialized after the static block above, so mainHandler is already assigned. It is public
     * and non-final, so changing it alters isOnMainThread and runOnMainThread.
     */
    public static boolean hasMainLooper = mainHandler != null;

    /**
     * Runs the runnable inline on the main thread, or anywhere when there is no main looper.
     * Otherwise it queues the runnable and returns before it executes.
     */
    public static void runOnMainThread(final Runnable runnable)
    {
        if (isOnMainThread())
        {
            runnable.run();
        }
        else
        {
            postToMainThread(runnable);
        }
    }

    public static boolean isOnMainThread()
    {
        return !hasMainLooper || (Thread.currentThread() == Looper.getMainLooper().getThread());
    }

    /**
     * Posts the runnable to the main thread handler.
     */
    public static boolean postToMainThread(final Runnable runnable)
    {
        // Needs a main looper, since mainHandler is null otherwise; returns false when the message
        // could not be queued.
        return mainHandler.post(runnable);
    }

    public static boolean postToMainThreadDelayed(final Runnable runnable, final long delayMillis)
    {
        return mainHandler.postDelayed(runnable, delayMillis);
    }

    public static boolean isMainProcessNow()
    {
        return isMainProcess(getContext());
    }

    /**
     * Each lookup signals failure with AssertionError, which moves on to the next strategy. An
     * AssertionError from the last resort is not caught here and reaches the caller.
     */
    public static boolean isMainProcess(final Context context)
    {
        final ApplicationInfo applicationInfo = context.getApplicationInfo();
        String processName = applicationInfo.processName;
        // An empty name is only logged; a null name then makes the equals checks below return
        // false instead of throwing.
        if (TextUtils.isEmpty(processName))
        {
            com.pf.common.utility.Log.e("PfCommons", "isMainProcess", new PackageManager.NameNotFoundException("Can't find process name. processName=" + applicationInfo.processName + ", packageName=" + applicationInfo.packageName));
        }

        try
        {
            return findRunningAppProcessInfo(context).processName.equals(processName);
        }
        catch (final AssertionError ignore)
        {
            com.pf.common.utility.Log.warn("PfCommons", "isMainProcess", ignore);
        }


        try
        {
            // Second strategy: the first running service whose pid is this process's pid,
            // comparing its process name instead.
            return findRunningServiceInfo(context).process.equals(processName);
        }
        catch (final AssertionError ignore)
        {
            com.pf.common.utility.Log.warn("PfCommons", "isMainProcess", ignore);
        }

        return isMainProcessLastResort();
    }

    /**
     * Uses the context stored by init, not the one passed to isMainProcess.
     */
    private static boolean isMainProcessLastResort()
    {
        final String currentProcessName = readCurrentProcessName();
        final String contextProcessName = getProcessName(getContext());
        com.pf.common.utility.Log.debug("PfCommons", "isMainProcessLastResort::currentProcessName=" + currentProcessName + ", contextProcessName=" + contextProcessName);
        return currentProcessName.equals(contextProcessName);
    }

    /**
     * readLine returns the first line of cmdline, and trim strips the trailing NUL characters,
     * since it removes every character up to U+0020. For example, "app\0" becomes "app".
     */
    private static String readCurrentProcessName()
    {
        final File cmdFile = new File("/proc/" + android.os.Process.myPid() + "/cmdline");
        String result;
        BufferedReader reader = null;
        try
        {
            reader = Files.newReader(cmdFile, Charsets.UTF_8);
            result = reader.readLine().trim();
        }
        catch (final Throwable e)
        {
            // Any failure becomes an AssertionError, including a null from readLine on an empty
            // file.
            throw new AssertionError("Can't read file \"cmdline\".");
        }
        finally
        {
            IO.closeQuietly(reader);
        }

        if (TextUtils.isEmpty(result))
        {
            throw new AssertionError("\"cmdline\" is empty.");
        }
        return result;
    }

    /**
     * Falls back from processName to packageName, and throws AssertionError only when both are
     * empty.
     */
    private static String getProcessName(final Context context)
    {
        final ApplicationInfo applicationInfo = context.getApplicationInfo();
        if (!TextUtils.isEmpty(applicationInfo.processName))
        {
            return applicationInfo.processName;
        }
        if (!TextUtils.isEmpty(applicationInfo.packageName))
        {
            return applicationInfo.packageName;
        }
        throw new AssertionError("Can't find process name. processName=" + applicationInfo.processName + ", packageName=" + applicationInfo.packageName);
    }

    public static ActivityManager.RunningAppProcessInfo getCurrentProcessInfo()
    {
        return findRunningAppProcessInfo(getContext());
    }

    /**
     * Matches on pid; a null list or no match throws AssertionError rather than returning null.
     */
    public static ActivityManager.RunningAppProcessInfo findRunningAppProcessInfo(final Context context)
    {
        final int pid = android.os.Process.myPid();
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
        if (runningAppProcesses == null)
        {
            throw new AssertionError("No running processes.");
        }
        for (final ActivityManager.RunningAppProcessInfo runningAppProcess : runningAppProcesses)
        {
            if (runningAppProcess.pid == pid)
            {
                return runningAppProcess;
            }
        }
        throw new AssertionError("Can't find process info. PID=" + android.os.Process.myPid());
    }

    public static ActivityManager.RunningServiceInfo findRunningServiceInfo(final Context context)
    {
        final int pid = android.os.Process.myPid();
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE requests every running service rather than a capped number.
        final List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(Integer.MAX_VALUE);
        for (final ActivityManager.RunningServiceInfo runningService : runningServices)
        {
            if (runningService.pid == pid)
            {
                return runningService;
            }
        }
        throw new AssertionError("Can't find service info. PID=" + android.os.Process.myPid());
    }

    /**
     * Checks only the first task: true when it holds exactly one activity whose top class name
     * equals this activity's class name. Any exception, such as an empty task list, gives false.
     */
    public static boolean isTopActivity(final Activity activity)
    {
        try
        {
            final ActivityManager am = (ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE);
            final List<ActivityManager.RunningTaskInfo> tasksInfo = am.getRunningTasks(10);
            if (tasksInfo.get(0).numActivities == 1 && tasksInfo.get(0).topActivity.getClassName().equals(activity.getClass().getName()))
            {
                return true;
            }
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }
}
