// Stand-in for Telerik Chart's ObservableCollection: own minimal implementation for this app's callers.
package com.telerik.android.common;

import java.util.ArrayList;

/**
 * A list of chart parts (series, annotations, behaviors, brushes). A chart that owns one redraws
 * when it changes.
 */
public class ObservableCollection<E> extends ArrayList<E> {
}
