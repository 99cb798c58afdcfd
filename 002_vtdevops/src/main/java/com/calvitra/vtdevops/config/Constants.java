/*
 * Shared folder names; the plugin joins the configuration folder onto the project path.
 */
package com.calvitra.vtdevops.config;

public final class Constants {

    public static final String STATE_FOLDER = ".vtdevops";
    public static final String CONFIG_FOLDER = "infrastructure";

    private Constants() {
    }
}
