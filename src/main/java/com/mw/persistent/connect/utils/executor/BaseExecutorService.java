/*
 * Lazily builds three process-wide executors and hands out the same instance on every later call:
 * a cached pool, a single-thread executor and a pool configured from builder defaults. Each getter
 * uses double-checked locking on the class object, so concurrent first calls still create only one
 * executor per field.
 */
package com.mw.persistent.connect.utils.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BaseExecutorService {
	
	/**
	 * Volatile so that a thread passing the unlocked null check sees a fully constructed executor.
	 */
	static volatile ExecutorService cachedExecutorService;
	
	static volatile ExecutorService singleThreadExecutorService;

	static volatile ExecutorService baseThreadPoolExecutorService;
	
	public static ExecutorService getCachedThreadPool() {
		// The outer check skips locking once set; the inner one stops a thread that waited on the
		// lock from building a second pool.
		if(cachedExecutorService == null) {
			synchronized(BaseExecutorService.class) {
				if(cachedExecutorService == null) {
					cachedExecutorService = Executors.newCachedThreadPool();
				}
			}
		}
		return cachedExecutorService;
	}
	
	public static ExecutorService getSingleThreadExecutor() {
		if(singleThreadExecutorService == null) {
			synchronized(BaseExecutorService.class) {
				if(singleThreadExecutorService == null) {
					singleThreadExecutorService = Executors.newSingleThreadExecutor();
				}
			}
		}
		return singleThreadExecutorService;
	}
	
	public static ExecutorService getMiniThreadPoolExecutor() {
		if(baseThreadPoolExecutorService == null) {
			BaseThreadPoolExecutorConfiguration baseThreadPoolExecutorConfiguration;
			synchronized(BaseExecutorService.class) {
				if(baseThreadPoolExecutorService == null) {
					// Pool sizes, keep-alive, queue and rejection handler all come from the
					// builder's default settings.
					baseThreadPoolExecutorConfiguration = new BaseThreadPoolExecutorConfiguration.Builder().build();
					baseThreadPoolExecutorService = new BaseThreadPoolExecutor(baseThreadPoolExecutorConfiguration.corePoolSize,
							baseThreadPoolExecutorConfiguration.maximumPoolSize, baseThreadPoolExecutorConfiguration.keepAliveTime,
							baseThreadPoolExecutorConfiguration.unit, baseThreadPoolExecutorConfiguration.workQueue,
							baseThreadPoolExecutorConfiguration.handler);
					
				}
			}
		}
		return baseThreadPoolExecutorService;
	}
	
}
