package com.draterel.common;

import com.draterel.extract.Predicate;

import java.util.Iterator;

/**
 * Source of services, looked up by name or by class.
 */
public interface Context {

	/**
	 * @param name
	 * @return Service registered under the name, or null
	 */
	Object lookup(String name);

	/**
	 * @param serviceClass
	 * @param selectors Every selector shall accept the service
	 * @return First matching service, or null
	 */
	<T> T lookup(Class<T> serviceClass, Predicate<T, Context>... selectors);

	/**
	 * @param serviceClass
	 * @param selectors Every selector shall accept the service
	 * @return All matching services
	 */
	<T> Iterator<T> lookupAll(Class<T> serviceClass, Predicate<T, Context>... selectors);
}
