/*
 * Pairs a category name with a count, held either as an int or as a double depending on which
 * constructor is used. Equality, hashing and the text form all cover the name and both numbers.
 */
package com.telmelio.servermonitorplus.provider;

import java.util.Objects;

public class CountForStatus {
    private String categoryName;
    private int value;
    private double doubleValue;

    /**
     * doubleValue stays 0.0 here.
     */
    public CountForStatus(String categoryName, int value) {
        this.categoryName = categoryName;
        this.value = value;
    }
    /**
     * value stays 0 here, so new CountForStatus("a", 0) equals new CountForStatus("a", 0.0), since
     * each leaves its other number at zero.
     */
    public CountForStatus(String categoryName, double value) {
        this.categoryName = categoryName;
        this.doubleValue = value;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public double getDoubleValue() {
        return doubleValue;
    }

    public void setDoubleValue(double doubleValue) {
        this.doubleValue = doubleValue;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CountForStatus that = (CountForStatus) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0, unlike ==, and
        // this keeps equals consistent with hashCode.
        return value == that.value &&
                Double.compare(that.doubleValue, doubleValue) == 0 &&
                Objects.equals(categoryName, that.categoryName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(categoryName, value, doubleValue);
    }

    @Override
    public String toString() {
        return "CountForStatus{" +
                "categoryName='" + categoryName + '\'' +
                ", value=" + value +
                ", doubleValue=" + doubleValue +
                '}';
    }

}
