/*
 * Lists the keys the plugin reads from its saved state map, each paired with a default value; the
 * shared extension starts its profile, region and tag fields from these defaults.
 */
package com.calvitra.vtdevops.config;

public enum GradleParameters {
    AWS_PROFILE ("awsProfile", "default-test"),
    INFRASTRUCTURE ("infrastructure"),
    BASE ("base"),
    REGION ("region", "us-west-2"),
    TAG ("tag", "terraform controlled"),
    PACKAGE_NAME ("packageName"),
    REMOTE_COMMAND ("remote-command"),
    REMOTE_SCRIPT ("remote-script"),
    BRANCH_NAME ("branchName");

    private final String name;
    private final String defaultValue;

    /**
     * Entries built with only a key get an empty default rather than null, so getDefaultValue
     * never returns null.
     */
    private GradleParameters(String name) {
        this.name = name;
        this.defaultValue = "";
    }

    private GradleParameters(String name, String defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
