/*
 * Checks ConvertingService's rules one case each: null stays null, instances pass through
 * unchanged, toString for String, class loading by name, valueOf(String) on the value's text, and
 * a wrapped failure.
 */
package com.draterel.convert;

import static org.junit.Assert.*;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ConvertingServiceTest {

	final ConvertingService converter = ConvertingService.CONVERTER;
	final ClassLoader loader = getClass().getClassLoader();

	@Test
	public void conversionRules() {
		assertNull(converter.convert(null, Integer.class, loader));
		StringBuilder builder = new StringBuilder("text");
		// A StringBuilder already is a CharSequence, so the same instance comes back.
		assertSame(builder, converter.convert(builder, CharSequence.class, loader));
		assertEquals("text", converter.convert(builder, String.class, loader));
		assertSame(getClass(), converter.convert(getClass().getName(), Class.class, loader));
		assertEquals(Integer.valueOf(3), converter.convert("3", Integer.class, loader));
		// A StringBuilder is not a Boolean, so its text "true" goes to Boolean.valueOf.
		assertEquals(Boolean.TRUE, converter.convert(new StringBuilder("true"), Boolean.class, loader));
		// Enums have a public static valueOf(String), so "SECONDS" gives the constant.
		assertEquals(TimeUnit.SECONDS, converter.convert("SECONDS", TimeUnit.class, loader));
		try {
			// Integer.valueOf("three") throws, and the exception comes back as an
			// IllegalArgumentException whose message begins as asserted.
			converter.convert("three", Integer.class, loader);
			fail("converted");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Cannot convert three to java.lang.Integer"));
		}
	}
}
