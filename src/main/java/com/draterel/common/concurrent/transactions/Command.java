package com.draterel.common.concurrent.transactions;

import com.draterel.common.concurrent.PropertySet;

/**
 * Command to be executed as part of a transaction.
 * Commands shouldn't access any mutable data otherwise than with synchronization.
 *
 * @param <KP>
 * @param <V>
 */
public interface Command<KP,V> {
	/**
	 * Runs on a pool thread under the transaction of the enclosing process() call.
	 */
	V execute(ExecutionContext<KP> execution, PropertySet<KP> propertySet, Object... args) throws Exception;
}
