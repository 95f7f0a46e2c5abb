/*
 * Stand-in for the connection pool package, which is not available here: a pooling DataSource.
 */
package oracle.ucp.jdbc;

import java.sql.SQLException;

import javax.sql.DataSource;

public interface PoolDataSource extends DataSource {

	String getDataSourceName();
	void setDataSourceName(String argName) throws SQLException;
	/**
	 * The class of the DataSource that makes the physical connections.
	 */
	void setConnectionFactoryClassName(String argClassName) throws SQLException;
	void setURL(String argURL) throws SQLException;
	void setUser(String argUser) throws SQLException;
	void setPassword(String argPassword) throws SQLException;
	String getDatabaseName();
	PoolStatistics getStatistics();
}
