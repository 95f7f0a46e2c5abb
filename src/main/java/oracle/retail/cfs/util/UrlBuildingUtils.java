package oracle.retail.cfs.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class transforms a template with connection attributes (host, port, service) into a database URL.
 */
public class UrlBuildingUtils
{
	/** PRIMARY_HOST */
	private static final String	PRIMARY_HOST	= "PRIMARY_HOST";

	/** PRIMARY_SERVICE */
	private static final String	PRIMARY_SERVICE	= "PRIMARY_SERVICE";

	/** PRIMARY_PORT */
	private static final String	PRIMARY_PORT	= "PRIMARY_PORT";

	/** STANDBY_HOST */
	private static final String	STANDBY_HOST	= "STANDBY_HOST";

	/** STANDBY_SERVICE */
	private static final String	STANDBY_SERVICE	= "STANDBY_SERVICE";

	/** STANDBY_PORT */
	private static final String	STANDBY_PORT	= "STANDBY_PORT";

	private static final Logger	logger			= LogManager.getLogger();

	/**
	 * 
	 * @param argTemplate
	 * @param primaryHost
	 * @param primaryPort
	 * @param primaryService
	 * @param standbyHost
	 * @param standbyPort
	 * @param standbyService
	 * @return a thin URL for the primary host, port and service if argTemplate is null, else the expanded
	 *         argTemplate.
	 * @implNote argTemplate contains "%[PRIMARY_HOST]", "%[PRIMARY_PORT]", "%[PRIMARY_SERVICE]", "%[STANDBY_HOST]",
	 *           "%[STANDBY_PORT]" and "%[STANDBY_SERVICE]" expanded to the matching arguments.
	 */
	public static String oracleServiceUrl(String argTemplate, String primaryHost, int primaryPort, String primaryService, String standbyHost, int standbyPort,
			String standbyService)
	{
		String oracleServiceUrl;

		if (argTemplate == null)
		{
			// With no template, only the primary host, port and service are used; the standby
			// values are ignored.
			oracleServiceUrl = "jdbc:oracle:thin:@//" + primaryHost + ":" + primaryPort + "/" + primaryService;
		}
		else
		{
			// Placeholders use "%[" and "]", e.g. "%[PRIMARY_HOST]"; ":" in a name still gives a
			// default, as in "%[X:db1]".
			oracleServiceUrl = StringUtils.replaceVariables(argTemplate, "%[", "]", e ->
			{
				switch (e)
				{
					case PRIMARY_HOST:
						return primaryHost;
					case PRIMARY_SERVICE:
						return primaryService;
					case PRIMARY_PORT:
						return Integer.toString(primaryPort);
					case STANDBY_HOST:
						return standbyHost;
					case STANDBY_SERVICE:
						return standbyService;
					case STANDBY_PORT:
						return Integer.toString(standbyPort);
					default:
						// Returning null leaves an unknown placeholder unexpanded in the URL, or
						// applies its ":" default.
						logger.error("Unknown parameter in connection URL {}", e);
						break;
				}
				return null;
			});
		}

		return oracleServiceUrl;
	}
}
