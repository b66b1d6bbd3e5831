package com.draterel.extract;

/**
 * Selects subjects, for example services in a context lookup.
 *
 * @param <T> Subject type
 * @param <C> Context type
 */
public interface Predicate<T, C> {
	/**
	 * @param subject Subject to test
	 * @param context Context doing the evaluation, e.g. the one doing the lookup
	 * @return true if the subject is accepted
	 */
	boolean evaluate(T subject, C context);
}
