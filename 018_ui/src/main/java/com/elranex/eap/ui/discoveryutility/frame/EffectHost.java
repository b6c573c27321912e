/*
 * Static registry through which the UI's panes and pages reach one another: each is stored by a
 * setter and read back by its getter with no checks, so a getter returns null until its setter has
 * run. Setting pages are kept per controller ID in a map that callers add to, remove from and
 * query.
 */
package com.elranex.eap.ui.discoveryutility.frame;

import com.elranex.eap.ui.discoveryutility.frame.page.BatchSettingPage;
import com.elranex.eap.ui.discoveryutility.frame.page.DiscoveryPage;
import com.elranex.eap.ui.discoveryutility.frame.page.SettingPage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Controls the panels and other effects contained in the main scene.
 * 
 */
public class EffectHost {
    /**
     * DragHandler reads this pane's width and height as its drag bounds, so it must be set before
     * any draggable pane is dragged.
     */
    private static MainPane headerPane;
    private static ToolBar mainPane;
    private static ContentPanel modalDimmer;
    private static MessagePane messageDialog;
    private static DiscoveryPage discoveryPage;
    /**
     * ConcurrentHashMap rejects null keys and values, so putSettingPage with either one null
     * throws NullPointerException; an unknown ID looks up as null.
     */
    private static Map<String, SettingPage> settingPages = new ConcurrentHashMap<String, SettingPage>();
    private static BatchSettingPage batchSettingPage;

    public static ToolBar getMainPane() {
        return mainPane;
    }

    public static void setMainPane(ToolBar mainPane) {
        EffectHost.mainPane = mainPane;
    }

    public static ContentPanel getModalDimmer() {
        return modalDimmer;
    }

    public static void setModalDimmer(ContentPanel modalDimmer) {
        EffectHost.modalDimmer = modalDimmer;
    }

    public static MainPane getHeaderPane() {
        return headerPane;
    }

    public static void setHeaderPane(MainPane headerPane) {
        EffectHost.headerPane = headerPane;
    }

    public static DiscoveryPage getDiscoveryPage() {
        return discoveryPage;
    }

    public static void setDiscoveryPage(DiscoveryPage discoveryPage) {
        EffectHost.discoveryPage = discoveryPage;
    }

    public static void putSettingPage(String controllerID, SettingPage settingPane) {
        settingPages.put(controllerID, settingPane);
    }

    public static void removeSettingPage(String controllerID) {
        settingPages.remove(controllerID);
    }

    public static SettingPage getSettingPage(String controllerID) {
        return settingPages.get(controllerID);
    }

	/**
	 * Returns the live map itself, so changes made through it show up in getSettingPage.
	 */
	public static Map<String, SettingPage> getSettingPages() {
		return settingPages;
	}

	/**
	 * Replaces the whole map; pages put before this call are no longer found.
	 */
	public static void setSettingPages(Map<String, SettingPage> settingPages) {
		EffectHost.settingPages = settingPages;
	}

    public static BatchSettingPage getBatchSettingPage() {
        return batchSettingPage;
    }

    public static void setBatchSettingPage(BatchSettingPage batchSettingPage) {
        EffectHost.batchSettingPage = batchSettingPage;
    }

	public static MessagePane getMessageDialog() {
		return messageDialog;
	}

	public static void setMessageDialog(MessagePane messageDialog) {
		EffectHost.messageDialog = messageDialog;
	}
    
}
