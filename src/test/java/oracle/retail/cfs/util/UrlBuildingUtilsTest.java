/*
 * Checks that a null template gives a thin URL built from the primary host, port and service
 * alone. It also checks that each known %[...] placeholder in a template takes the matching
 * primary or standby value.
 */
package oracle.retail.cfs.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class UrlBuildingUtilsTest {

	@Test
	void buildsThinUrlOrExpandsTemplate() {
		assertEquals("jdbc:oracle:thin:@//h1:1521/s1", UrlBuildingUtils.oracleServiceUrl(null, "h1", 1521, "s1", "h2", 1522, "s2"));
		assertEquals("h1:1521/s1|h2:1522/s2", UrlBuildingUtils.oracleServiceUrl(
				"%[PRIMARY_HOST]:%[PRIMARY_PORT]/%[PRIMARY_SERVICE]|%[STANDBY_HOST]:%[STANDBY_PORT]/%[STANDBY_SERVICE]",
				"h1", 1521, "s1", "h2", 1522, "s2"));
		// A placeholder it does not know, such as %[OTHER], stays as written.
		assertEquals("s1/%[OTHER]", UrlBuildingUtils.oracleServiceUrl("%[PRIMARY_SERVICE]/%[OTHER]", "h1", 1521, "s1", "h2", 1522, "s2"));
	}
}
