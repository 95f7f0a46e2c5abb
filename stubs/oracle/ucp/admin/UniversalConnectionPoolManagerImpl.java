/*
 * Stand-in for the connection pool package, which is not available here: the one manager, which
 * starts the pools handed to it.
 */
package oracle.ucp.admin;

import oracle.ucp.UniversalConnectionPoolAdapter;
import oracle.ucp.UniversalConnectionPoolException;

public class UniversalConnectionPoolManagerImpl implements UniversalConnectionPoolManager {

	private static final UniversalConnectionPoolManager MANAGER = new UniversalConnectionPoolManagerImpl();

	public static UniversalConnectionPoolManager getUniversalConnectionPoolManager() {
		return MANAGER;
	}

	@Override
	public void createConnectionPool(UniversalConnectionPoolAdapter argAdapter) throws UniversalConnectionPoolException {
		argAdapter.createPool();
	}
}
