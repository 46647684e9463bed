/*
 * Checks whether a host is reachable, either by running the system ping command once per attempt
 * or by opening a TCP connection to a port. On failure each method retries by calling itself with
 * one fewer attempt. pingHost starts ping, hands its output and error streams to two StreamGobbler
 * threads and starts a watchdog thread, then waits for the exit code; only the error stream's text
 * is stored through PublicFunction.setLog. testPort stores each failed attempt's exception message
 * the same way and reports success or failure as SERVER_NORMAL or SERVER_ERROR. serverMonitor and
 * createTime pass through unchanged, so every log row of one check shares them.
 */
package com.telmelio.servermonitorplus.util;

import com.telmelio.servermonitorplus.ServerMonitorPlus;
import com.telmelio.servermonitorplus.provider.LogInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class ServerPing {
	
	/**
	 * Returns ping's exit code, which is 0 when a reply came, or -1 if starting or waiting failed.
	 * A reTry of 1 or less gives one attempt; reTry 3 with a host that never answers runs ping
	 * three times, each time with its own gobblers and watchdog.
	 */
	public static int pingHost(final String site, final int timeout, final int reTry, final ServerMonitorPlus serverMonitor,
			final long createTime) {
		// Each call keeps its own status, so checks run side by side never return another's.
		final int[] status = {-1};//服务器状态
		try {
			// A leading dash would be read by ping as an option. The thrown exception lands in the
			// generic catch below, is logged and leaves the status at -1. A null site reaches the
			// command as the text "null".
			if (site != null && site.startsWith("-")) {
				throw new IllegalArgumentException("invalid host: " + site);
			}
			// Passing an array runs ping directly with no shell, so the host stays a single
			// argument; -c 1 sends one packet, and timeout also goes to -w.
			String[] command = {"ping", "-c", "1", "-w", String.valueOf(timeout), String.valueOf(site)};
			final Process p = Runtime.getRuntime().exec(command);
			
			
			// any output?
			StreamGobbler outputGobbler = new StreamGobbler(p.getInputStream(), "OUTPUT", serverMonitor, createTime);
			
			// any error message?
			StreamGobbler errorGobbler = new StreamGobbler(p.getErrorStream(), "ERROR", serverMonitor, createTime);

			// kick them off  
			errorGobbler.start();
			// Both pipes are read on their own threads, so ping cannot stall on a full pipe while
			// this thread waits for it.
			outputGobbler.start();
			
			
			// kill the ping process once the timeout has elapsed
			new Thread() {
				// Watchdog: after sleeping timeout milliseconds it destroys ping and forces this
				// call's status to -1, even if ping already exited.
				public void run() {
					try {
						sleep(timeout);
						p.destroy();
						status[0] = -1;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				};
				
			}.start();
			
			
			// Exit code 0 means ping got a reply.
			status[0] = p.waitFor();   
			// The error text is stored before the result, so the result's log row keeps it.
			errorGobbler.join();
			
			if (status[0] != 0) {   
				// exitValue can be read here without throwing, since waitFor has already returned.
				Log.e("执行ping \"" + site + "\"时返回值="+ p.exitValue());
				// The value returned below is that of the last attempt.
				if (reTry > 1) {
					status[0] = pingHost(site, timeout, reTry-1, serverMonitor, createTime);
				}
			}
		} catch (IOException e) {
			 Log.e(e.getMessage());
		} 	catch (Exception e) {
			 Log.e(e.getMessage());
		} 
		
		Log.d(site + "服务器状态：", "" + status[0] );
		return status[0] ;
	}
	
	/**
	 * Result codes of testPort; pingHost returns raw exit codes instead.
	 */
	public static final int SERVER_NORMAL = 1000;
	public static final int SERVER_ERROR = 1001;
	/**
	 * 判断主机指定端口是否打开
	 * @param site  主机名或Ip
	 * @param port  端口
	 * @param timout  超时参数（毫秒）
	 * @param reTry 重试次数
	 */
	public static int testPort(final String site, final int port, final int timout, final int reTry, final ServerMonitorPlus serverMonitor,
			final long createTime) {
		
		// Starts as failure, so any path that never connects returns SERVER_ERROR unless a retry
		// replaces it.
		int result = SERVER_ERROR;
		Socket nSocket = null;
		
		try {
			
			Log.d("socket tcp test :" + port);
			nSocket = new Socket();
			// connect blocks for up to timout milliseconds; a timeout of 0 waits without limit.
			nSocket.connect(new InetSocketAddress(site, port), timout);
			Log.d("网站端口检测", site + ": " + port + " is open");
			result =  SERVER_NORMAL;
			
		} catch (SocketTimeoutException e) {
			// The two IOException subtypes are caught before IOException itself, as Java requires.
			// Each branch logs the message, stores it as a LogInfo row and retries with one fewer
			// attempt. Example: with reTry 2, a first attempt that times out and a second that
			// connects, one row is stored and 1000 is returned.
			Log.e("connect timeout" + e.getMessage());
			LogInfo logInfo = new LogInfo(0,0, "", 0, 0, createTime, "" + e.getMessage(), 0, "", 0);
			PublicFunction.setLog(serverMonitor, createTime, logInfo);
			if (reTry > 1) {
				result = testPort(site, port, timout, reTry - 1, serverMonitor, createTime);
			}
		} catch (ConnectException e) {
			Log.e("connectE" + e.getMessage());
			LogInfo logInfo = new LogInfo(0,0, "", 0, 0, createTime, "" + e.getMessage(), 0, "", 0);
			PublicFunction.setLog(serverMonitor, createTime, logInfo);
			if (reTry > 1) {
				result = testPort(site, port, timout, reTry - 1, serverMonitor, createTime);
			}
		}catch (IOException e) {    
			Log.e("IOe" + e.getMessage());
			LogInfo logInfo = new LogInfo(0,0, "", 0, 0, createTime, "" + e.getMessage(), 0, "", 0);
			PublicFunction.setLog(serverMonitor, createTime, logInfo);
			if (reTry > 1) {
				result = testPort(site, port, timout, reTry - 1, serverMonitor, createTime);
			}
		} 	catch (Exception e) {
			// Runtime failures, such as a port outside 0 to 65535 rejected by InetSocketAddress,
			// land here and follow the same store-and-retry steps.
			result = SERVER_ERROR;
			LogInfo logInfo = new LogInfo(0,0, "", 0, 0, createTime, "" + e.getMessage(), 0, "", 0);
			PublicFunction.setLog(serverMonitor, createTime, logInfo);
			if (reTry > 1) {
				result = testPort(site, port, timout, reTry - 1, serverMonitor, createTime);
			}
		} finally {
			Log.d("finally");
			Log.d("  tcp connected :   " + nSocket.isConnected());
			// Each recursive attempt owns its own socket, so this closes only the one opened by
			// this call, after any retry has already returned.
			if (nSocket != null && ! nSocket.isClosed()) {
				try {
					nSocket.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
		return result;
	}
	
	/**
	 * Reads one process stream to its end on its own thread and echoes each line to standard
	 * output with its type prefix.
	 */
	static class StreamGobbler extends Thread {
		InputStream is;
		String type;
		ServerMonitorPlus serverMonitor;
		long createTime;

		StreamGobbler(InputStream is, String type, ServerMonitorPlus serverMonitor, long createTime) {
			this.is = is;
			this.type = type;
			this.serverMonitor = serverMonitor;
			this.createTime = createTime;
		}

		public void run() {
			InputStreamReader isr = null;
			BufferedReader br = null;
			try {
				isr = new InputStreamReader(is);
				br = new BufferedReader(isr);
				String line = null;
				String log = "";
				while ((line = br.readLine()) != null) {
					System.out.println(type + ">" + line);
					log += (type + ">" + line + "\n");
				}
				// Only non-empty ERROR output is stored, as one LogInfo row holding all the lines;
				// OUTPUT text is printed and then dropped.
				if(!log.equals("")){
					if(type.equals("ERROR")){
						LogInfo logInfo = new LogInfo(0,0, "", 0, 0, createTime, log, 0, "", 0);
						PublicFunction.setLog(serverMonitor, createTime, logInfo);
					}
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} finally {
				try {
					// Closing the BufferedReader also closes the wrapped reader and its stream.
					br.close();
					isr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
	}
	
}
