/*
 * Stand-in for the secure store's bucket accessor, which is not available here. The bucket is a
 * folder named by the system property securestore.dir; the secret argKey is the file of that name,
 * in java.util.Properties form.
 */
package oracle.retail.xstore.securestore.cfs;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import oracle.retail.xstore.securestore.util.CloseableMap;

public class S3ServiceAccessor {

	/**
	 * @return the secret's entries, or null if there is no secret named argKey
	 */
	public CloseableMap<String, char[]> getSecret(String argKey) throws IOException {
		Path file = Path.of(System.getProperty("securestore.dir", "."), argKey);
		if (!Files.isRegularFile(file)) {
			return null;
		}
		Properties props = new Properties();
		try (Reader reader = Files.newBufferedReader(file)) {
			props.load(reader);
		}
		CloseableMap<String, char[]> secret = new CloseableMap<>();
		props.forEach((k, v) -> secret.put((String) k, ((String) v).toCharArray()));
		return secret;
	}
}
