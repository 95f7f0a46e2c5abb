/*
 * Stand-in for the connection pool package, which is not available here: a pool that a
 * UniversalConnectionPoolManager can start.
 */
package oracle.ucp;

public interface UniversalConnectionPoolAdapter {

	/**
	 * Starts the pool with the properties set so far.
	 */
	void createPool() throws UniversalConnectionPoolException;
}
