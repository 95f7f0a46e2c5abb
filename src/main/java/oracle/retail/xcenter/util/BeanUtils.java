/*
 * Reads and writes JavaBean-style properties by reflection, finding public instance getters and
 * setters from a property name. Reading tries getX, then isX, then a case-insensitive scan.
 * Writing first looks for a setter taking the value's runtime class, then one taking the getter's
 * return type, then a case-insensitive scan for a setter that accepts that type. The private
 * setProperty then converts the value to the setter's parameter type, from a Number or from its
 * string form, and invokes it. No state is kept between calls.
 */
package oracle.retail.xcenter.util;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Objects;

/**
 * A very basic, but helpful, utility for setting properties on an object.
 * Currently, supports Java primitives and wrappers of those primitives plus
 * Strings, BigIntegers and BigDecimals.
 *
 */
public class BeanUtils {

	/**
	 * Gets the property of the specified argObject.
	 *
	 * @param argObject object to get properties from
     * @param argProperty property to access
	 * @throws NoSuchMethodException if unable to access property
	 */
	public static Object getProperty(Object argObject, String argProperty)
            throws ReflectiveOperationException {
		Objects.requireNonNull(argObject, "Object must not be null");
		Objects.requireNonNull(argProperty, "Property must not be null");

		// getMethod finds static methods as well as instance ones, so a static match is rejected
		// below with the same exception type that a missing getter gives.
		Method getter = getReadMethod(argObject.getClass(), argProperty);
		if (Modifier.isStatic(getter.getModifiers())) {
			throw new NoSuchMethodException("Only instance methods are supported by this utility.");
		}
		return getter.invoke(argObject);
	}

	/**
	 * Sets the property of the specified argObject.
	 *
	 * @param argObject Object containing the property
	 * @param argProperty Property to set
	 * @param argValue Value to set
	 * @throws NoSuchMethodException if unable to access property
	 */
	public static void setProperty(Object argObject, String argProperty, Object argValue)
			throws ReflectiveOperationException {
		Objects.requireNonNull(argObject, "Object must not be null");
		Objects.requireNonNull(argProperty, "Property must not be null");

		// The lookup depends on the value's class, so one property can resolve to different setter
		// overloads for different values.
		Method setter = getWriteMethod(argObject.getClass(), argProperty, argValue);
		setProperty(argObject, setter, argValue);
	}

	/**
	 * Capitalizes the property name. (e.g. URL becomes URL and url becomes Url).
	 */
	private static String adjustCase(String argName) {
		// Only the first character changes: url becomes Url, and URL stays URL. An empty name
		// makes chars[0] throw ArrayIndexOutOfBoundsException.
		char[] chars = argName.toCharArray();
		chars[0] = Character.toUpperCase(chars[0]);
		return new String(chars);
	}

	private static Method getReadMethod(Class<?> argType, String argProperty)
	throws NoSuchMethodException {
        String adjusted = adjustCase(argProperty);
		try {
			// getX is tried before isX, so a class with both getActive and isActive is read
			// through getActive.
			return argType.getMethod("get" + adjusted);
		} catch (NoSuchMethodException ex) {
			try {
				return argType.getMethod("is" + adjusted);
			} catch (NoSuchMethodException ex1) {
                // Try a little harder
				return tryHarderToFindReadMethod(argType, argProperty);
			}
		}

	}

	private static Method getWriteMethod(Class<?> argType, String argProperty, Object argValue)
	throws NoSuchMethodException {
		String setter = "set" + adjustCase(argProperty);
		try {
			// This is an exact match on the value's runtime class, and getMethod does not unbox,
			// so a boxed Integer never matches setCount(int) here.
			return argType.getMethod(setter, argValue.getClass());
		} catch (NoSuchMethodException ex) {
			// This fallback needs a getter: without one it throws NoSuchMethodException even when
			// a setter exists. For example, the value "5" for setCount(int) fails above, getCount
			// returns int, and setCount(int) is found next; the conversion below then parses "5"
			// to 5.
			Method readMethod = getReadMethod(argType, argProperty);
			try {
				return argType.getMethod(setter, readMethod.getReturnType());
			} catch (NoSuchMethodException ex1) {
				return tryHarderToFindWriteMethod(argType, argProperty, readMethod.getReturnType());
			}
		}
	}

	private static void setProperty(Object argObject, Method argMethod, Object argValue)
			throws ReflectiveOperationException {
		if (Modifier.isStatic(argMethod.getModifiers())) {
			throw new NoSuchMethodException("Only instance methods are supported by this utility.");
		}

		Class<?> paramType = argMethod.getParameters()[0].getType();
		// A compatible value passes through unchanged. For primitive parameter types isInstance is
		// always false, so a boxed Integer bound for an int setter falls through to the int
		// branch.
		if (paramType.isInstance(argValue)) {
			argMethod.invoke(argObject, argValue);
		} else if (String.class.isAssignableFrom(paramType)) {
			// This branch comes before the numeric ones, so a String parameter receives the
			// value's string form.
			argMethod.invoke(argObject, String.valueOf(argValue));
		} else if (Byte.class.isAssignableFrom(paramType) || byte.class.isAssignableFrom(paramType)) {
			// A Number is narrowed by byteValue, so 300 becomes 44. Anything else is parsed from
			// its string form and throws NumberFormatException if it isn't numeric.
			argMethod.invoke(argObject, argValue instanceof Number ? ((Number) argValue).byteValue() : Byte.parseByte(String.valueOf(argValue)));
		} else if (Boolean.class.isAssignableFrom(paramType) || boolean.class.isAssignableFrom(paramType)) {
			// Only the text true, in any case, gives true; "yes" or "1" give false.
			argMethod.invoke(argObject, Boolean.parseBoolean(String.valueOf(argValue)));
		} else if (Character.class.isAssignableFrom(paramType) || char.class.isAssignableFrom(paramType)) {
			// The first character of the string form is used, so "abc" sets 'a' and 42 sets '4'.
			argMethod.invoke(argObject, String.valueOf(argValue).charAt(0));
		} else if (Double.class.isAssignableFrom(paramType) || double.class.isAssignableFrom(paramType)) {
			argMethod.invoke(argObject, argValue instanceof Number ? ((Number) argValue).doubleValue() : Double.parseDouble(String.valueOf(argValue)));
		} else if (Float.class.isAssignableFrom(paramType) || float.class.isAssignableFrom(paramType)) {
			argMethod.invoke(argObject, argValue instanceof Number ? ((Number) argValue).floatValue() : Float.parseFloat(String.valueOf(argValue)));
		} else if (Integer.class.isAssignableFrom(paramType) || int.class.isAssignableFrom(paramType)) {
			// Narrowing truncates toward zero: a Double 3.9 sets 3.
			argMethod.invoke(argObject, argValue instanceof Number ? ((Number) argValue).intValue() : Integer.parseInt(String.valueOf(argValue)));
		} else if (Long.class.isAssignableFrom(paramType) || long.class.isAssignableFrom(paramType)){
			argMethod.invoke(argObject, argValue instanceof Number ? ((Number) argValue).longValue() : Long.parseLong(String.valueOf(argValue)));
		} else if (Short.class.isAssignableFrom(paramType) || short.class.isAssignableFrom(paramType)){
			argMethod.invoke(argObject, argValue instanceof Number ? ((Number) argValue).shortValue() : Short.parseShort(String.valueOf(argValue)));
		} else if (BigInteger.class.isAssignableFrom(paramType)) {
			// A Number goes through longValue, so a Double 2.7 becomes 2.
			argMethod.invoke(argObject, argValue instanceof Number ? BigInteger.valueOf(((Number) argValue).longValue()) : new BigInteger(String.valueOf(argValue)));
		} else if (BigDecimal.class.isAssignableFrom(paramType)) {
			// A Number goes through doubleValue, so a Float 0.1f becomes 0.10000000149011612.
			argMethod.invoke(argObject, argValue instanceof Number ? BigDecimal.valueOf(((Number) argValue).doubleValue()) : new BigDecimal(String.valueOf(argValue)));
		} else {
			throw new IllegalArgumentException("No support for " + paramType);
		}
	}

	// Matches public, non-static getters by name ignoring case.
	private static Method tryHarderToFindReadMethod(final Class<?> argType, final String argProperty)
			throws NoSuchMethodException {
		final String getName = "get" + argProperty;
		final String isName = "is" + argProperty;

		// This matches against the raw property name, not the capitalized one. findAny picks any
		// one match when several methods share the name ignoring case, such as getURL and getUrl.
		return
           Arrays.stream(argType.getMethods())
                  .filter((Method m) -> Modifier.isPublic(m.getModifiers()))
                  .filter((Method m) -> !Modifier.isStatic(m.getModifiers()))
                  .filter((Method m) -> getName.equalsIgnoreCase(m.getName()) || isName.equalsIgnoreCase(m.getName()))
                  .filter((Method m) -> m.getParameterCount() == 0)
				  .findAny()
					.orElseThrow(() -> new NoSuchMethodException("Could not find getter for property " + argProperty + " on " + argType));
	}

	// Matches public, non-static setters by name ignoring case and accepting the given type.
	private static Method tryHarderToFindWriteMethod(final Class<?> argType, final String argProperty, final Class<?> argParamType)
			throws NoSuchMethodException {
		final String setName = "set" + argProperty;

		// The parameter check also accepts supertypes of the getter's return type, so
		// setValue(Object) qualifies for a String getter.
		return
           Arrays.stream(argType.getMethods())
                  .filter((Method m) -> Modifier.isPublic(m.getModifiers()))
                  .filter((Method m) -> !Modifier.isStatic(m.getModifiers()))
                  .filter((Method m) -> setName.equalsIgnoreCase(m.getName()))
                  .filter((Method m) -> m.getParameterCount() == 1)
                  .filter((Method m) -> m.getParameters()[0].getType().isAssignableFrom(argParamType))
                  .findAny()
					.orElseThrow(() -> new NoSuchMethodException("Could not find setter for property " + argProperty + " on " + argType));
	}
}
