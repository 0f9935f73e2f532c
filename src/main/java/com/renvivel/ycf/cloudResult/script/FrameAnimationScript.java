/*
 * Builds an AnimationDrawable from the config's display_script, adding one frame per entry with
 * the resource at that entry's index and the entry's duration. start and stop are passed straight
 * to it.
 */
package com.renvivel.ycf.cloudResult.script;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;

import com.pf.common.objects.ObjectUtils;

import java.io.File;

final class FrameAnimationScript extends Script{

    private final AnimationDrawable animation;

    FrameAnimationScript(ScriptConfig scriptConfig, String scriptRootPath) {
        this.animation = new AnimationDrawable();
        for (ScriptConfig.DisplayFrame frame : scriptConfig.display_script) {
            final int index = frame.index;
            final int duration = frame.duration;

            final String imageSrc = scriptConfig.resources.get(index);
            final Drawable drawable = Drawable.createFromPath(scriptRootPath + File.separator + imageSrc);
            // A missing or unreadable image throws here, and Script.load turns that into a null
            // script.
            ObjectUtils.requireNonNullWithMessage(drawable, " animation drawable is null ");

            this.animation.addFrame(drawable, duration);
        }
        int loops = scriptConfig.display_loop < 0 ? -1 : scriptConfig.display_loop;
        // Only -1, which any negative display_loop becomes, plays repeatedly; any other value, 0
        // included, plays the frames once.
        this.animation.setOneShot(loops == -1 ? false : true);
    }

    @Override
    public void start() {
        this.animation.start();
    }

    @Override
    public void stop() {
        this.animation.stop();
    }

    @Override
    public Drawable getDrawable() {
        return this.animation;
    }

}
