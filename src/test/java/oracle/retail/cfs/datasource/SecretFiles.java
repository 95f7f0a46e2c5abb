/*
 * Writes a secret as key=value lines, which java.util.Properties can load, into a file named
 * argKey under the securestore.dir folder, creating the folder if needed.
 */
package oracle.retail.cfs.datasource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Writes secrets for the secure store stand-in, into the folder named by securestore.dir.
 */
public class SecretFiles {

	/**
	 * The password sits under "user_" plus the user name, and currentUser names that entry; the
	 * standby service is the primary one with "_sb" added.
	 */
	public static Path write(String argKey, String argService, String argUser, String argPassword) throws IOException {
		// securestore.dir must be set, since Path.of throws NullPointerException on a null string.
		Path dir = Files.createDirectories(Path.of(System.getProperty("securestore.dir")));
		return Files.writeString(dir.resolve(argKey), String.join("\n",
				"primaryHost=localhost", "primaryPort=1521", "primaryService=" + argService,
				"standbyHost=standby", "standbyPort=1522", "standbyService=" + argService + "_sb",
				"urlTemplate=jdbc:h2:mem:%[PRIMARY_SERVICE];DB_CLOSE_DELAY=-1",
				"currentUser=user_" + argUser, "user_" + argUser + "=" + argPassword));
	}
}
