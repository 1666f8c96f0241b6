package com.evvetor.util;

import java.util.HashMap;

/** HashMap whose get returns a default value for keys it doesn't hold. */
public class ZHashMap<K, V> extends HashMap<K, V> {
	protected V defaultValue;

	public ZHashMap(V defaultValue) {
		this.defaultValue = defaultValue;
	}

	@Override
	public V get(Object key) {
		return containsKey(key) ? super.get(key) : defaultValue;
	}
}
