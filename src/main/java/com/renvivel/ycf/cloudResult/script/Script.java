/*
 * Base type for a cloud animation. load parses a JSON config, resolves image names against the
 * config file's folder, and builds a frame animation when display_script is present, otherwise a
 * flip animation when flip_script is present.
 */
package com.renvivel.ycf.cloudResult.script;

import android.graphics.drawable.Drawable;

import com.pf.common.json.JsonUtils;
import com.pf.common.io.IO;
import com.pf.common.objects.ObjectUtils;

import java.io.File;
import java.io.FileInputStream;

public abstract class Script {

    public abstract void start();

    public abstract void stop();

    public abstract Drawable getDrawable();


    public static Script load(String scriptPath) {
        // A null path throws here, before the try, unlike every other failure.
        ObjectUtils.requireNonNullWithMessage(scriptPath, " scriptPath can't be null ");

        FileInputStream scriptFile = null;

        try {

            scriptFile = new FileInputStream(scriptPath);

            ScriptConfig scriptConfig = JsonUtils.fromJson(scriptFile, ScriptConfig.class);
            String scriptRootPath = new File(scriptPath).getParent();

            // A config that has both scripts gives a frame animation.
            if (scriptConfig.display_script != null) {
                return new FrameAnimationScript(scriptConfig, scriptRootPath);
            }

            if (scriptConfig.flip_script != null) {
                return new FlipAnimationScript(scriptConfig, scriptRootPath);
            }
            return null;

        } catch (Throwable ignore) {
            return null; // unsupported
        } finally {
            IO.closeQuietly(scriptFile);
        }
    }

}
