package oracle.retail.cfs.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.function.Function;

/**
 *     String utilities for CharSequence and String instances to perform general search and substitute operations on
 *     CharSequence and String classes.
 */
public class StringUtils
{
	/**
	 *     Starting token for variable replacement
	 */
	public static final String TOKEN_START = "${";

	/**
	 *     Ending token for variable replacement
	 */
	public static final String TOKEN_END = "}";

	/**
	 *
	 * Finds the last occurrence of a CharSequence within another CharSequence. An argument provides the maximum value
	 * for the end of the search range. Restricting the search range is useful in repeated search operations, e.g.
	 * variable substitution.
	 * 
	 * @param argTarget the string to search
	 * @param argSearch the string search for in the target
	 * @param argStringStartInTarget the minimum position at which the search string can start
	 * @param argStringEndInTarget the maximum position at which the end of the search string can occur
	 * @return the largest start position greater than or equal to argStringStartInTarget and less than or equal to
	 *         argStringEndInTarget or -1 if not found
	 * @throws IndexOutOfBoundsException if argStringStartInTarget < 0 || argStringStartInTarget >= argTarget.length ||
	 *         argStringEndInTarget < 0 || argStringEndInTarget >= argTarget.length
	 * @throws IllegalArgumentException if argStringStartInTarget > argStringEndInTarget
	 */
	public static int lastIndexOf(CharSequence argTarget, CharSequence argSearch, int argStringStartInTarget, int argStringEndInTarget)
	{
		int searchStringLength = argSearch.length();
		int targetStringLength = argTarget.length();

		// An empty target or search string returns -1 before the bounds checks, so bad indices do
		// not throw in that case.
		if (targetStringLength < 1 || searchStringLength < 1)
		{
			return -1;
		}

		if (argStringStartInTarget < 0 || argStringStartInTarget >= targetStringLength)
		{
			throw new IndexOutOfBoundsException("Provided start sequence " + argStringStartInTarget + " is out of bounds.");
		}

		if ((argStringEndInTarget < 0 || argStringEndInTarget >= targetStringLength))
		{
			throw new IndexOutOfBoundsException("Provided end sequence " + argStringEndInTarget + " is out of bounds.");
		}

		if (argStringStartInTarget > argStringEndInTarget)
		{
			throw new IllegalArgumentException("End limit must be greater than or equal to start limit.");
		}

		// Scans candidate end positions from right to left; at position i the search string would
		// occupy i-len+1 through i.
		for (int i = argStringEndInTarget; i >= argStringStartInTarget; i--)
		{
			int targetIndex = i;
			boolean matched = true;
			for (int j = searchStringLength - 1; j >= 0; j--)
			{
				// Example: search "${" (len 2) ending at i=5 checks j=1 against index 5, then j=0
				// against index 4.
				targetIndex = i - (searchStringLength - 1 - j);
				if (targetIndex < argStringStartInTarget)
				{
					// A match that would start before the lower bound cannot occur at this or any
					// smaller i, so the search ends here.
					return -1;
				}

				if (argTarget.charAt(targetIndex) != argSearch.charAt(j))
				{
					matched = false;
					break;
				}
			}

			if (matched)
			{
				return targetIndex;
			}
		}
		return -1;
	}

	/**
	 *
	 * @param argObj an Object value
	 * @return an empty String if the argument is null or its toString() is null, otherwise toString().
	 */
	public static String nonNull(Object argObj)
	{
		if (argObj == null)
		{
			return "";
		}
		else
		{
			String toString = argObj.toString();
			// Guards against a toString() override that returns null.
			return toString == null ? "" : toString;
		}

	}

	/**
	 * {@code
	 * Replace all occurrences of variables in argTarget using the default variables prefix and suffix tokens
	 * (i.e. ${ and }), and a lookup function for variable substitutions. Returns a String with all
	 * substituted values found in the lookup function, and keeps the unsubstituted variable if the lookup is null.
	 * Substitution is recursive beginning with the inner most variable, e.g. ${a${b}} will resolve variable ${b}
	 * then lookup and substitute ${a<value of b>}, and evaluate it for further substitutions.
	 * A variable of the form ${name:default} is replaced with default if the lookup of name is null.
	 *
	 * <strong>Note if no variable tokens are found, the original instance is returned.</strong>
	 * <p>
	 * <strong>Note if the lookup function returns substituted tokens, an infinite loop may result.</strong>
	 * <p>
	 * The lookup function is of the form Function< String, String > f = ( s ) -> { ...evaluate... ;
	 * return result; };
	 * }
	 * <p>
	 * An example using this method is shown below where we are looking up variable surrounded by curly braces as ${var},
	 * where var is the variable name to find in the lookup function and replace with data from the lookup.
	 *
	 * <pre>
	 * {@code
	 * 	Function< String, String > variableLookup = ( argString ) -> propertiesStore.get( argString );
	 *
	 * 	String result = StringUtils.replaceVariables( "initial ${replace} remaining.", variableLookup );
	 *
	 * 	System.out.println( "replaced= " + result );
	 * 	}
	 * </pre>
	 * 
	 * @param argTarget A char sequence containing parameter markers such as ${someVariableName} which will be replaced
	 *            with the value of the variable looked up.
	 * @param argVariableLookup A function to look up variable values given the name.
	 * 
	 * @return String with all lookup variables replaced by their results, or the same instance if no tokens are found
	 */
	public static String replaceVariables(String argTarget, Function<String, String> argVariableLookup)
	{
		StringBuilder result = replaceVariablesImpl(argTarget, TOKEN_START, TOKEN_END, argVariableLookup);
		// A null result means no start token was found, so the same String instance is returned.
		return result == null ? argTarget : result.toString();
	}

	/**
	 * {@code
	* Replace all occurrences of variables in argTarget using the provided variables prefix and suffix tokens,
	* and a lookup function for variable substitutions. Returns String  with all
	* substituted values found in the lookup function, or the same instance if no tokens are found.
	* Substitution is recursive beginning with the inner most variable, e.g. ${a${b}} will resolve variable ${b}
	* then lookup and substitute ${a<value of b>}, and evaluate it for further substitutions.
	* A variable of the form name:default is replaced with default if the lookup of name is null.
	* <p>
	* <strong>Note if the lookup function returns substituted tokens, an infinite loop may result.</strong>
	* <p>
	* The lookup function is of the form  Function< String, String > f = ( s ) -> { ...evaluate... ; return result; };
	* }
	* <p>
	 * An example using this method is shown below where we are looking up variable surrounded by curly braces as ${var},
	* where var is the variable name to find in the lookup function and replace with data from the lookup.
	*
	* <pre>
	* {@code
	* Function< String, String > variableLookup = ( argString ) -> propertiesStore.get(  argString );
	*
	*String result = StringUtils.replaceVariables( "initial ${replace} remaining.", variableLookup  );
	*
	* System.out.println( "replaced= " + result );
	* }
	* </pre>
	 * @param argTarget A char sequence containing parameter markers which will be replaced with the value of the variable looked up.
	 * @param argTokenStart Parameter token start, e.g. "${" or "[[", or "((", or ":", where "${" is normally used. For using tokens such as square
	 *            or round brackets, a substitution with a value of ${someVariableName} could be specified as (someVariableName).
	 * @param argTokenEnd Parameter token end (e.g. "}" for "${", or ")" for "(")
	 * @param argVariableLookup A function to look up variable values given the name.
	 * 
	 * @return String with all lookup variables replaced by their results, or the same instance if no tokens are found
	 */
	public static String replaceVariables(String argTarget, String argTokenStart, String argTokenEnd, Function<String, String> argVariableLookup)
	{
		StringBuilder result = replaceVariablesImpl(argTarget, argTokenStart, argTokenEnd, argVariableLookup);
		return result == null ? argTarget : result.toString();
	}

	/**
	 * {@code
	 * Replace all occurrences of variables in argTarget using the default variables prefix and suffix tokens
	 * (i.e. ${ and }), and a lookup function for variable substitutions. The given StringBuffer is updated in place
	 * with all substituted values found in the lookup function and returned.
	 * Substitution is recursive beginning with the inner most variable, e.g. ${a${b}} will resolve variable ${b}
	 * then lookup and substitute ${a<value of b>}, and evaluate it for further substitutions.
	 * A variable of the form ${name:default} is replaced with default if the lookup of name is null.
	 * <p>
	 * <strong>Note if the lookup function returns substituted tokens, an infinite loop may result.</strong>
	 * <p>
	 * The lookup function is of the form Function< String, String > f = ( s ) -> { ...evaluate... ;
	 * return result; };
	 * }
	 * <p>
	 * An example using this method is shown below where we are looking up variable surrounded by curly braces as ${var},
	 * where var is the variable name to find in the lookup function and replace with data from the lookup.
	 *
	 * <pre>
	 * {@code
	 * 	Function< String, String > variableLookup = ( argString ) -> propertiesStore.get( argString );
	 *
	 * 	StringBuffer builder = new StringBuffer( "initial ${replace} remaining." );
	 * 	StringUtils.replaceVariables( builder, variableLookup );
	 *
	 * 	System.out.println( "replaced= " + builder );
	 * 	}
	 * </pre>
	 * 
	 * @param argTarget A CharSequence containing parameter markers such as ${someVariableName} which will be replaced
	 *            with the value of the parameter named someVariableName by the lookup function.
	 * @param argVariableLookup A function to look up variable values given the name.
	 * 
	 * @return the same StringBuffer instance with specified variables replaced by their results
	 */
	public static StringBuffer replaceVariables(StringBuffer argTarget, Function<String, String> argVariableLookup)
	{
		StringBuilder result = replaceVariablesImpl(argTarget, TOKEN_START, TOKEN_END, argVariableLookup);
		if (result != null)
		{
			// The builder holds the replaced text; the StringBuffer is refilled with it so the
			// caller's instance carries the result.
			argTarget.setLength(0);
			argTarget.append(result);
		}
		return argTarget;
	}

	/**
	 * {@code
	 * Replace all occurrences of variables in argTarget using the provided variables prefix and suffix tokens,
	 * and a lookup function for variable substitutions. The given StringBuffer is updated in place
	 * with all substituted values found in the lookup function and returned.
	 * Substitution is recursive beginning with the inner most variable, e.g. ${a${b}} will resolve variable ${b}
	 * then lookup and substitute ${a<value of b>}, and evaluate it for further substitutions.
	 * A variable of the form name:default is replaced with default if the lookup of name is null.
	 * <p>
	 * <strong>Note if the lookup function returns substituted tokens, an infinite loop may result.</strong>
	 * <p>
	 * The lookup function is of the form Function< String, String > f = ( s ) -> { ...evaluate... ;
	 * return result; };
	 * }
	 * <p>
	 * An example using this method is shown below where we are looking up variable surrounded by curly braces as ${var},
	 * where var is the variable name to find in the lookup function and replace with data from the lookup.
	 *
	 * <pre>
	 * {@code
	 * 	Function< String, String > variableLookup = ( argString ) -> propertiesStore.get( argString );
	 *
	 * 	StringBuffer builder = new StringBuffer( "initial ${replace} remaining." );
	 * 	StringUtils.replaceVariables( builder, variableLookup );
	 *
	 * 	System.out.println( "replaced= " + builder );
	 * 	}
	 * </pre>
	 * 
	 * @param argTarget A CharSequence containing parameter markers such as ${someVariableName} which will be replaced
	 *            with the value of the parameter named someVariableName by the lookup function.
	 * @param argTokenStart Parameter token start, e.g. "${" or "[[", or "((", or ":", where "${" is normally used. For using tokens such as square
	 *            or round brackets, a substitution with a value of ${someVariableName} could be specified as (someVariableName).
	 * @param argTokenEnd Parameter token end (e.g. "}" for "${", or ")" for "(")
	 * @param argVariableLookup A function to look up variable values given the name.
	 * 
	 * @return the same StringBuffer instance with specified variables replaced by their results
	 */
	public static StringBuffer replaceVariables(StringBuffer argTarget, String argTokenStart, String argTokenEnd, Function<String, String> argVariableLookup)
	{
		StringBuilder result = replaceVariablesImpl(argTarget, argTokenStart, argTokenEnd, argVariableLookup);
		if (result != null)
		{
			argTarget.setLength(0);
			argTarget.append(result);
		}
		return argTarget;
	}

	/**
	 * {@code 
	  * Replace all occurrences of variables in argTarget using the default variables prefix and suffix tokens
	   * (i.e. ${ and }), and a lookup function for variable substitutions. The given StringBuilder is updated in place
	   * with all substituted values found in the lookup function and returned.
	   * Substitution is recursive beginning with the inner most variable, e.g. ${a${b}} will resolve variable ${b}
	   * then lookup and substitute ${a<value of b>}, and evaluate it for further substitutions.
	   * A variable of the form ${name:default} is replaced with default if the lookup of name is null.
	   * <p>
	   * <strong>Note if the lookup function returns substituted tokens, an infinite loop may result.</strong>
	   * <p>
	   * The lookup function is of the form  Function< String, String > f = ( s ) -> { ...evaluate... ; return result; };
	 * }
	   * <p>
	   * An example using this method is shown below where we are looking up variable surrounded by curly braces as ${var},
	   * where var is the variable name to find in the lookup function and replace with data from the lookup.
	   * 
	   * <pre>
	   * {@code
	   * Function< String, String > variableLookup = ( argString ) -> propertiesStore.get(  argString );
	   *
	 * StringBuilder builder = new StringBuilder(  "initial ${replace} remaining." );
	 * StringUtils.replaceVariables( builder, variableLookup  );
	 *
	 * System.out.println( "replaced= " + builder );
	 * }
	   * </pre>
	 * @param argTarget A CharSequence containing parameter markers such as ${someVariableName} which will be replaced with the value of the parameter named someVariableName by the lookup function.
	 * @param argVariableLookup A function to look up variable values given the name.
	   * 
	   * @return the same StringBuilder instance with specified variables replaced by their results
	   */
	public static StringBuilder replaceVariables(StringBuilder argTarget, Function<String, String> argVariableLookup)
	{
		StringBuilder result = replaceVariablesImpl(argTarget, TOKEN_START, TOKEN_END, argVariableLookup);
		// For a StringBuilder argument the impl edits it in place, so result and argTarget are the
		// same instance when tokens exist.
		return result == null ? argTarget : result;
	}

	/**
	 * {@code
	  * Replace all occurrences of variables in argTarget using specified variables prefix and suffix tokens,
	   * and a lookup function for variable substitutions. The given StringBuilder is updated in place
	   * with all substituted values found in the lookup function and returned.
	   * Substitution is recursive beginning with the inner most variable, e.g. ${a${b}} will resolve variable ${b}
	   * then lookup and substitute ${a<value of b>}, and evaluate it for further substitutions.
	   * A variable of the form name:default is replaced with default if the lookup of name is null.
	   * <p>
	   * <strong>Note if the lookup function returns substituted tokens, an infinite loop may result.</strong>
	   * <p>
	   * The lookup function is of the form Function< String, String > f = ( s ) -> { ...evaluate... ; return result; };
	 * }
	   * <p>
	   * An example using this method is shown below where we are looking up variable surrounded by curly braces as ${var},
	   * where var is the variable name to find in the lookup function and replace with data from the lookup.
	   * 
	   * <pre>
	   * {@code
	   * Function< String, String > variableLookup = ( argString ) -> propertiesStore.get( argString );
	 *
	 * StringBuilder builder = new StringBuilder( "initial ${replace} remaining." );
	 * StringUtils.replaceVariables( builder, variableLookup  );
	 *
	 * System.out.println( "replaced= " + builder );
	 * }
	   * </pre>
	 * @param argTarget A CharSequence containing parameter markers such as ${someVariableName} which will be replaced with the value of the parameter named someVariableName by the lookup function.
	 * @param argTokenStart Parameter token start, e.g. "${" or "[[", or "((", or ":", where "${" is normally used. For using tokens such as square
	 *            or round brackets, a substitution with a value of ${someVariableName} could be specified as (someVariableName).
	 * @param argTokenEnd Parameter token end (e.g. "}" for "${", or ")" for "(")
	 * @param argVariableLookup A function to look up variable values given the name.
	   * 
	   * @return the same StringBuilder instance with specified variables replaced by their results
	   */
	public static StringBuilder replaceVariables(StringBuilder argTarget, String argTokenStart, String argTokenEnd, Function<String, String> argVariableLookup)
	{
		StringBuilder result = replaceVariablesImpl(argTarget, argTokenStart, argTokenEnd, argVariableLookup);
		return result == null ? argTarget : result;
	}

	/**
	 * 
	 * @param argChars the char[] to encode
	 * @param argCharset the Charset encoding for a set of characters to encode into a byte[]
	 * @return a new byte[] with the converted bytes from argChars. Sets the byte buffer containing chars to all zeros
	 *         before discarding the instance.
	 */
	public static byte[] toBytes(char[] argChars, Charset argCharset)
	{
		CharBuffer charBuffer = CharBuffer.wrap(argChars);
		// encode returns a new buffer whose backing array can be larger than the limit, so only
		// position to limit is copied.
		ByteBuffer byteBuffer = argCharset.encode(charBuffer);
		byte[] bytes = Arrays.copyOfRange(byteBuffer.array(), byteBuffer.position(), byteBuffer.limit());

		// Clears the encoder's buffer so the encoded characters are not left in a discarded array;
		// argChars itself is not cleared.
		zeroize(byteBuffer);
		return bytes;
	}

	/**
	 * Replaces occurrences of variables as named in the lookup function surrounded by argTokenStart and argTokenEnd
	 * by the value found for that key in the lookup function. A StringBuilder target is modified in place; any other
	 * sequence is copied into a new StringBuilder.
	 * 
	 * @param argTarget A char sequence containing parameter markers such as ${someVariableName} which will be replaced
	 *            with the value of the variable as determined by the lookup function
	 * 
	 * @param argTokenStart Parameter token start, e.g. "${" or "[[", or "((", or ":", where "${" is normally used. For using tokens such as square
	 *            or round brackets, a substitution with a value of ${someVariableName} could be specified as (someVariableName).
	 * @param argTokenEnd Parameter token end (e.g. "}" for "${", or ")" for "(")
	 * @param argVariableLookup A function to look up variable values given the name.
	 * 
	 * @return StringBuilder with specified variables replaced by their results, or null if no start token was found.
	 */
	private static StringBuilder replaceVariablesImpl(CharSequence argTarget, String argTokenStart, String argTokenEnd, Function<String, String> argVariableLookup)
	{

		int tokenStartLength = argTokenStart.length();

		StringBuilder target = null;

		// Tokens are handled from the last start token backwards, so in "${a${b}}" the inner
		// "${b}" is replaced before the outer token is found.
		int foundStart = lastIndexOf(argTarget, argTokenStart, 0, argTarget.length() - 1);
		while (foundStart != -1)
		{
			if (target == null)
			{
				if (argTarget instanceof StringBuilder)
				{
					// A StringBuilder target is edited in place; other sequences are copied once,
					// on the first token found.
					target = (StringBuilder) argTarget;
				}
				else
				{
					target = new StringBuilder(argTarget);
				}
			}

			int lookupStart = foundStart + tokenStartLength;
			// The end token is the first one after the start token. A start token with none after
			// it is left as it is, like a variable without a value.
			int foundEnd = target.indexOf(argTokenEnd, lookupStart);

			String variableName = foundEnd == -1 ? "" : target.substring(lookupStart, foundEnd);

			String variableValue = foundEnd == -1 ? null : argVariableLookup.apply(variableName);

			String variableValueString = "";
			boolean replacementMade;

			if (variableValue != null)
			{
				replacementMade = true;

				variableValueString = nonNull(variableValue);

				target.replace(foundStart, foundEnd + argTokenEnd.length(), variableValueString);

			}
			else
			{
				int separatorIndex;
				/**
				 * Try again if there is a : separator and variableValue is null
				 */
				if ((separatorIndex = variableName.indexOf(':')) != -1)
				{
					String innerVariableName = variableName.substring(0, separatorIndex);
					String defaultValue = variableName.substring(separatorIndex + 1);

					variableValue = argVariableLookup.apply(innerVariableName);

					// With a colon present a replacement is always made, using the default when
					// the inner lookup is also null, even an empty default.
					replacementMade = true;

					if (variableValue != null)
					{
						variableValueString = nonNull(variableValue);
					}
					else
					{
						variableValueString = defaultValue;
					}

					/**
					 * Need to replace the entire variable name from start to end with the value.
					 */
					target.replace(foundStart, foundEnd + argTokenEnd.length(), variableValueString);
				}
				else
				{
					replacementMade = false;
				}
			}

			// After a replacement the search restarts at the last character of the inserted value,
			// so start tokens inside a returned value are found and expanded too. This is why a
			// lookup that returns tokens can loop forever.
			foundStart = replacementMade // use length of replaced value as temp recursion base.
					? foundStart + variableValueString.length() - 1 :
					// 2 : resume at variables ending at -2 from here.
					foundStart - 2;

			// foundStart is the last position where the next start token may end; the search goes
			// on while a token can still end there, i.e. one starting at index 0 is still found.
			foundStart = foundStart >= tokenStartLength - 1 ? lastIndexOf(target, argTokenStart, 0, foundStart) : -1;

		}

		// Null when the first search found no start token; callers use this to return their
		// original argument.
		return target;

	}

	/**
	 * Overwrites the buffer contents with zeros.
	 * 
	 * @param argBb
	 */
	private static void zeroize(ByteBuffer argBb)
	{
		// Writes zeros over positions 0 to limit, which covers all of the encoded bytes.
		final byte[] empty = new byte[argBb.limit()];
		argBb.rewind();
		argBb.put(empty);
	}

}
