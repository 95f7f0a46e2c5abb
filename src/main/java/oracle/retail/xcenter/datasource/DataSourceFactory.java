/*
 * Serves as a JNDI object factory that turns a naming Reference into a DataSource backed by a UCP
 * pool. getObjectInstance resolves the endpoint (URL, user, password, factory class) through
 * EndpointInfoFactory, builds and registers one pool per endpoint key in the static DATASOURCES
 * map, and wraps it so a failed connection attempt can trigger a credential refresh. Each new pool
 * gets two periodic tasks: one refreshes the endpoint and reapplies it, and one logs a status
 * snapshot. Intervals and the error-refresh throttle come from environment variables read once at
 * class load, and getStatusSuppliers exposes on-demand snapshots of every pool.
 */
package oracle.retail.xcenter.datasource;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.BiPredicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;
import javax.sql.DataSource;

import oracle.retail.xcenter.util.BeanUtils;
import oracle.retail.xcenter.util.PeriodicTaskUtils;
import oracle.ucp.UniversalConnectionPoolAdapter;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.admin.UniversalConnectionPoolManager;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;
import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceFactory;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataSourceFactory implements ObjectFactory {

	private static final Logger logger = LogManager.getLogger();
	

    /**
     * Reference entry holding the database key passed to EndpointInfoFactory; it is also in
     * IGNORE_PROPS so it is not copied onto the pool.
     */
    private static final String DB_KEY_PROP = "dbKey";

    private static final String ENV_PROP_MONITOR_INTVL = "DS_MONITOR_INTERVAL";
    private static final long DEFAULT_MONITOR_INTVL_MILLIS = 600_000; // 10 mins
    
    private static final String ENV_PROP_STATUS_INQUIRY_INTVL = "DS_STATUS_INQUIRY_INTERVAL";
    private static final long DEFAULT_STATUS_INQUIRY_INTVL_MILLIS = 3_600_000; // 60 mins
    
    /**
     * Reference entries skipped in setProperty; every other entry is applied to the pool as a bean
     * property.
     */
    private static final Set<String> IGNORE_PROPS = new HashSet<>(Arrays.asList("singleton", "factory", "auth", "scope", DB_KEY_PROP));
    /**
     * Last EndpointInfo resolved for each data source name; a later lookup of the same name
     * replaces the entry.
     */
    private static final ConcurrentMap<String, EndpointInfo> ENDPOINTS = new ConcurrentHashMap<>();
    /**
     * One pool per EndpointInfo key, so whether two names share a pool depends on how EndpointInfo
     * instances compare as equal.
     */
    private static final ConcurrentMap<EndpointInfo, PoolDataSource> DATASOURCES = new ConcurrentHashMap<>();
    
    private static final String ENV_PROP_ON_ERROR_REFRESH_THRESHOLD = "DS_ON_ERROR_REFRESH_THRESHOLD";
    private static final long DEFAULT_ON_ERROR_REFRESH_THRESHOLD_MILLIS = 5_000;

    private static final long MONITOR_INTVL_MILLIS;
    private static final long STATUS_INQUIRY_INTVL_MILLIS;
    private static final long ON_ERROR_REFRESH_THRESHOLD_MILLIS;
    
    static {
        // Each setting starts at its default and is replaced only when the variable is set and
        // parses as an unsigned decimal; DS_MONITOR_INTERVAL=300000 gives five minutes, while a
        // value like -5 or 5m throws NumberFormatException and keeps the default.
        long monitorIntvlMillis = DEFAULT_MONITOR_INTVL_MILLIS;
        String propVal;
        if ((propVal = System.getenv(ENV_PROP_MONITOR_INTVL)) != null) {
            try {
                monitorIntvlMillis = Long.parseUnsignedLong(propVal);
            } catch (NumberFormatException nfe) {
                logger.warn("Invalid monitor interval is specified. Defaulting to {} milliseconds.", DEFAULT_MONITOR_INTVL_MILLIS);
            }
        } else {
            logger.info("Monitor interval is unspecified. Defaulting to {} milliseconds.", DEFAULT_MONITOR_INTVL_MILLIS);
        }
        MONITOR_INTVL_MILLIS = monitorIntvlMillis;
        
        long statusInquiryIntvlMillis = DEFAULT_STATUS_INQUIRY_INTVL_MILLIS;
        if ((propVal = System.getenv(ENV_PROP_STATUS_INQUIRY_INTVL)) != null) {
            try {
                statusInquiryIntvlMillis = Long.parseUnsignedLong(propVal);
            } catch (NumberFormatException nfe) {
                logger.warn("Invalid status inquiry interval is specified. Defaulting to {} milliseconds.", DEFAULT_STATUS_INQUIRY_INTVL_MILLIS);
            }
        } else {
            logger.info("Status inquiry interval is unspecified. Defaulting to {} milliseconds.", DEFAULT_STATUS_INQUIRY_INTVL_MILLIS);
        }
        STATUS_INQUIRY_INTVL_MILLIS = statusInquiryIntvlMillis;
        
        long onErrorRefreshThresholdMillis = DEFAULT_ON_ERROR_REFRESH_THRESHOLD_MILLIS;
        if ((propVal = System.getenv(ENV_PROP_ON_ERROR_REFRESH_THRESHOLD)) != null) {
            try {
                onErrorRefreshThresholdMillis = Long.parseUnsignedLong(propVal);
            } catch (NumberFormatException nfe) {
                logger.warn("Invalid on error refresh threshold is specified. Defaulting to {} milliseconds.", DEFAULT_ON_ERROR_REFRESH_THRESHOLD_MILLIS);
            }
        } else {
            logger.info("On error refresh threshold is unspecified. Defaulting to {} milliseconds.", DEFAULT_ON_ERROR_REFRESH_THRESHOLD_MILLIS);
        }
        ON_ERROR_REFRESH_THRESHOLD_MILLIS = onErrorRefreshThresholdMillis;
    }
    
    /**
     * Builds one supplier per pool, keyed by pool name, and each call of a supplier takes a fresh
     * DataSourceStatus snapshot; two pools with the same name would make toMap throw
     * IllegalStateException.
     */
    public static Map<String, Supplier<DataSourceStatus>> getStatusSuppliers() {
        return DATASOURCES.values().stream()
                .collect(Collectors.toMap(PoolDataSource::getDataSourceName, e -> () -> new DataSourceStatus(e)));
    }

    /**
     * Returns null for anything that is not a Reference, which tells JNDI this factory cannot
     * build the object; every call returns a new wrapper, but a pool is built only when no equal
     * EndpointInfo key is mapped yet.
     */
    @Override
    public DataSource getObjectInstance(Object argObj, Name argName, Context argNameCtx, Hashtable<?, ?> argEnvironment)
            throws Exception {
        if (argObj instanceof Reference) {
            Map<String, String> datasourceProps = getProperties((Reference)argObj);
            String datasourceName = toString(argName);
            String dbKey = datasourceProps.get(DB_KEY_PROP);
            EndpointInfo info = EndpointInfoFactory.getInfo(datasourceName, dbKey);
            ENDPOINTS.put(datasourceName, info);
            // computeIfAbsent runs buildDataSource atomically per key; if it throws, nothing is
            // mapped and the next lookup tries again.
            PoolDataSource pds = DATASOURCES.computeIfAbsent(info, e -> buildDataSource(e, datasourceProps));
            // The wrapper calls back into onError on this factory instance when a connection
            // attempt fails.
            return new WrapperDataSource(info, pds, (e, f) -> onError(e, f));
        }
        return null;
    }

    /**
     * Creates the pool, applies endpoint values and then reference entries, registers it with the
     * UCP manager and schedules its periodic tasks; checked failures are rethrown as
     * RuntimeException because the computeIfAbsent mapping function cannot throw checked
     * exceptions.
     */
    private PoolDataSource buildDataSource(final EndpointInfo argInfo, final Map<String, String> argBaseProps) {
        try {
            PoolDataSource pds = PoolDataSourceFactory.getPoolDataSource();
            // The pool name is the endpoint id, which getStatusSuppliers later uses as its map
            // key.
            pds.setDataSourceName(argInfo.getEndpointId());
            setEndpointInfo(argInfo, pds);
            // Reference entries are applied after the endpoint values, so an entry naming the same
            // property is set last.
            argBaseProps.forEach((k, v) -> setProperty(pds, k, v));
            UniversalConnectionPoolManager ucpMgr = UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager();
            // The pool is registered with the manager only after all properties are set, and
            // before the periodic tasks are scheduled, so a failed registration leaves none behind.
            ucpMgr.createConnectionPool((UniversalConnectionPoolAdapter)pds);
            // The check returns the result of refresh(), or false when refresh throws IOException,
            // and the action copies the endpoint values onto the pool; MONITOR_INTVL_MILLIS is
            // passed as both the first delay and the period.
            PeriodicTaskUtils.monitor(() -> {
                try {
                    logger.debug("Refreshing endpoint info for {}", argInfo.getEndpointId());
                    return argInfo.refresh();
                } catch (IOException ex1) {
                    logger.error("An error occurred when refreshing endppoint info for {}", argInfo.getEndpointId(), ex1);
                }
                return false;
            }, () -> {
                try {
                    logger.info("Updating endpoint info for {}", argInfo.getEndpointId());
                    setEndpointInfo(argInfo, pds);
                } catch (SQLException ex1) {
                    logger.error("An error occurred when updating endppoint info for {}", argInfo.getEndpointId(), ex1);
                }
            }, MONITOR_INTVL_MILLIS, MONITOR_INTVL_MILLIS);
            // Logs the pool's properties and statistics every STATUS_INQUIRY_INTVL_MILLIS;
            // DataSourceStatus leaves out user, password and URL.
            PeriodicTaskUtils.schedule(() -> logger.info("Datasource " + argInfo.getEndpointId() + " status "
                    + ReflectionToStringBuilder.toString(new DataSourceStatus(pds))), 
                    STATUS_INQUIRY_INTVL_MILLIS, STATUS_INQUIRY_INTVL_MILLIS);
            return pds;
        } catch (SQLException | UniversalConnectionPoolException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Maps each RefAddr type to String.valueOf of its content, so a null content becomes the
     * string "null" and a repeated type keeps its last value.
     */
    private Map<String, String> getProperties(Reference argRef) {
        Map<String, String> props = new HashMap<>();
        Enumeration<RefAddr> refs = argRef.getAll();
        while (refs.hasMoreElements()) {
            RefAddr current = refs.nextElement();
            props.put(current.getType(), String.valueOf(current.getContent()));
        }
        return props;
    }

    /**
     * Refreshes only when more than ON_ERROR_REFRESH_THRESHOLD_MILLIS have passed since the last
     * refresh attempt: with 5000 and a last attempt at 10000, a failure at 14000 gives 4000, so
     * false is returned and the wrapper rethrows. Synchronized so concurrent failures through this
     * factory refresh one at a time.
     */
    private synchronized boolean onError(EndpointInfo argInfo, PoolDataSource argDs) {
        if (System.currentTimeMillis() - argInfo.lastRefreshAttemptTime() > ON_ERROR_REFRESH_THRESHOLD_MILLIS) {
            try {
                return refreshCredentials(argInfo, argDs);
            } catch (SQLException | IOException ex) {
                logger.error("Refresh attempt failed.", ex);
            }
        }
        return false;
    }

    /**
     * Reapplies endpoint values only when refresh() returns true, and that true is what makes the
     * wrapper retry the connection.
     */
    private boolean refreshCredentials(EndpointInfo argInfo, PoolDataSource argDs) throws SQLException, IOException {
        if (argInfo.refresh()) {
            logger.info("Detected change in EndpointInfo, refreshing.");
            setEndpointInfo(argInfo, argDs);
            return true;
        }
        return false;
    }

    /**
     * Copies factory class, URL, user and password onto the pool; used when the pool is built, by
     * the monitor task and after an error-driven refresh.
     */
    private void setEndpointInfo(EndpointInfo argInfo, PoolDataSource pds) throws SQLException {
        pds.setConnectionFactoryClassName(argInfo.getConnectionFactoryClass());
        pds.setURL(argInfo.getUrl());
        pds.setUser(argInfo.getUserName());
        // EndpointInfo hands the password over as char[], while the pool setter takes a String.
        pds.setPassword(new String(argInfo.getPassword()));
    }

    /**
     * BeanUtils failures are logged as warnings, so one unknown or bad entry does not stop the
     * pool from being built.
     */
    private void setProperty(PoolDataSource argPds, String argProp, Object argValue) {
        if (!IGNORE_PROPS.contains(argProp)) {
            try {
                BeanUtils.setProperty(argPds, argProp, argValue);
            } catch (ReflectiveOperationException ex) {
                logger.warn("Could not set property " + argProp + " on datasource " + argPds.getDataSourceName(), ex);
            }
        }
    }

    /**
     * Returns the last component of the name, e.g. Main for the components jdbc and Main; an empty
     * name makes get(-1) throw ArrayIndexOutOfBoundsException.
     */
    private String toString(Name argName) {
        Objects.requireNonNull(argName, "name must not be null");
        return argName.get(argName.size() - 1);
    }
    
    
    /**
     * Snapshot taken at construction of the readable properties of a pool and of its statistics
     * object, gathered by reflection.
     */
    public static class DataSourceStatus {
        /**
         * Getters kept out of the snapshot so it can be logged without credentials or the URL.
         */
        private static final Set<String> HIDDEN_PROPS = new HashSet<>(Arrays.asList("getUser", "getPassword", "getURL"));

        /**
         * Accepts public no-argument methods named is* or get* that return a primitive, a Number
         * or a String and are not hidden; getClass fails the return-type test because it returns a
         * Class.
         */
        private static boolean isPropertyToReflect(Method argMethod) {
            String name = argMethod.getName();
            Class<?> result = argMethod.getReturnType();
            if (argMethod.getParameterCount() == 0 && !HIDDEN_PROPS.contains(name)
                    && (result.isPrimitive() || Number.class.isAssignableFrom(result) || String.class.isAssignableFrom(result))
                    && (name.startsWith("is") || name.startsWith("get"))) {
                return true;
            }
            return false;
        }

        /**
         * Invokes each accepted getter on argObj; a getter that throws is logged and left out, so
         * the map may be incomplete but the snapshot is still built.
         */
        private static Map<String, Object> readProperties(String argPoolName, Object argObj) {
            Map<String, Object> properties = new HashMap<>();
            for (Method method : argObj.getClass().getMethods()) {
                if (isPropertyToReflect(method)) {
                    String name = toPropertyName(method.getName());
                    try {
                        properties.put(name, method.invoke(argObj));
                    } catch (ReflectiveOperationException ex) {
                        logger.error("Could not read property {} for pool {}", name, argPoolName, ex);
                    }
                }
            }
            return properties;
        }
        
        /**
         * Strips the is or get prefix and lower-cases the first letter only when the rest is
         * longer than two characters and starts with an uppercase then a lowercase letter:
         * getMaxPoolSize gives maxPoolSize, while getSQLText keeps SQLText.
         */
        private static String toPropertyName(String argName) {
            String result = argName.startsWith("is") ? argName.substring(2) : argName.substring(3);
            if (result.length() > 2 && Character.isUpperCase(result.charAt(0)) && Character.isLowerCase(result.charAt(1))) {
                result = Character.toLowerCase(result.charAt(0)) + result.substring(1);
            }
            return result;
        }

        /**
         * Pool properties by name, returned by getProperties as is, with no copy.
         */
        private final Map<String, Object> _properties;
        /**
         * Statistics read from getStatistics(), likewise returned without a copy.
         */
        private final Map<String, Object> _stats;

        private DataSourceStatus(PoolDataSource argPds) {
            _stats = readProperties(argPds.getDataSourceName(), argPds.getStatistics());
            _properties = readProperties(argPds.getDataSourceName(), argPds);
        }

        public Map<String, Object> getProperties() {
            return _properties;
        }

        public Map<String, Object> getStats() {
            return _stats;
        }
    }
    
    
    /**
     * Delegates to the pool and adds refresh-and-retry on connection failure; the BiPredicate is
     * the factory's onError.
     */
    private static class WrapperDataSource implements DataSource {
        private final EndpointInfo _info;
        private final PoolDataSource _wrapped;
        private final BiPredicate<EndpointInfo, PoolDataSource> _refresh;

        WrapperDataSource(EndpointInfo argInfo, PoolDataSource argDatasource,
                BiPredicate<EndpointInfo, PoolDataSource> argRefresh) {
            _info = argInfo;
            _wrapped = argDatasource;
            _refresh = argRefresh;
        }

        // On failure, retry once the endpoint info has been refreshed with changed values.
        @Override
        public Connection getConnection() throws SQLException {
            try {
                return _wrapped.getConnection();
            } catch (SQLException ex) {
                // Each retry happens only when the predicate returns true, and a further failure
                // goes back through it, where the time threshold applies.
                if (_refresh.test(_info, _wrapped)) {
                    return getConnection();
                }
                throw ex;
            }
        }

        @Override
        public Connection getConnection(String argUsername, String argPassword) throws SQLException {
            try {
                return _wrapped.getConnection(argUsername, argPassword);
            } catch (SQLException ex) {
                // A refresh changes the pool's own user and password, not the explicit ones passed
                // here, which are reused unchanged on retry.
                if (_refresh.test(_info, _wrapped)) {
                    return getConnection(argUsername, argPassword);
                }
                throw ex;
            }
        }

        /**
         * The remaining methods pass straight through to the pool.
         */
        @Override public int getLoginTimeout() throws SQLException { return _wrapped.getLoginTimeout(); }
        @Override public PrintWriter getLogWriter() throws SQLException { return _wrapped.getLogWriter(); }
        @Override public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException { return _wrapped.getParentLogger(); }
        @Override public boolean isWrapperFor(Class<?> argIface) throws SQLException { return _wrapped.isWrapperFor(argIface); }
        @Override public void setLoginTimeout(int argSeconds) throws SQLException { _wrapped.setLoginTimeout(argSeconds); }
        @Override public void setLogWriter(PrintWriter argOut) throws SQLException { _wrapped.setLogWriter(argOut); }
        @Override public <T> T unwrap(Class<T> argIface) throws SQLException { return _wrapped.unwrap(argIface); }
    }

}
