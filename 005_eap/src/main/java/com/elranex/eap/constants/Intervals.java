/*
 * Three fixed integer delay and timeout constants, inlined into callers when compiled.
 */
package com.elranex.eap.constants;

public class Intervals {

    public static final int shortDelay = 300;
    public static final int longTimeout = 300000;
    public static final int mediumTimeout = 30000;

}
