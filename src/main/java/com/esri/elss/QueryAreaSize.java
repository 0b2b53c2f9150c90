/*
 * Size in meters where -2 (N_A) means undefined and -1 (INFINITE) means unlimited; isDefined and
 * isInfinite compare meters against these two values.
 */
package com.esri.elss;

public class QueryAreaSize {

    /**
     * Undefined size.
     */
    public final static double N_A = -2;

    /**
     * Unlimited size.
     */
    public final static double INFINITE = -1;

    private double meters = N_A;

    public double getMeters() {
        return meters;
    }

    boolean isDefined() {
        return meters != N_A;
    }

    boolean isInfinite() {
        return meters == INFINITE;
    }

    public QueryAreaSize(double meters) {
        this.meters = meters;
    }

}
