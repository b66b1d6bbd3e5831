package com.draterel.common.concurrent.transactions;

/**
 * Used for monitoring progress of long-running activity e.g. commit phase of distributed transaction.
 *
 */
public interface ProgressMonitor {
	/**
	 * Some internal metric showing the progress. Useful for monitoring as only indication that some processing happens.
	 * @param completed The number of completed sub-commands
	 * @param active The number of active sub-commands
	 * @param pending number of pending sub-commands
	 * @param friendlyProgress Friendly progress message
	 */
	void onProgress(int completed, int active, int pending, String friendlyProgress);
}
