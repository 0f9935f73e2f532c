/*
 * Holds only the nested LiveEpgMode enum with its three constants.
 */
package com.torletro.beautycircle.utility;

public class LiveConst {

    public static enum LiveEpgMode {
        PastStreaming,
        Epg,
        VideoWall,
    }
}
