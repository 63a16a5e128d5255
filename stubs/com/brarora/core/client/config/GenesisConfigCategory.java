// Stand-in for Genesis: Core's GenesisConfigCategory: the section of the config page a value is listed under.
package com.brarora.core.client.config;

public enum GenesisConfigCategory {
    PERFORMANCE("Performance");

    private final String title;

    GenesisConfigCategory(String title) {
        this.title = title;
    }

    public String title() {
        return title;
    }
}
