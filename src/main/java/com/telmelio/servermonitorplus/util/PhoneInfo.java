/*
 * Returns the device's first non-loopback network address in interface order, as an IPv4 or an
 * IPv6 string as requested, or null when none matches.
 */
package com.telmelio.servermonitorplus.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

	public class PhoneInfo{
	  
		public static String getIPAddress(boolean useIPv4) {
			String hostAddr ;
			try {
			    List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			    for (NetworkInterface intf : interfaces) {
		            List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
		            for (InetAddress addr : addrs) {
		                if (!addr.isLoopbackAddress()) {
		                    hostAddr = addr.getHostAddress();
		                    // A colon anywhere in the text marks the address as IPv6.
		                    boolean isIPv4 = hostAddr.indexOf(':')<0;
		                    if (useIPv4) {
		                        if (isIPv4) 
		                            return hostAddr; 
		                    } else {
		                        if (!isIPv4) {
		                            // 去掉IPv6地址中的区域标识
		                            int delim = hostAddr.indexOf('%'); 
		                            return delim<0 ? hostAddr.toUpperCase() : 
		                                             hostAddr.substring(0,delim).toUpperCase();
		                        }
		                    }
		                }
		            }
		        }
			} catch (Exception ex) {
			} 
			// Reached when no address matches or when enumeration throws; both cases return null.
			return null;		
		} 
	 }
