/*
 * Pairs an int count with a double time value; the constructor sets both through the setters, and
 * either can be changed afterward.
 */
package com.telmelio.servermonitorplus.activity;

/**
 * Detail 特定状态码次数 及匹配的日志
 */
public class CountResultforStatus {
    public CountResultforStatus(int count, double time) {
        setCount(count);
        setTimeLog(time);
    }

    private double timeLog;
    private int count;

    public double getTimeLog() {
        return timeLog;
    }

    public void setTimeLog(double timeLog) {
        this.timeLog = timeLog;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
