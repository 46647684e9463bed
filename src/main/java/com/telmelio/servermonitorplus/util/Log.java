/*
 * Routes logging through android.util.Log, with every method guarded by the LOG_ENABLE constant.
 * Overloads without a tag log under LOG_TAG; those that take a tag pass it straight through.
 */
package com.telmelio.servermonitorplus.util;

/**
 * Custom logging Class using android.util.Log
 *
 */
public class Log {
    
    /** Log tag. */
    public static final String LOG_TAG = "Server_Monitor";
    
    /** Whether logging is enabled. */
    public static final boolean LOG_ENABLE = true;
    
    public static void v(String logMe) {
	if (LOG_ENABLE) {
	    android.util.Log.v(LOG_TAG, logMe);
	}
    }
    
    public static void e(String logMe) {
	if (LOG_ENABLE) {
	    android.util.Log.e(LOG_TAG, logMe);
	}
    }
    
    public static void e(String logMe, Exception ex) {
	if (LOG_ENABLE) {
	    android.util.Log.e(LOG_TAG, logMe, ex);
	}
    }
    
    /**
     * Unlike e(String, Exception), this overload takes the tag as its first argument, not the
     * message.
     */
    public static void e(String logTag, String msg) {
    	if (LOG_ENABLE) {
    	    android.util.Log.e(logTag, msg);
    	}
    }
    
    
    
    public static void w(String msg) {
	if (LOG_ENABLE) {
	    android.util.Log.w(LOG_TAG, msg);
	}
    }
    public static void i(String logTag,String msg) {
    	if(LOG_ENABLE) {
    		android.util.Log.i(logTag, msg);
    	}
    }
    public static void i(String msg) {
    	if(LOG_ENABLE) {
    		android.util.Log.i(LOG_TAG, msg);
    	}
    }
    public static void d(String logTag,String msg) {
        	if(LOG_ENABLE) {
        		android.util.Log.d(logTag, msg);
        	}
    }
	public static void d(String msg) {
    	if(LOG_ENABLE) {
    		android.util.Log.d(LOG_TAG, msg);
    	}
    }
}
