package com.mw.persistent.connect.utils.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class BaseExecutorServiceTest {

	@Test
	public void miniPoolIsOneSizedFromThreadPoolUtilAndRunsTasks() throws Exception {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) BaseExecutorService.getMiniThreadPoolExecutor();

		assertSame(pool, BaseExecutorService.getMiniThreadPoolExecutor());
		assertEquals(ThreadPoolUtil.getCorePoolSize(), pool.getCorePoolSize());
		assertEquals(ThreadPoolUtil.getMaxMumPoolSize(), pool.getMaximumPoolSize());
		assertEquals(ThreadPoolUtil.keepAliveTime(), pool.getKeepAliveTime(TimeUnit.MILLISECONDS));
		assertEquals(ThreadPoolUtil.queueMumSize(), pool.getQueue().remainingCapacity());
		assertEquals("ran", pool.submit(() -> "ran").get(5, TimeUnit.SECONDS));
	}
}
