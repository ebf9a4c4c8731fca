package com.mw.persistent.connect.utils.executor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Settings of a BaseThreadPoolExecutor: sizes and keep-alive (in milliseconds) from ThreadPoolUtil,
 * a queue bounded at ThreadPoolUtil.queueMumSize(), and a handler that rejects with an exception.
 */
public class BaseThreadPoolExecutorConfiguration {

	final int corePoolSize = ThreadPoolUtil.getCorePoolSize();
	final int maximumPoolSize = ThreadPoolUtil.getMaxMumPoolSize();
	final long keepAliveTime = ThreadPoolUtil.keepAliveTime();
	final TimeUnit unit = TimeUnit.MILLISECONDS;
	final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(ThreadPoolUtil.queueMumSize());
	final RejectedExecutionHandler handler = new ThreadPoolExecutor.AbortPolicy();

	private BaseThreadPoolExecutorConfiguration() {}

	public static class Builder {
		public BaseThreadPoolExecutorConfiguration build() {
			return new BaseThreadPoolExecutorConfiguration();
		}
	}
}
