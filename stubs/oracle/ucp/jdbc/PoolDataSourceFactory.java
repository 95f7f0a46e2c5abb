/*
 * Stand-in for the connection pool package, which is not available here.
 */
package oracle.ucp.jdbc;

public class PoolDataSourceFactory {

	public static PoolDataSource getPoolDataSource() {
		return new PoolDataSourceImpl();
	}
}
