/*
 * Adapts a java.util.logging logger to the project's Logger interface, forwarding each call and
 * naming children with dotted suffixes.
 */
package com.draterel.common.concurrent;

import java.util.logging.Level;

/**
 * Passes each call to a java.util.logging logger.
 */
public class LoggerWrapper implements Logger {

	private java.util.logging.Logger logger;

	public LoggerWrapper(java.util.logging.Logger logger) {
		this.logger = logger;
	}

	/**
	 * Wraps the java.util.logging logger named &lt;this logger's name&gt;.&lt;name&gt;.
	 */
	@Override
	public Logger getLogger(String name) {
		// For example "transactions.test" with "Undoer" gives "transactions.test.Undoer". By
		// default its records also reach handlers on the parent logger.
		return new LoggerWrapper(java.util.logging.Logger.getLogger(logger.getName()+"."+name));
	}

	@Override
	public void log(Level level, String message) {
		logger.log(level, message);
	}

	@Override
	public void log(Level level, String message, Throwable thrown) {
		logger.log(level, message, thrown);
	}

	@Override
	public void finer(String message) {
		logger.finer(message);
	}
}
