package com.draterel.common.concurrent;

/**
 * Properties read by commands.
 *
 * @param <K> Key type
 */
public interface PropertySet<K> {

	/**
	 * @param key
	 * @return Value, or null
	 */
	Object get(K key);

	/**
	 * @param key
	 * @param type
	 * @return Value converted to the type, or null
	 */
	<T> T get(K key, Class<T> type);

	void set(K key, Object value);
}
