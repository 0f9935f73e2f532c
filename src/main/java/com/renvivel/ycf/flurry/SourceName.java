/*
 * Lists six named sources plus a None value, each with an empty body.
 */
package com.renvivel.ycf.flurry;

public enum SourceName {
    Camera {}, Video {}, PhotoEdit {}, Beautify {}, Collage {}, Scene {},

    None {}
}
