package com.evvetor.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** GameService's "trainer tasks loaded" map: a zone not yet loaded reads false, not null. */
public class ZHashMapTest {
	@Test
	public void missingKeyGivesDefault() {
		// The constructor's argument is what get returns for keys never put.
		ZHashMap<Integer, Boolean> loaded = new ZHashMap<Integer, Boolean>(false);
		assertEquals(false, loaded.get(3));
		loaded.put(3, true);
		assertEquals(true, loaded.get(3));
	}
}
