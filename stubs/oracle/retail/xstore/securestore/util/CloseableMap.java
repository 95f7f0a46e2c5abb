/*
 * Stand-in for the secure store's CloseableMap, which is not available here: a map of secret values
 * that is used in try-with-resources; closing it blanks its char[] values and empties it.
 */
package oracle.retail.xstore.securestore.util;

import java.util.Arrays;
import java.util.HashMap;

public class CloseableMap<K, V> extends HashMap<K, V> implements AutoCloseable {

	private static final long serialVersionUID = 1L;

	@Override
	public void close() {
		for (V value : values()) {
			if (value instanceof char[]) {
				Arrays.fill((char[]) value, ' ');
			}
		}
		clear();
	}
}
