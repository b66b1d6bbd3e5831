/*
 * Checks SimpleMutableContext's lookup order: own services before chained ones, a null chain entry
 * being skipped, named services shadowing, selectors getting the evaluating context, and null or
 * empty results when nothing matches.
 */
package com.draterel.common;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class SimpleMutableContextTest {

	@Test
	public void lookupRules() {
		SimpleMutableContext chained = new SimpleMutableContext();
		chained.register(String.class, "chained long");
		chained.register(Integer.class, 1);
		chained.register("name", "chained");
		// The null first chain entry checks that lookups skip it.
		SimpleMutableContext context = new SimpleMutableContext(null, chained);
		context.register(String.class, "own");
		context.register(CharSequence.class, "own long");

		// "own" comes before "own long" in registration order, so it is first.
		assertEquals("own", context.lookup(String.class));
		assertEquals(1, (int) context.lookup(Integer.class));
		assertEquals("chained", context.lookup("name"));
		context.register("name", "own");
		assertEquals("own", context.lookup("name"));

		List<Object> seen = new ArrayList<>();
		// "own" fails the first selector; "own long" passes it but records context and fails "c";
		// in the chained context "chained long" records chained and passes both.
		assertEquals("chained long", context.lookup(String.class, (s, c) -> s.endsWith("long"), (s, c) -> seen.add(c) && s.startsWith("c")));
		assertEquals(Arrays.asList(context, chained), seen);

		List<String> all = new ArrayList<>();
		for (Iterator<String> it = context.lookupAll(String.class); it.hasNext(); ) {
			all.add(it.next());
		}
		// Own matches in registration order first, then the chained context's.
		assertEquals(Arrays.asList("own", "own long", "chained long"), all);

		assertNull(context.lookup(Thread.class));
		assertNull(context.lookup("missing"));
		assertFalse(context.lookupAll(String.class, (s, c) -> false).hasNext());
	}
}
