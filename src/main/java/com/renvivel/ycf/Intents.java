/*
 * Groups static helpers that launch app screens by building an explicit Intent and starting it
 * from the given context or activity. One opens the library picker with its state and optional
 * extras, one opens the fun cam carrying over another intent's extras, and one opens the collage
 * editor after resolving its class by name at runtime.
 */
package com.renvivel.ycf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.common.base.Joiner;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.activity.FunCamActivity;
import com.renvivel.ycf.activity.LibraryPickerActivity;
import com.renvivel.ycf.utility.ViewName;
import com.pf.common.utility.Log;

import java.util.Arrays;

public enum Intents
{
    /**
     * An enum with no constants cannot be instantiated, so it only holds the static methods.
     */
    ;

    public static void startLibraryPicker(
            final Context context,
            final LibraryPickerActivity.State state,
            final EditViewActivity.EditDownloadedExtra params,
            final ViewName backViewName,
            boolean requestBackground)
    {
        // With no context or state, the method returns without launching anything.
        if (context == null || state == null)
        {
            return;
        }

        final Intent intent = new Intent();
        intent.setClass(context, LibraryPickerActivity.class);
        intent.putExtra("LibraryPickerActivity_STATE", state);

        // Optional extras are added only when non-null, so the picker finds the key absent rather
        // than holding a null value.
        if (params != null)
            intent.putExtra("EXTRA_KEY_DOWNLOADED_TEMPLATE", params);

        if (backViewName != null)
            intent.putExtra("BaseActivity_BACK_TARGET", backViewName);

        intent.putExtra("CUTOUT_REQUEST_BACKGROUND", requestBackground);

        context.startActivity(intent);
    }

    public static void startFunCam(final Activity activity, Intent intent)
    {
        // Only the extras of the passed intent are copied into a new explicit intent. CLEAR_TOP
        // reuses an existing FunCamActivity in the task by finishing the activities above it.
        intent = new Intent(activity.getApplicationContext(), FunCamActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtras(intent);

        activity.startActivity(intent);
    }

    public static void startCollageEditor(Activity activity)
    {
        Class<?> clazz;

        try
        {
            // The class is looked up by name through the system class loader first. If that fails,
            // Class.forName with this class's loader is tried. If both fail, the error is logged
            // and nothing is started.
            clazz = ClassLoader.getSystemClassLoader().loadClass("com.renvivel.ycf.activity.CollageEditorActivity");
        }
        catch (ClassNotFoundException e)
        {
            // Joiner concatenates the exception's string form with the note, writing "null" for
            // null parts.
            Log.e("Intents", Joiner.on("").useForNull("null").join(Arrays.asList(e, "; Retry Class.forName...")));

            try
            {
                clazz = Class.forName("com.renvivel.ycf.activity.CollageEditorActivity");
            }
            catch (ClassNotFoundException ex)
            {
                Log.e("Intents", Joiner.on("").useForNull("null").join(Arrays.asList(ex)));

                return;
            }
        }

        Intent intent = new Intent();
        intent.setClass(activity, clazz);

        activity.startActivity(intent);
    }
}
