package com.renvivel.ycf.funcamdatabase.model;

/**
 * What the engine needs to know of a pattern (an effect) beyond its masks: the texture mode name
 * it supports (PatternInfo.TextureSupportedMode).
 */
public final class EffectInfo {
    private final String guid;
    private final String textureName;

    public EffectInfo(String guid, String textureName) {
        this.guid = guid;
        this.textureName = textureName != null ? textureName : "";
    }

    public String getGuid() {
        return guid;
    }

    public String getTextureName() {
        return textureName;
    }
}
