/*
 * Checks that PeriodicTaskUtils runs a boolean monitor, a value monitor and a plain scheduled task
 * repeatedly in the background. Latches with a five-second limit let each test finish as soon as
 * the runs happen, without fixed sleeps.
 */
package oracle.retail.xcenter.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class PeriodicTaskUtilsTest {

	@Test
	void monitorFiresCallbackWhenSupplierSaysSo() throws Exception {
		CountDownLatch fired = new CountDownLatch(1);
		// The supplier always says true, so the callback fires at the first check.
		PeriodicTaskUtils.monitor(() -> true, fired::countDown, 0, 20);
		assertTrue(fired.await(5, TimeUnit.SECONDS));
	}

	@Test
	void valueMonitorFiresOnNewValueOnly() throws Exception {
		AtomicInteger reads = new AtomicInteger();
		// The callback runs off the test thread, so the list must be safe to share.
		List<String> seen = new CopyOnWriteArrayList<>();
		CountDownLatch settled = new CountDownLatch(6);
		// Starting from "a", reads 1 and 2 give "a" and every later read gives "b". After six
		// reads exactly one change has been seen, so the callback fires on a new value only, not
		// on each "b".
		PeriodicTaskUtils.monitor("a", () -> {
			settled.countDown();
			return reads.incrementAndGet() < 3 ? "a" : "b";
		}, seen::add, 0, 20);
		assertTrue(settled.await(5, TimeUnit.SECONDS));
		assertEquals(List.of("b"), seen);
	}

	@Test
	void scheduleRunsRepeatedly() throws Exception {
		CountDownLatch runs = new CountDownLatch(3);
		PeriodicTaskUtils.schedule(runs::countDown, 0, 20);
		assertTrue(runs.await(5, TimeUnit.SECONDS));
	}
}
