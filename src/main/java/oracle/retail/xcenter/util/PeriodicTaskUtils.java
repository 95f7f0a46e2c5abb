/*
 * Runs recurring background jobs on one shared daemon thread. There are three kinds: condition
 * monitors that fire a callback when a check returns true, value monitors that fire when a polled
 * value changes, and plain repeating tasks. Every job uses fixed-delay scheduling, so each
 * interval counts from the end of the previous run, and a slow job delays every other job on the
 * thread. shutdown stops the shared executor for all callers, after which further scheduling is
 * rejected.
 */
package oracle.retail.xcenter.util;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PeriodicTaskUtils {
	private static final Logger LOG = LogManager.getLogger(PeriodicTaskUtils.class);
	/**
	 * The thread is a daemon, so it does not keep the JVM alive if shutdown is never called.
	 */
	private static final ScheduledExecutorService EXECUTOR =
		Executors.newSingleThreadScheduledExecutor(new BasicThreadFactory.Builder()
				  													.namingPattern("PeriodicTask-%d")
				  													.daemon(true)
				  													.build());

	/**
	 * These are read from system properties once, when the class loads, and are in milliseconds.
	 */
	public static final long DEFAULT_MONITOR_INTERVAL = Long.getLong("default.monitor.interval", 300000L);	// 5 minutes
	public static final long DEFAULT_TASK_INTERVAL 	  = Long.getLong("default.task.interval", 300000L);		// 5 minutes
	private static final int DEFAULT_SHUTDOWN_EXECUTOR_TIMEOUT_SEC = 30;

	public static void monitor(BooleanSupplier argSupplier, Runnable argCallback) {
		monitor(argSupplier, argCallback, DEFAULT_MONITOR_INTERVAL, DEFAULT_MONITOR_INTERVAL);
	}

	public static void monitor(BooleanSupplier argSupplier, Runnable argCallback, long argInitialDelayMillis, long argDelayMillis) {
		// Exceptions are caught inside the task because a fixed-delay task that throws is
		// cancelled and never runs again.
		EXECUTOR.scheduleWithFixedDelay(() -> {
			try {
				LOG.debug("Reading {}", argSupplier);

				if (argSupplier.getAsBoolean()) {
					LOG.debug("Firing {}", argCallback);
					argCallback.run();
				}
			} catch (Throwable t) {
				LOG.catching(t);
			}
		}, argInitialDelayMillis, argDelayMillis, TimeUnit.MILLISECONDS);

	}

	public static <T> void monitor(T argInitialValue, Supplier<T> argSupplier, Consumer<T> argCallback) {
		monitor(argInitialValue, argSupplier, argCallback, DEFAULT_MONITOR_INTERVAL, DEFAULT_MONITOR_INTERVAL);
	}

	public static <T> void monitor(T argInitialValue, Supplier<T> argSupplier, Consumer<T> argCallback, long argInitialDelayMillis, long argDelayMillis) {
		EXECUTOR.scheduleWithFixedDelay(new Runnable() {
			private T _lastValue = argInitialValue;

			@Override
			public void run() {
				try {
					LOG.debug("Reading {}", argSupplier);
					T value = argSupplier.get();
					// A null reading is ignored and keeps the previous value. _lastValue is
					// updated only after the callback returns, so a failed callback fires again at
					// the next check. For example, with initial value "a", a reading of "a" does
					// nothing, while a reading of "b" calls back with "b" and stores it.
					if (value != null && !Objects.equals(_lastValue, value)) {
						LOG.debug("Firing {}", argCallback);
						argCallback.accept(value);
						_lastValue = value;
					}
				} catch (Throwable t) {
					LOG.catching(t);
				}
			}
		}, argInitialDelayMillis, argDelayMillis, TimeUnit.MILLISECONDS);

	}

	public static void schedule(Runnable argRunnable) {
		schedule(argRunnable, DEFAULT_TASK_INTERVAL, DEFAULT_TASK_INTERVAL);
	}

	public static void schedule(Runnable argRunnable, long argInitialDelayMillis, long argDelayMillis) {
		// Unlike the monitor tasks, this runnable is not wrapped, so an exception it throws stops
		// all of its later runs.
		EXECUTOR.scheduleWithFixedDelay(argRunnable, argInitialDelayMillis, argDelayMillis, TimeUnit.MILLISECONDS);
	}

	public static void shutdown() {
		LOG.info("Starting graceful termination of PeriodicTaskUtils (e.g. logging config, datasource config, thread config, etc)");
		EXECUTOR.shutdown();
		try {
			if (!EXECUTOR.awaitTermination(DEFAULT_SHUTDOWN_EXECUTOR_TIMEOUT_SEC, TimeUnit.SECONDS)) {
				shutdownExecutorServiceNow();
			}
		} catch (InterruptedException ex) {
			LOG.error("Unable to gracefully terminate PeriodicTaskUtils due to {}.  Forced termination begins now",
					ex.getMessage(), ex);
			shutdownExecutorServiceNow();
			// Restores the interrupt flag that was cleared when the exception was thrown.
			Thread.currentThread().interrupt();
		}
		LOG.info("Completed termination of PeriodicTaskUtils; Allowing shutdown to continue");
	}

	private static void shutdownExecutorServiceNow() {
		LOG.warn("PeriodicTaskUtils didn't stop after waiting {} seconds", DEFAULT_SHUTDOWN_EXECUTOR_TIMEOUT_SEC);
		// shutdownNow returns the queued tasks that never started, and that is the count logged.
		List<Runnable> droppedTasks = EXECUTOR.shutdownNow();
		LOG.warn("PeriodicTaskUtils were abruptly shut down. {} threads will not be executed",
				droppedTasks.size());
	}
}
