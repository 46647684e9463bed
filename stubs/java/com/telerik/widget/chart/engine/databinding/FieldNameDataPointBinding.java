// Stand-in for Telerik Chart's FieldNameDataPointBinding: own minimal implementation for this app's callers.
package com.telerik.widget.chart.engine.databinding;

import java.lang.reflect.Field;

/**
 * Binds to a field of the item's class (private fields too), or to its getter when there is no
 * such field.
 */
public class FieldNameDataPointBinding extends DataPointBinding {

    private final String mFieldName;

    public FieldNameDataPointBinding(String fieldName) {
        mFieldName = fieldName;
    }

    @Override
    public Object getValue(Object item) {
        if (item == null) {
            return null;
        }
        for (Class<?> type = item.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(mFieldName);
                field.setAccessible(true);
                return field.get(item);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                break;
            }
        }
        return PropertyNameDataPointBinding.callGetter(item, mFieldName);
    }
}
