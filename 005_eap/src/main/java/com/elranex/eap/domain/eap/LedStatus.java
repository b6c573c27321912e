/*
 * Names the LED modes stored as integers in Ap.ledStatus; getByVal maps a stored integer back to a
 * constant, returning null when it matches none.
 */
package com.elranex.eap.domain.eap;

public enum LedStatus {
	Off(0),On(1),Site(2);
	public final int val;
	LedStatus(int v){
	    val = v;
    }
	public static LedStatus getByVal(int val){
	    switch (val){
            case 0:
                return Off;
            case 1:
                return On;
            case 2:
                return Site;
            default:
                return null;
        }
    }
}
