// Stand-in for Telerik Chart's RadRect: own minimal implementation for this app's callers.
package com.telerik.android.common.math;

/**
 * A rectangle given by its top-left corner, width and height, for example the pixels a data
 * point takes on a chart.
 */
public class RadRect {

    private final double mX;
    private final double mY;
    private final double mWidth;
    private final double mHeight;

    public RadRect(double x, double y, double width, double height) {
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
    }

    public double getX() {
        return mX;
    }

    public double getY() {
        return mY;
    }

    public double getWidth() {
        return mWidth;
    }

    public double getHeight() {
        return mHeight;
    }
}
