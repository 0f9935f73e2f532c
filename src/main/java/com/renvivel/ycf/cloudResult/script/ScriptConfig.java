/*
 * Shape of a script's JSON file, with field names matching its keys. display_loop is initialised
 * to -1, and the indices in display_script point into resources.
 */
package com.renvivel.ycf.cloudResult.script;

import com.pf.common.json.InheritedMarker;

import java.util.List;

@InheritedMarker
final class ScriptConfig {

    @InheritedMarker
    static class DisplayFrame {
        public int index;
        public int duration;
    }

    @InheritedMarker
    static class FlipSettings {
        public int delay;
        public int transition;
    }

    int display_loop = -1;

    // Frame
    List<DisplayFrame> display_script;

    // Flip
    FlipSettings flip_script;

    // Common
    List<String> resources;

}
