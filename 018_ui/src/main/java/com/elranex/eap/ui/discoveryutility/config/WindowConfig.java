/*
 * Fixes the main window's dimensions; the starting size equals the minimum, so the window opens at
 * its smallest allowed size.
 */
package com.elranex.eap.ui.discoveryutility.config;

/**
 * Main window configuration.
 *
 */
public class WindowConfig {

    public final static double minWidth = 890;
    public final static double minHeight = 590;
    public final static double width = 890;
    public final static double height = 590;
    public final static double sidebarWidth = 170;

}// class WindowConfig
