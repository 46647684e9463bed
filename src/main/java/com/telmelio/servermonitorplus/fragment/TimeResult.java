/*
 * Pairs a Calendar time with a result compressed onto a banded scale, where each tenfold range
 * above 100 fills a band 100 units wide.
 */
package com.telmelio.servermonitorplus.fragment;

import java.util.Calendar;

public class TimeResult {

	private double result;
	private Calendar time;
	
	private double Maxresult;
	
	public TimeResult(Calendar time, double result) {
		setTime(time);
		setResult(result);		
	}
	
	public double getResult() {
		return result;
	}
	
	/**
	 * For example, 250 becomes 100 + 25 = 125 and 5000 becomes 200 + 50 = 250. Bands meet at their
	 * edges, since 1000 gives 200 either way. Values at or below 100, negatives included, are kept
	 * as they are.
	 */
	public void setResult(double result) {
		if (result<=100) {			
			this.result = result;	
		} else if (result>100 && result<=1000) {
			this.result = 100 + (result/10);
		}	 else if (result>1000 && result<=10000) {
			this.result = 200 + (result/100);
		} else if (result>10000 && result<=100000) {
			this.result = 300 + (result/1000);
		} else if (result>100000 && result<=1000000) {
			this.result = 400 + (result/10000);
		} else {
			this.result = 500+(result/100000);
		}
	
		
	}

	public Calendar getTime() {
		return time;
	}

	public void setTime(Calendar time) {
		this.time = time;
	}

}
