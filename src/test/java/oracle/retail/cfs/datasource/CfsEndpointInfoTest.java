/*
 * Checks that an endpoint info built from a data source name and a secret key reads the user,
 * password, standby host and expanded URL from that secret. It also checks that refresh() returns
 * true only when the secret has changed.
 */
package oracle.retail.cfs.datasource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class CfsEndpointInfoTest {

	@Test
	void readsSecretAndRefreshesOnlyOnChange() throws Exception {
		Path secret = SecretFiles.write("cfs5", "svc5", "app", "pw1");
		CfsEndpointInfo info = new CfsEndpointInfo("ds5", "cfs5");
		assertEquals("cfs5", info.getEndpointId());
		assertEquals("app", info.getUserName());
		assertArrayEquals("pw1".toCharArray(), info.getPassword());
		assertEquals("standby", info.getStandbyHost());
		// The URL is the secret's urlTemplate with %[PRIMARY_SERVICE] replaced by the service
		// written for this key, here "svc5".
		assertEquals("jdbc:h2:mem:svc5;DB_CLOSE_DELAY=-1", info.getUrl());
		assertFalse(info.refresh());

		char[] oldPassword = info.getPassword();
		SecretFiles.write("cfs5", "svc5", "app", "pw2");
		assertTrue(info.refresh());
		assertArrayEquals("pw2".toCharArray(), info.getPassword());
		assertArrayEquals("   ".toCharArray(), oldPassword);

		// With the secret gone, refresh returns false and the last user and password stay in
		// place.
		Files.delete(secret);
		assertFalse(info.refresh());
		assertEquals("app", info.getUserName());
		assertArrayEquals("pw2".toCharArray(), info.getPassword());
	}
}
