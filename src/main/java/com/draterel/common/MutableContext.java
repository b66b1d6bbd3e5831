package com.draterel.common;

/**
 * Context to which services can be registered.
 */
public interface MutableContext extends Context {

	<T> void register(Class<T> serviceClass, T service);

	void register(String name, Object service);
}
