/*
 * Radio modes, each tied to the integer code held in value.
 */
package com.elranex.eap.domain.eap.bean;

public enum RadioMode {
    N(2), B_G(3), B_G_N(4), A(5), A_N(7), AC(8), N_AC(9), A_N_AC(10);

    public final int value;

    RadioMode(int value) {
        this.value = value;
    }


}
