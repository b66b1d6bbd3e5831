package com.draterel.common.concurrent;

import java.util.logging.Level;

/**
 * Logger handed to commands and the undoer.
 */
public interface Logger {

	/**
	 * @param name
	 * @return Child logger
	 */
	Logger getLogger(String name);

	void log(Level level, String message);

	void log(Level level, String message, Throwable thrown);

	void finer(String message);
}
