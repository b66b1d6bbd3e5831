/*
 * Unchecked exception for failures of transactional processing, built either from a cause or from
 * a message.
 */
package com.draterel.common.concurrent.transactions;

/**
 * Failure of transactional processing.
 */
public class ProcessingException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ProcessingException(Throwable cause) {
		super(cause);
	}

	public ProcessingException(String message) {
		super(message);
	}
}
