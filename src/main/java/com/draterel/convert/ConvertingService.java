package com.draterel.convert;

/**
 * Converts values between types.
 */
public class ConvertingService {

	public static final ConvertingService CONVERTER = new ConvertingService();

	/**
	 * Null stays null, a value of the type is returned as it is. Strings are made by toString(),
	 * classes are loaded by the class loader, other types are made by their public static
	 * valueOf(String) from the value's text.
	 * @throws IllegalArgumentException if the value cannot be converted
	 */
	public <T> T convert(Object value, Class<T> type, ClassLoader classLoader) {
		if (value==null || type.isInstance(value)) {
			return type.cast(value);
		}
		if (type==String.class) {
			return type.cast(value.toString());
		}
		try {
			if (type==Class.class) {
				return type.cast(Class.forName(value.toString(), false, classLoader));
			}
			return type.cast(type.getMethod("valueOf", String.class).invoke(null, value.toString()));
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot convert "+value+" to "+type.getName()+": "+e, e);
		}
	}
}
