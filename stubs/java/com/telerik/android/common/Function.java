// Stand-in for Telerik Chart's Function: own minimal implementation for this app's callers.
package com.telerik.android.common;

/**
 * A function from T to R, used for axis label converters.
 */
public interface Function<T, R> {

    R apply(T argument);
}
