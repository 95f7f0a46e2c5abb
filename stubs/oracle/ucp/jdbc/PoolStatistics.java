/*
 * Stand-in for the connection pool package, which is not available here: the counts of a pool
 * when it was asked.
 */
package oracle.ucp.jdbc;

import com.zaxxer.hikari.HikariPoolMXBean;

public class PoolStatistics {

	private final int _total;
	private final int _borrowed;
	private final int _idle;

	PoolStatistics(HikariPoolMXBean argPool) {
		_total = argPool == null ? 0 : argPool.getTotalConnections();
		_borrowed = argPool == null ? 0 : argPool.getActiveConnections();
		_idle = argPool == null ? 0 : argPool.getIdleConnections();
	}

	public int getTotalConnections() {
		return _total;
	}

	public int getBorrowedConnections() {
		return _borrowed;
	}

	public int getIdleConnections() {
		return _idle;
	}
}
