/*
 * Drives DataSourceFactory the way a naming container would, by passing a JNDI Reference to
 * getObjectInstance, against H2 in-memory databases named by secrets that SecretFiles writes. The
 * factory's pools and status suppliers are looked up by dbKey, so each test uses its own keys and
 * database names to stay apart from the others. Connections are checked through CURRENT_USER(),
 * which shows which secret's user the pool used.
 */
package oracle.retail.xcenter.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.naming.CompositeName;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;

import oracle.retail.cfs.datasource.SecretFiles;
import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceImpl;

import org.junit.jupiter.api.Test;

/**
 * Runs with DS_MONITOR_INTERVAL=3000 and DS_ON_ERROR_REFRESH_THRESHOLD=200 (see the pom).
 */
class DataSourceFactoryTest {

	/**
	 * Sets the attributes a container Resource carries, with maxPoolSize 4, under the name
	 * jdbc/<dbKey>; the null context and environment show these two are not needed here.
	 */
	private static DataSource lookup(String argDbKey) throws Exception {
		Reference ref = new Reference(DataSource.class.getName());
		ref.add(new StringRefAddr("dbKey", argDbKey));
		ref.add(new StringRefAddr("factory", DataSourceFactory.class.getName()));
		ref.add(new StringRefAddr("auth", "Container"));
		ref.add(new StringRefAddr("scope", "Shareable"));
		ref.add(new StringRefAddr("singleton", "true"));
		ref.add(new StringRefAddr("maxPoolSize", "4"));
		return new DataSourceFactory().getObjectInstance(ref, new CompositeName("jdbc/" + argDbKey), null, null);
	}

	private static String currentUser(DataSource argDs) throws SQLException {
		// H2 reports the user name in upper case, so "app" comes back as "APP".
		try (Connection con = argDs.getConnection(); ResultSet rs = con.createStatement().executeQuery("SELECT CURRENT_USER()")) {
			rs.next();
			return rs.getString(1);
		}
	}

	@Test
	void lookupBuildsOneSharedPoolPerSecret() throws Exception {
		SecretFiles.write("dsf1", "dsf1db", "app", "pw");
		DataSource ds = lookup("dsf1");
		assertEquals("APP", currentUser(ds));
		PoolDataSource pool = ds.unwrap(PoolDataSource.class);
		assertEquals(4, ds.unwrap(PoolDataSourceImpl.class).getMaxPoolSize());
		// A second lookup of the same key returns the pool that already exists rather than a new
		// one.
		assertSame(pool, lookup("dsf1").unwrap(PoolDataSource.class));
	}

	@Test
	void failedConnectionRefreshesAndRetries() throws Exception {
		// Creates dsf2db with the password "right"; DB_CLOSE_DELAY=-1 keeps the in-memory database
		// alive after this connection closes.
		DriverManager.getConnection("jdbc:h2:mem:dsf2db;DB_CLOSE_DELAY=-1", "app", "right").close();
		// Both keys point at the same database with the wrong password, so both pools start with
		// credentials that fail.
		SecretFiles.write("dsf2", "dsf2db", "app", "wrong");
		SecretFiles.write("dsf2b", "dsf2db", "app", "wrong");
		DataSource ds = lookup("dsf2");
		DataSource unchanged = lookup("dsf2b");
		// Only dsf2's secret is corrected, so a success on ds shows that the failed attempt
		// re-read the secret and retried, while dsf2b's unchanged secret still fails.
		SecretFiles.write("dsf2", "dsf2db", "app", "right");
		assertEquals("APP", currentUser(ds));
		assertThrows(SQLException.class, unchanged::getConnection);
	}

	@Test
	void periodicRefreshReachesPool() throws Exception {
		SecretFiles.write("dsf3", "dsf3db", "first", "pw");
		DataSource ds = lookup("dsf3");
		assertEquals("FIRST", currentUser(ds));
		// The new service is a fresh database that H2 creates for user "second" on first connect;
		// nothing calls the data source, so only the periodic monitor can apply it.
		SecretFiles.write("dsf3", "dsf3db_new", "second", "pw2");
		// Polls for up to ten seconds so that at least one monitor pass can run.
		long deadline = System.currentTimeMillis() + 10_000;
		while (!"SECOND".equals(currentUser(ds)) && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		assertEquals("SECOND", currentUser(ds));
	}

	@Test
	void statusHasCountsAndNoCredentials() throws Exception {
		SecretFiles.write("dsf4", "dsf4db", "app", "secret4");
		DataSource ds = lookup("dsf4");
		try (Connection con = ds.getConnection()) {
			// Read while one connection is held, so borrowed and total are both 1.
			DataSourceFactory.DataSourceStatus status = DataSourceFactory.getStatusSuppliers().get("dsf4").get();
			assertEquals(1, status.getStats().get("borrowedConnections"));
			assertEquals(1, status.getStats().get("totalConnections"));
			Map<String, Object> props = status.getProperties();
			assertEquals(4, props.get("maxPoolSize"));
			assertEquals("dsf4", props.get("dataSourceName"));
			assertFalse(props.containsKey("user") || props.containsKey("URL") || props.containsKey("password"));
			// Beyond missing keys, no value may contain the password or a jdbc: URL.
			assertFalse(props.values().stream().anyMatch(v -> String.valueOf(v).contains("secret4") || String.valueOf(v).contains("jdbc:")));
			assertTrue(status.getStats().containsKey("idleConnections"));
		}
	}
}
