package com.renvivel.ycf.kernelctrl.dataeditcenter;

import com.torletro.youcammakeup.jniproxy.DevelopParam;

import java.util.HashMap;

/** The engine commands of one develop pass ("global" or "local"), by property id. */
public class CmdSetting extends HashMap<Integer, DevelopParam> {
    public CmdSetting() {
    }

    public CmdSetting(CmdSetting other) {
        super(other);
    }
}
