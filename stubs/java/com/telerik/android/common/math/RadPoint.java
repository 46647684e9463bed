// Stand-in for Telerik Chart's RadPoint: own minimal implementation for this app's callers.
package com.telerik.android.common.math;

/**
 * A point, for example a chart's pan offset in pixels.
 */
public class RadPoint {

    private final double mX;
    private final double mY;

    public RadPoint(double x, double y) {
        mX = x;
        mY = y;
    }

    public double getX() {
        return mX;
    }

    public double getY() {
        return mY;
    }
}
