/*
 * Keeps unnamed services in a list matched by runtime type and named services in a map, and falls
 * back to the chained contexts when its own entries give no match. Both collections are
 * concurrent, so registrations may run alongside lookups.
 */
package com.draterel.common;

import com.draterel.extract.Predicate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Looks services up among its own registrations first, then in each chained context in order.
 * Null entries of the chain are skipped.
 */
public class SimpleMutableContext implements MutableContext {

	private Context[] chain;
	private List<Object> services = new CopyOnWriteArrayList<Object>();
	private Map<String, Object> namedServices = new ConcurrentHashMap<String, Object>();

	public SimpleMutableContext(Context... chain) {
		this.chain = chain;
	}

	@Override
	public <T> void register(Class<T> serviceClass, T service) {
		// The class argument is not kept; lookups match by runtime type, so a service registered
		// under CharSequence is found when asking for String.
		services.add(service);
	}

	@Override
	public void register(String name, Object service) {
		// ConcurrentHashMap rejects a null name or a null service with a NullPointerException.
		namedServices.put(name, service);
	}

	@Override
	public Object lookup(String name) {
		Object service = namedServices.get(name);
		// Stops at the first non-null result, so a name registered here shadows the same name in
		// any chained context.
		for (int i=0; service==null && i<chain.length; ++i) {
			if (chain[i]!=null) {
				service = chain[i].lookup(name);
			}
		}
		return service;
	}

	@Override
	public <T> T lookup(Class<T> serviceClass, Predicate<T, Context>... selectors) {
		Iterator<T> all = lookupAll(serviceClass, selectors);
		// The whole match list over this context and every chained one is built before the first
		// entry is taken.
		return all.hasNext() ? all.next() : null;
	}

	@Override
	public <T> Iterator<T> lookupAll(Class<T> serviceClass, Predicate<T, Context>... selectors) {
		List<T> ret = new ArrayList<T>();
		for (Object service: services) {
			// Selectors get this context as their second argument, while chained contexts pass
			// themselves when they evaluate their own services.
			if (serviceClass.isInstance(service) && accepts(serviceClass.cast(service), selectors)) {
				ret.add(serviceClass.cast(service));
			}
		}
		for (Context chained: chain) {
			if (chained!=null) {
				for (Iterator<T> it = chained.lookupAll(serviceClass, selectors); it.hasNext(); ) {
					ret.add(it.next());
				}
			}
		}
		return ret.iterator();
	}

	private <T> boolean accepts(T service, Predicate<T, Context>[] selectors) {
		// An empty selector array accepts every service; evaluation stops at the first selector
		// that rejects.
		for (Predicate<T, Context> selector: selectors) {
			if (!selector.evaluate(service, this)) {
				return false;
			}
		}
		return true;
	}
}
