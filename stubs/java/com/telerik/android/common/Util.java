// Stand-in for Telerik Chart's Util: own minimal implementation for this app's callers.
package com.telerik.android.common;

import android.graphics.RectF;

import com.telerik.android.common.math.RadRect;

public class Util {

    public static RectF convertToRectF(RadRect rect) {
        return new RectF((float) rect.getX(), (float) rect.getY(),
                (float) (rect.getX() + rect.getWidth()), (float) (rect.getY() + rect.getHeight()));
    }
}
