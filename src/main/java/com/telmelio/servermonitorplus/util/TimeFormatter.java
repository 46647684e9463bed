/*
 * Turns millisecond counts into duration strings, and Date values into text built from one of
 * three date patterns chosen by index. lastTimeFormat and TimeFormat treat their argument as an
 * elapsed span. format and getLocalTime format an instant with SimpleDateFormat, and format gets
 * its date part from getDateFormat.
 */
package com.telmelio.servermonitorplus.util;

import android.content.Context;
import android.content.res.Configuration;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeFormatter {
	public static final String TIME_24_HOUR = "HH:mm";
	public static final String TIME_12_HOUR = "hh:mm a";
	
	public static String TIME_WIHT_MOUTH_24_HOUR = "MM/dd HH:mm:ss";
	public static String TIME_WIHT_MOUTH_12_HOUR = "MM/dd hh:mm:ss a";
	
	public static String DATE_FORMAT = "MM/dd";

	public static String DATE_TIME = "yyyy-MM-dd HH:mm";
	
	/**
	 * Builds a compact span. For 90061000 ms, 90061 s gives 1 d, 25 h mod 24 = 1 h, 1501 m mod 60
	 * = 1 m and 1 s, so "1 d 1 h 1 m 1 s ". Zero days, hours or minutes are left out, but seconds
	 * always appear, so 0 gives "0 s ". The result ends with a space.
	 */
	public static String lastTimeFormat(long time){
		long second = time / 1000;
		int days = (int) (second / 60 / 60 / 24);
		int hours = (int) (second / 60 / 60 % 24);
		int mins = (int) (second / 60 % 60);
		String timeString = "";
		String hourString = "";
		String minOrsecondString = "";
		
		if(days > 0){
			timeString = String.valueOf(days) + " d "; 
		}
		
		if(hours > 0){
			hourString = hours + " h ";
		}
		
		if(mins > 0){
			minOrsecondString += (mins + " m ");
		}
		
		minOrsecondString += (second % 60 + " s ");
		
		timeString = timeString + hourString + minOrsecondString;
		return timeString;
	}
	
	/**
	 * Gives a zero-padded HH:MM:SS clock in which hours wrap at 24 and whole days are dropped.
	 * 3725000 ms is 3725 s and gives 01:02:05, while 90061000 ms also gives 01:01:01. Any part
	 * that is zero or less prints as 00.
	 */
	public static String TimeFormat(long time){
		long second = time / 1000;
		int hours = (int) (second / 60 / 60 % 24);
		int mins = (int) (second / 60 % 60);
		int second1 = (int) (second % 60);
		String hourString = "";
		String minOrsecondString = "";
		String secOrsecondString = "";
		
		if(hours < 10){
			if(hours>0){
				hourString = "0"+hours+":";
			}else{
				hourString = "00:";
			}
		}else{
			if(hours>0){
				hourString = hours+":";
			}else{
				hourString = "00:";
			}
		}

		if(mins < 10){
			if(mins>0){
				minOrsecondString = "0"+mins+":";
			}else{
				minOrsecondString = "00:";
			}
		}else{
			if(mins>0){
				minOrsecondString = mins+":";
			}else{
				minOrsecondString = "00:";
			}
		}
		
		if(second1 < 10){
			if(second1>0){
				secOrsecondString = "0"+second1;
			}else{
				secOrsecondString = "00";
			}
		}else{
			if(second1>0){
				secOrsecondString = second1+"";
			}else{
				secOrsecondString = "00";
			}
		}
		
		String timeString = hourString + minOrsecondString + secOrsecondString;
		return timeString;
	}
	
	/**
	 * 返回时间格式
	 * @param datetime时间
	 * @param dateFormat 日期格式
	 */
	public static String format(boolean is24HoursFormat, Date datetime, int dateFormat){
		// The time part is appended to the chosen date pattern, so dateFormat 1 with 24-hour
		// output gives MM/dd/yyyy HH:mm:ss. SimpleDateFormat here uses the default locale and time
		// zone.
		String datefString = getDateFormat(dateFormat, false);
		String datetimeFormat24Hours = datefString + " HH:mm:ss";
		String datetimeFormat = datefString +" hh:mm:ss a"; 
		
		SimpleDateFormat dateTimeFormat24HoursDateFormat = new SimpleDateFormat(datetimeFormat24Hours);
		SimpleDateFormat datetimeFormatDateFormat = new SimpleDateFormat(datetimeFormat);
		
		return is24HoursFormat ? dateTimeFormat24HoursDateFormat.format(datetime) : datetimeFormatDateFormat.format(datetime);
	}

	/*
	 * 获取时间格式
	 * @param num 日期列表位置
	 * @param isExample 是否为例子显示
	 */
	public static String getDateFormat(int num, boolean isExample){
		// With isExample true it returns a fixed sample date for showing the choice, instead of
		// the pattern. Index 0 and any unknown index give the year-first form.
		String datefString = "";
		switch(num){
			case 0:
				datefString = isExample ? "2013/05/28" : "yyyy/MM/dd";
				break;
			case 1:
				datefString = isExample ? "05/28/2013" : "MM/dd/yyyy";
				break;
			case 2:
				datefString = isExample ? "28/05/2013" : "dd/MM/yyyy";
				break;
			default: 
				datefString = isExample ? "2013/05/28" : "yyyy/MM/dd";
		}
		return datefString;
	}

	/**
	 * 根据传入的UTC的毫秒数返回当前时区的日期字符串
	 * 
	 * @param utcTimeInMillisecond
	 *            UTC毫秒数
	 * @return 返回当前时区的日期字符串
	 */
	public static String getLocalTime(long utcTimeInMillisecond, Context context ,String mode ) {

		Date date = new Date(utcTimeInMillisecond);
		Configuration userConfig = new Configuration();
		Settings.System.getConfiguration(context.getApplicationContext().getContentResolver(), userConfig);
		// Settings.System.getConfiguration leaves the locale null, so the calendar takes the
		// default one; only its time zone, the device default, is used.
		Calendar cal = Calendar.getInstance();
		TimeZone timeZone = cal.getTimeZone();

		// mode is the SimpleDateFormat pattern; the Date built from the UTC milliseconds is
		// rendered in the device's default time zone.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				mode, Locale.getDefault());
		simpleDateFormat.setTimeZone(timeZone);
		return simpleDateFormat.format(date);
	}
}
