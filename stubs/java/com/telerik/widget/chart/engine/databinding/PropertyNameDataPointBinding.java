// Stand-in for Telerik Chart's PropertyNameDataPointBinding: own minimal implementation for this app's callers.
package com.telerik.widget.chart.engine.databinding;

import java.lang.reflect.Method;

/**
 * Binds to a property by calling its getter: the name "Time" calls getTime(). A Number item is
 * its own value.
 */
public class PropertyNameDataPointBinding extends DataPointBinding {

    private final String mPropertyName;

    public PropertyNameDataPointBinding(String propertyName) {
        mPropertyName = propertyName;
    }

    @Override
    public Object getValue(Object item) {
        if (item == null || item instanceof Number) {
            return item;
        }
        return callGetter(item, mPropertyName);
    }

    static Object callGetter(Object item, String name) {
        String getter = "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        try {
            Method method = item.getClass().getMethod(getter);
            method.setAccessible(true);
            return method.invoke(item);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
