package com.renvivel.ycf.funcamdatabase.model;

/**
 * What the engine needs to know of a pattern (an effect) beyond its masks: the texture mode name
 * it supports (PatternInfo.TextureSupportedMode).
 */
public final class EffectInfo {
    private final String textureName;

    public EffectInfo(String textureName) {
        this.textureName = textureName != null ? textureName : "";
    }

    public String getTextureName() {
        return textureName;
    }
}
