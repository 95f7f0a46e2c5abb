/*
 * Stand-in for the connection pool package, which is not available here. Physical connections come
 * from an instance of the connection factory class (a DataSource) with the URL set on it, and the
 * user and password; HikariCP does the pooling. URL, user or password set after the start apply
 * from then on: connections made with the old values are evicted and not handed out again.
 */
package oracle.ucp.jdbc;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import oracle.ucp.UniversalConnectionPoolAdapter;
import oracle.ucp.UniversalConnectionPoolException;

public class PoolDataSourceImpl implements PoolDataSource, UniversalConnectionPoolAdapter {

	/** How long getConnection() waits for a connection before it fails. */
	private static final long CONNECTION_TIMEOUT_MILLIS = 1_000;

	private String _dataSourceName;
	private String _connectionFactoryClassName;
	private String _url;
	private String _user;
	private String _password;
	private int _maxPoolSize = 10;
	private int _loginTimeout;
	private PrintWriter _logWriter;

	private volatile DataSource _factory;
	private volatile HikariDataSource _pool;

	@Override
	public synchronized void createPool() throws UniversalConnectionPoolException {
		try {
			DataSource factory = (DataSource) Class.forName(_connectionFactoryClassName).getDeclaredConstructor().newInstance();
			setFactoryURL(factory, _url);
			HikariConfig config = new HikariConfig();
			config.setPoolName(_dataSourceName);
			config.setDataSource(factory);
			config.setUsername(_user);
			config.setPassword(_password);
			config.setMaximumPoolSize(_maxPoolSize);
			// Connections are opened on demand, and a database that refuses them does not stop the start.
			config.setMinimumIdle(0);
			config.setInitializationFailTimeout(-1);
			config.setConnectionTimeout(CONNECTION_TIMEOUT_MILLIS);
			_factory = factory;
			_pool = new HikariDataSource(config);
		} catch (ReflectiveOperationException | SQLException | RuntimeException ex) {
			throw new UniversalConnectionPoolException("Could not start pool " + _dataSourceName, ex);
		}
	}

	@Override
	public Connection getConnection() throws SQLException {
		return started().getConnection();
	}

	/**
	 * @return a connection made with the given credentials, outside the pool
	 */
	@Override
	public Connection getConnection(String argUser, String argPassword) throws SQLException {
		started();
		return _factory.getConnection(argUser, argPassword);
	}

	@Override
	public String getDataSourceName() {
		return _dataSourceName;
	}

	@Override
	public void setDataSourceName(String argName) {
		_dataSourceName = argName;
	}

	@Override
	public void setConnectionFactoryClassName(String argClassName) {
		_connectionFactoryClassName = argClassName;
	}

	public String getURL() {
		return _url;
	}

	@Override
	public synchronized void setURL(String argURL) throws SQLException {
		_url = argURL;
		if (_pool != null) {
			setFactoryURL(_factory, argURL);
			_pool.getHikariPoolMXBean().softEvictConnections();
		}
	}

	public String getUser() {
		return _user;
	}

	@Override
	public synchronized void setUser(String argUser) {
		_user = argUser;
		if (_pool != null) {
			_pool.setUsername(argUser);
			_pool.getHikariPoolMXBean().softEvictConnections();
		}
	}

	@Override
	public synchronized void setPassword(String argPassword) {
		_password = argPassword;
		if (_pool != null) {
			_pool.setPassword(argPassword);
			_pool.getHikariPoolMXBean().softEvictConnections();
		}
	}

	public int getMaxPoolSize() {
		return _maxPoolSize;
	}

	public void setMaxPoolSize(int argMaxPoolSize) {
		_maxPoolSize = argMaxPoolSize;
	}

	/**
	 * @return the last part of the URL, e.g. "svc" for "jdbc:db://host:1521/svc" and "db1" for
	 *         "jdbc:h2:mem:db1;DB_CLOSE_DELAY=-1"
	 */
	@Override
	public String getDatabaseName() {
		if (_url == null) {
			return null;
		}
		String name = _url.split("[;?]", 2)[0];
		return name.substring(Math.max(name.lastIndexOf(':'), name.lastIndexOf('/')) + 1);
	}

	@Override
	public PoolStatistics getStatistics() {
		return new PoolStatistics(_pool == null ? null : _pool.getHikariPoolMXBean());
	}

	@Override
	public int getLoginTimeout() {
		return _loginTimeout;
	}

	@Override
	public void setLoginTimeout(int argSeconds) {
		_loginTimeout = argSeconds;
	}

	@Override
	public PrintWriter getLogWriter() {
		return _logWriter;
	}

	@Override
	public void setLogWriter(PrintWriter argOut) {
		_logWriter = argOut;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public boolean isWrapperFor(Class<?> argIface) {
		return argIface.isInstance(this);
	}

	@Override
	public <T> T unwrap(Class<T> argIface) throws SQLException {
		if (!isWrapperFor(argIface)) {
			throw new SQLException("Not a wrapper for " + argIface);
		}
		return argIface.cast(this);
	}

	private HikariDataSource started() throws SQLException {
		HikariDataSource pool = _pool;
		if (pool == null) {
			throw new SQLException("Pool " + _dataSourceName + " is not started");
		}
		return pool;
	}

	private static void setFactoryURL(DataSource argFactory, String argURL) throws SQLException {
		try {
			argFactory.getClass().getMethod("setURL", String.class).invoke(argFactory, argURL);
		} catch (ReflectiveOperationException ex) {
			throw new SQLException("Could not set the URL on " + argFactory.getClass().getName(), ex);
		}
	}
}
