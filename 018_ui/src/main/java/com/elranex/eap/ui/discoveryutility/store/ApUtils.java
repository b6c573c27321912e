/*
 * Filters the displayed AP list and generates random AP records. filterAps reads ApRepository's
 * display list and remembers the last keyword, which isFilterChanged compares against; randomMac
 * and randomIp build values that fillMockAps turns into models queued onto the display list via
 * the JavaFX thread.
 */
package com.elranex.eap.ui.discoveryutility.store;

import com.elranex.eap.ui.discoveryutility.config.NettyConfig;
import com.elranex.eap.ui.discoveryutility.model.APModel;

import java.util.Random;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * AP utility collections.
 *
 */
public class ApUtils {


    private static String filter = NettyConfig.EMPTY;

    public static String getFilter() {
        return filter;
    }// getFilter()

    public static void setFilter(String filter) {
        ApUtils.filter = filter;
    }// setFilter()

    public static boolean isFilterChanged(String filter) {
        // A null argument throws NullPointerException; the stored filter itself becomes null after
        // filterAps(null).
        return filter.equals(ApUtils.filter) ? false : true;
    }// isFilterChanged()

    /**
     * Filter records where MAC/IP/Status contains filter keyword.
     *
     * @param filter
     * @return
     */
    public static ObservableList<APModel> filterAps(String filter) {
        ObservableList<APModel> filtered = FXCollections.observableArrayList();
        ObservableList<APModel> discovered = ApRepository.getDisplayAps();
        // A null keyword returns the live display list itself rather than a copy, so later changes
        // to that list show through.
        if ( filter == null || filter == NettyConfig.EMPTY) {
            filtered = discovered;
        } else {
            if (!discovered.isEmpty()) {
                for (int i = 0; i < discovered.size(); i++) {
                    APModel ap = discovered.get(i);
                    // Case-insensitive substring test on MAC, IP and status; for example, keyword
                    // "pend" keeps every AP whose status contains "pending". An AP with a null
                    // MAC, IP or status throws here.
                    if ((ap.getMac().toLowerCase().indexOf(filter.toLowerCase()) > -1)
                            || (ap.getIp().toLowerCase().indexOf(filter.toLowerCase()) > -1)
                            || (ap.getStatus().toLowerCase().indexOf(filter.toLowerCase()) > -1)) {
                        filtered.add(ap);
                    }
                }
            }
        }
        setFilter(filter);
        return filtered;
    }// filterAps()

    /**
     * Return a random mac address which may not exist in reality.
     *
     * @return
     */
    public static String randomMac() {
        Random r = new Random();
        String base = "0123456789ABCDEF";
        StringBuffer sb = new StringBuffer();
        // Twelve hex digits with a colon after every second one except the last, giving a form
        // like 3F:A0:7C:11:02:9E.
        for (int i = 0; i < 12; i++) {
            sb.append(base.charAt(r.nextInt(16)));
            if ( i != 11) {
                if ( (i + 1) % 2 == 0 ) {
                    sb.append(":");
                }
            }
        }
        return sb.toString();
    }// randomMac()


    public static String randomIp() {
        Random r = new Random();

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 4; i++) {
            // Each octet is drawn from 0 to 254.
            sb.append(r.nextInt(255));
            if (i < 3) {
                sb.append(".");
            }
        }
        return sb.toString();
    }// randomIp()

    public static void fillMockAps() {

        int infoNum = 500;

        Random r = new Random();
        // Each generated AP gets one of these five status names at random, while all records share
        // the same model and version strings.
        String[] status = new String[]{"pending", "adopting", "setting_success", "configuring", "setting_fail"};

        for (int i = 0; i < infoNum; i++) {
            APModel apModel = new APModel(ApUtils.randomMac());
            apModel.setIp(ApUtils.randomIp());
            apModel.setModel("EAP 120");
            apModel.setSelected(false);
            apModel.setStatus(status[r.nextInt(5)]);
            apModel.setVersion("2.0.1 Build 20150527 Rel. 38456");
            ApRepository.scheduleAddOrUpdate(apModel);
        }

    }// fillMockAps()

    public static void printSample(String[] args) {
        System.err.println(ApUtils.randomMac());
        System.err.println(ApUtils.randomIp());
    }// printSample()
}// class ApUtils
