package com.elranex.eap.ui.discoveryutility.util;

/**
 * Writes utility diagnostics to the console.
 */
public class ConsoleLog {

    /**
     * Prints the message as one line on standard output.
     *
     * @param message the text to print
     */
    public static void log(String message) {
        // The message is printed as given, with no prefix; a null message prints as the text null.
        System.out.println(message);
    }

}
