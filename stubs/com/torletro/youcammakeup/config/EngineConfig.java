// Stand-in for the native engine's configuration block.
package com.torletro.youcammakeup.config;

/**
 * Stand-in for the native engine's configuration block.
 */
public final class EngineConfig {
    public static final EngineConfig DEFAULT_CONFIG = new EngineConfig();

    private EngineConfig() {
    }
}
