// Stand-in for the vendor's cloud SDK, which cannot be had: only the members this project calls.
package com.tplink.eap.cloudsdk.util;

/**
 * An immutable pair.
 */
public class TwoTuple<A, B> {

    public final A first;
    public final B second;

    public TwoTuple(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
