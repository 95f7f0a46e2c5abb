/*
 * Describes a database endpoint: id, URL, credentials, primary and standby host details, and
 * refresh(), whose true result makes DataSourceFactory reapply the values.
 */
package oracle.retail.xcenter.datasource;

import java.io.IOException;

public interface EndpointInfo {
    
    /**
     * Read once from the system property datasource.factory.class when the interface is
     * initialized.
     */
    String DEFAULT_CONNECTION_FACTORY = System.getProperty(
            "datasource.factory.class", "oracle.jdbc.pool.OracleDataSource");
    
    default String getConnectionFactoryClass() {
        return DEFAULT_CONNECTION_FACTORY;
    }

    String getEndpointId();
    char[] getPassword();
    String getPrimaryHost();
    String getPrimaryPort();
    String getPrimaryService();
    String getStandbyHost();
    String getStandbyPort();
    String getStandbyService();
    String getUrl();
    String getUserName();
    long lastRefreshAttemptTime();
    boolean refresh() throws IOException;
    
}
