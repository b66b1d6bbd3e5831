package com.draterel.common.concurrent;

import com.draterel.common.Context;
import com.draterel.convert.ConvertingService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Reads its own value, else the first chained set's value, else the context's service of the
 * key's name.
 */
public class LocalStringPropertySet implements PropertySet<String> {

	private ConvertingService converter;
	private Context context;
	private ClassLoader classLoader;
	private PropertySet<String>[] chain;
	private Map<String, Object> values = Collections.synchronizedMap(new HashMap<String, Object>());

	/**
	 * @param executorService Not used for reads
	 * @param converter
	 * @param context Context the set is attached to. Can be null.
	 * @param classLoader
	 * @param chain
	 */
	public LocalStringPropertySet(ExecutorService executorService, ConvertingService converter, Context context, ClassLoader classLoader, PropertySet<String>... chain) {
		this.converter = converter;
		this.context = context;
		this.classLoader = classLoader;
		this.chain = chain;
	}

	@Override
	public Object get(String key) {
		Object value = values.get(key);
		for (int i=0; value==null && i<chain.length; ++i) {
			value = chain[i].get(key);
		}
		if (value==null && context!=null) {
			value = context.lookup(key);
		}
		return value;
	}

	@Override
	public <T> T get(String key, Class<T> type) {
		return converter.convert(get(key), type, classLoader);
	}

	@Override
	public void set(String key, Object value) {
		values.put(key, value);
	}
}
