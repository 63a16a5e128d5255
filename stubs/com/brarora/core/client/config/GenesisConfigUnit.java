// Stand-in for Genesis: Core's GenesisConfigUnit: the unit a config value is shown in.
package com.brarora.core.client.config;

public enum GenesisConfigUnit {
    CHUNKS("chunks");

    private final String suffix;

    GenesisConfigUnit(String suffix) {
        this.suffix = suffix;
    }

    public String suffix() {
        return suffix;
    }
}
