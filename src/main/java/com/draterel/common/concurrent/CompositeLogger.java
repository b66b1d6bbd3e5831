/*
 * Fans every logging call out to a fixed list of loggers, and builds child composites by asking
 * each member for its child of the same name.
 */
package com.draterel.common.concurrent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

/**
 * Passes each call to every logger it was given. With none it drops them.
 */
public class CompositeLogger implements Logger {

	/**
	 * Filled once from the iterator at construction; the iterator is drained and not kept.
	 */
	private List<Logger> loggers = new ArrayList<Logger>();

	public CompositeLogger(Iterator<Logger> loggers) {
		while (loggers.hasNext()) {
			this.loggers.add(loggers.next());
		}
	}

	@Override
	public Logger getLogger(String name) {
		List<Logger> children = new ArrayList<Logger>();
		for (Logger logger: loggers) {
			// Each member's child goes into the new composite, so child loggers reach the same
			// outputs as their parent.
			children.add(logger.getLogger(name));
		}
		return new CompositeLogger(children.iterator());
	}

	@Override
	public void log(Level level, String message) {
		// Calls members in list order; an exception from one member skips the members after it.
		for (Logger logger: loggers) {
			logger.log(level, message);
		}
	}

	@Override
	public void log(Level level, String message, Throwable thrown) {
		for (Logger logger: loggers) {
			logger.log(level, message, thrown);
		}
	}

	@Override
	public void finer(String message) {
		for (Logger logger: loggers) {
			logger.finer(message);
		}
	}
}
