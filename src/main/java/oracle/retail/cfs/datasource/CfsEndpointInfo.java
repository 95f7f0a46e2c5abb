package oracle.retail.cfs.datasource;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import oracle.retail.cfs.util.UrlBuildingUtils;
import oracle.retail.xcenter.datasource.EndpointInfo;
import oracle.retail.xstore.securestore.cfs.S3ServiceAccessor;
import oracle.retail.xstore.securestore.util.CloseableMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class obtains the connection parameters for the database from the secure store and manages the lifecycle of
 * the connection parameters.
 */

public class CfsEndpointInfo implements EndpointInfo
{
	private static final Logger logger = LogManager.getLogger();

	/** Maps to property in secrets */
	public static final String	USER_PREFIX						= "user_";

	/** map to property in Oracle Service secret */
	public static final String	PRIMARY_SERVICE_PROPERTY		= "primaryService";

	/** map to property in Oracle Service secret */
	public static final String	PRIMARY_HOST_PROPERTY			= "primaryHost";

	/** map to property in Oracle Service secret */
	public static final String	PRIMARY_PORT_PROPERTY			= "primaryPort";

	/** map to property in Oracle Service secret */
	public static final String	STANDBY_SERVICE_PROPERTY		= "standbyService";

	/** map to property in Oracle Service secret */
	public static final String	STANDBY_HOST_PROPERTY			= "standbyHost";

	/** map to property in Oracle Service secret */
	public static final String	STANDBY_PORT_PROPERTY			= "standbyPort";

	/** map to property in Oracle Service secret */
	public static final String	CURRENT_USER_PROPERTY			= "currentUser";

	/** map to property in Oracle Service secret */
	public static final String	URL_TEMPLATE_PROPERTY			= "urlTemplate";

	private final String		_dbKey;

	private String				_username;
	private String				_urlTemplate;
	private String				_primaryService;
	private String				_primaryHost;
	private String				_primaryPort;
	private String				_standbyService;
	private String				_standbyHost;
	private String				_standbyPort;

	private char[]				_password;

	private long				_lastRefreshAttempted;

	/**
	 * Construct endpoint info from secure store entry named argDbKey.
	 * 
	 * @param argDatasource
	 * @param argDbKey
	 * @throws IOException
	 */
	public CfsEndpointInfo(String argDatasource, String argDbKey) throws IOException
	{
		_dbKey = argDbKey;
		// The fields are filled here, and a failure to read the secret propagates as IOException
		// out of the constructor.
		refresh();
	}

	/**
	 * This instance is the equal to a given object if they have the same _dbKey (secure store key).
	 */
	@Override
	public boolean equals(Object argOther)
	{
		// Equality and hashCode use only the key, so two instances with different fetched values
		// are equal; hashCode throws if the key is null.
		return argOther instanceof CfsEndpointInfo && Objects.equals(((CfsEndpointInfo) argOther)._dbKey, _dbKey);
	}

	@Override
	public String getEndpointId()
	{
		return _dbKey;
	}

	@Override
	public char[] getPassword()
	{
		return _password;
	}

	@Override
	public String getPrimaryHost()
	{
		return _primaryHost;
	}

	@Override
	public String getPrimaryPort()
	{
		return _primaryPort;
	}

	@Override
	public String getPrimaryService()
	{
		return _primaryService;
	}

	@Override
	public String getStandbyHost()
	{
		return _standbyHost;
	}

	@Override
	public String getStandbyPort()
	{
		return _standbyPort;
	}

	@Override
	public String getStandbyService()
	{
		return _standbyService;
	}

	@Override
	public String getUrl()
	{
		// Throws NumberFormatException if either port is null or not numeric, even when the
		// template never uses that port.
		return UrlBuildingUtils.oracleServiceUrl(_urlTemplate, _primaryHost, Integer.parseInt(_primaryPort), _primaryService, _standbyHost, Integer.parseInt(_standbyPort),
				_standbyService);
	}

	@Override
	public String getUserName()
	{
		return _username;
	}

	/**
	 * Hash based on hashCode of secure store key
	 */
	@Override
	public int hashCode()
	{
		return _dbKey.hashCode();
	}

	/**
	 * Provides the time of the most recent refresh()
	 */
	@Override
	public long lastRefreshAttemptTime()
	{
		return _lastRefreshAttempted;
	}

	/**
	 * Get the secret data from S3 and look for differences from the current values.
	 * 
	 * @return true if any connection parameter changed
	 */
	@Override
	public final boolean refresh() throws IOException
	{
		// Recorded before the secret is read, so the time is updated even when the read fails or
		// returns null.
		_lastRefreshAttempted = System.currentTimeMillis();
		try (CloseableMap<String, char[]> dbProps = getSecret())
		{
			boolean changed = false;

			if (dbProps != null)
			{

				// primary and standby choice
				char[] primaryService = dbProps.get(PRIMARY_SERVICE_PROPERTY);
				// A null field always counts as changed, so the first refresh from the constructor
				// returns true, and a property absent from the secret is reported as changed on
				// every refresh.
				if (_primaryService == null || !matches(primaryService, _primaryService))
				{
					_primaryService = getString(primaryService);
					changed = true;
				}

				char[] primaryHost = dbProps.get(PRIMARY_HOST_PROPERTY);
				if (_primaryHost == null || !matches(primaryHost, _primaryHost))
				{
					_primaryHost = getString(primaryHost);
					changed = true;
				}

				char[] primaryPort = dbProps.get(PRIMARY_PORT_PROPERTY);
				if (_primaryPort == null || !matches(primaryPort, _primaryPort))
				{
					_primaryPort = getString(primaryPort);
					changed = true;
				}

				char[] standbyService = dbProps.get(STANDBY_SERVICE_PROPERTY);
				if (_standbyService == null || !matches(standbyService, _standbyService))
				{
					_standbyService = getString(standbyService);
					changed = true;
				}

				char[] standbyHost = dbProps.get(STANDBY_HOST_PROPERTY);
				if (_standbyHost == null || !matches(standbyHost, _standbyHost))
				{
					_standbyHost = getString(standbyHost);
					changed = true;
				}

				char[] standbyPort = dbProps.get(STANDBY_PORT_PROPERTY);
				if (_standbyPort == null || !matches(standbyPort, _standbyPort))
				{
					_standbyPort = getString(standbyPort);
					changed = true;
				}

				char[] urlTemplate = dbProps.get(URL_TEMPLATE_PROPERTY);
				if (_urlTemplate == null || !matches(urlTemplate, _urlTemplate))
				{
					_urlTemplate = getString(urlTemplate);
					changed = true;
				}

				char[] username = dbProps.get(CURRENT_USER_PROPERTY);
				// The stored username has its prefix removed, so it is compared in prefixed form
				// to match the secret's currentUser value.
				if (_username == null || !matches(username, prefixedUsername()))
				{
					_username = cleanUserName(getString(username));
					changed = true;
				}

				// The password entry is keyed by the prefixed username, so this lookup must run
				// after _username is updated above.
				char[] password = dbProps.get(prefixedUsername());
				if (password == null)
				{
					logger.error("Could not find a pwd for the current user in the secret data.");
				}
				else if (!Arrays.equals(password, _password))
				{
					char[] oldPass = _password;
					// Returned by getPassword(), so callers share this copy; it is blanked when a
					// later refresh brings a different password.
					_password = Arrays.copyOf(password, password.length); // don't hold the actual array in the secret store
					if (oldPass != null)
					{
						// The replaced password is overwritten with spaces so the old value does
						// not stay readable in memory.
						Arrays.fill(oldPass, ' ');
					}
					changed = true;
				}

			}
			else
			{
				// A missing secret keeps all current values and refresh returns false.
				logger.fatal("Could not obtain secret {} from S3!", _dbKey);
			}

			return changed;
		}

	}

	/**
	 * Reads the secret named by the secure store key.
	 * 
	 * @return the secret data, or null if not obtained
	 * @throws IOException
	 */
	protected CloseableMap<String, char[]> getSecret() throws IOException
	{
		return new S3ServiceAccessor().getSecret(_dbKey);
	}

	/**
	 * 
	 * @param argChars
	 * @param argString
	 * @return true if characters in the string have matching char[] elements (even with different backing arrays).
	 *         @implNote do not involve String.equals.
	 */
	protected boolean matches(char[] argChars, String argString)
	{
		// Compares character by character so the secret's char[] is never turned into a String
		// just to be compared.
		if (argChars == null && argString == null)
		{
			return true;
		}
		if (argChars == null || argString == null)
		{
			return false;
		}
		final int length = argChars.length;
		if (argString.length() != length)
		{
			return false;
		}
		for (int i = 0; i < length; i++)
		{
			if (argChars[i] != argString.charAt(i))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * This transformation handles the presence of the 'user_' prefixed to the user name.
	 * 
	 * @param argUser
	 * @return user name without prefix
	 */
	private String cleanUserName(String argUser)
	{
		// Only one leading prefix is removed: "user_user_x" becomes "user_x".
		if (argUser != null && argUser.startsWith(USER_PREFIX))
		{
			return argUser.substring(USER_PREFIX.length());
		}
		else
		{
			return argUser;
		}
	}

	/**
	 * 
	 * @param argChars
	 * @return null if input chars are null, else String containing char[] content
	 */
	private String getString(char[] argChars)
	{
		return argChars == null ? null : new String(argChars);
	}

	/**
	 * 
	 * @return username prefixed with 'user_'
	 */
	private String prefixedUsername()
	{
		return USER_PREFIX + _username;
	}
}
