package com.draterel.common.concurrent.transactions;

/**
 * A factory which creates progress monitors for any long-running activities e.g. commit phase of distributed transactions.
 *
 */
public interface ProgressMonitorFactory {
	
	/**
	 * The id names the activity. The processor uses "Undoer" for progress while running undo
	 * tasks.
	 */
	ProgressMonitor createProgressMonitor(String id);

}
