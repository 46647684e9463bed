// Stand-in for Telerik Chart's PaletteEntry: own minimal implementation for this app's callers.
package com.telerik.widget.palettes;

/**
 * The fill and stroke colour a chart gives one series (or one pie slice).
 */
public class PaletteEntry {

    private int mFill;
    private int mStroke;

    PaletteEntry(int fill, int stroke) {
        mFill = fill;
        mStroke = stroke;
    }

    public int getFill() {
        return mFill;
    }

    public void setFill(int fill) {
        mFill = fill;
    }

    public int getStroke() {
        return mStroke;
    }

    public void setStroke(int stroke) {
        mStroke = stroke;
    }
}
