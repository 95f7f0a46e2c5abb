/*
 * Checks StringUtils variable replacement on strings, builders and buffers in the ${name}, nested,
 * defaulted and custom-delimiter forms. It also checks the bounds rules of lastIndexOf and charset
 * encoding of a char array.
 */
package oracle.retail.cfs.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class StringUtilsTest {

	private static final Function<String, String> LOOKUP = Map.of("a", "A", "b", "1", "a1", "nested")::get;

	@Test
	void replacesVariablesInEachForm() {
		String plain = "no variables";
		// When nothing is replaced, the very same String instance comes back.
		assertSame(plain, StringUtils.replaceVariables(plain, LOOKUP));
		assertEquals("x A y ${x}", StringUtils.replaceVariables("x ${a} y ${x}", LOOKUP));
		assertEquals("A${x}", StringUtils.replaceVariables("${a}${x}", LOOKUP));
		// The inner ${b} resolves first, to "1", which turns the outer variable into ${a1}, then
		// "nested".
		assertEquals("nested", StringUtils.replaceVariables("${a${b}}", LOOKUP));
		// Text after the colon is used only when the lookup has no value, so a gives "A" and z is
		// ignored, while x falls back to "default".
		assertEquals("A/default", StringUtils.replaceVariables("${a:z}/${x:default}", LOOKUP));
		assertEquals("A-1", StringUtils.replaceVariables("((a))-((b))", "((", "))", LOOKUP));

		StringBuilder builder = new StringBuilder("[${a}]");
		// Builders and buffers are edited in place and the same object is returned.
		assertSame(builder, StringUtils.replaceVariables(builder, LOOKUP));
		assertEquals("[A]", builder.toString());

		StringBuffer buffer = new StringBuffer("[${b}]");
		assertSame(buffer, StringUtils.replaceVariables(buffer, LOOKUP));
		assertEquals("[1]", buffer.toString());
	}

	@Test
	void lastIndexOfKeepsWithinBounds() {
		// In "xx${y${" the matches start at 2 and 5; an end of 6 admits the start at 5, while an
		// end of 5 excludes it and finds 2.
		assertEquals(5, StringUtils.lastIndexOf("xx${y${", "${", 0, 6));
		assertEquals(2, StringUtils.lastIndexOf("xx${y${", "${", 0, 5));
		// No match starts at 3 or 4, so the result is -1.
		assertEquals(-1, StringUtils.lastIndexOf("xx${y${", "${", 3, 5));
		// An end of 4 on this four-character string throws rather than returning the match at 2.
		assertThrows(IndexOutOfBoundsException.class, () -> StringUtils.lastIndexOf("xx${", "${", 0, 4));
		assertThrows(IllegalArgumentException.class, () -> StringUtils.lastIndexOf("xx${", "${", 3, 2));
	}

	@Test
	void toBytesEncodesWithCharset() {
		// é encodes to two bytes in UTF-8, so three bytes are expected.
		assertArrayEquals("h\u00e9".getBytes(StandardCharsets.UTF_8), StringUtils.toBytes("h\u00e9".toCharArray(), StandardCharsets.UTF_8));
	}
}
