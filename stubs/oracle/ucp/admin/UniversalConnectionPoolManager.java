/*
 * Stand-in for the connection pool package, which is not available here.
 */
package oracle.ucp.admin;

import oracle.ucp.UniversalConnectionPoolAdapter;
import oracle.ucp.UniversalConnectionPoolException;

public interface UniversalConnectionPoolManager {

	void createConnectionPool(UniversalConnectionPoolAdapter argAdapter) throws UniversalConnectionPoolException;
}
