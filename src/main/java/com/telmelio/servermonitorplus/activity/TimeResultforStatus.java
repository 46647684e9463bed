/*
 * Pairs a Calendar timestamp with a double result value. Both are set through the public setters
 * in the constructor and can be replaced afterwards.
 */
package com.telmelio.servermonitorplus.activity;

import java.util.Calendar;

public class TimeResultforStatus {
    private double result;
    private Calendar time;

    public TimeResultforStatus(Calendar time, double result) {
        this.setTime(time);
        this.setResult(result);
    }

    public double getResult() {
        return result;
    }

    public void setResult(double result) {
        this.result = result;
    }

    public Calendar getTime() {
        return time;
    }

    public void setTime(Calendar time) {
        this.time = time;
    }

}
