package com.esri.elss;

/**
 * Simple information holder for an extent: x is longitude and y is latitude.
 */
public class EnvelopeInfo {

    private double xMin;
    private double yMin;
    private double xMax;
    private double yMax;

    public EnvelopeInfo(double xMin, double yMin, double xMax, double yMax) {
        this.xMin = xMin;
        this.yMin = yMin;
        this.xMax = xMax;
        this.yMax = yMax;
    }

    public double getxMin() {
        return xMin;
    }

    public double getyMin() {
        return yMin;
    }

    public double getxMax() {
        return xMax;
    }

    public double getyMax() {
        return yMax;
    }
}
