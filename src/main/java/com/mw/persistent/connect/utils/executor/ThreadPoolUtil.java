/*
 * Supplies fixed thread-pool sizing figures, with the core size scaled from the CPU count.
 */
package com.mw.persistent.connect.utils.executor;

public class ThreadPoolUtil {
	
	private static int cpuCoreNumber = Runtime.getRuntime().availableProcessors();
	
	/**线程等待时间*/
	private static int threadWaitTime = 2000;
	/**线程处于cpu 执行时间*/
	private static int threadCpuTime = 100;
	
	private static long keepAliveTime = 60 * 1000;
	
	public static int getCorePoolSize() {
		// Integer maths: (2000 + 100) / 100 = 21, so 8 cores gives 168.
		return ((threadWaitTime+threadCpuTime)/threadCpuTime)*cpuCoreNumber;
	}
	
	public static int getMaxMumPoolSize() {
		return 128;
	}
	
	public static int queueMumSize() {
		return 1024;
	}
	
	public static long keepAliveTime() {
		
		return keepAliveTime;
	}

}
