package com.draterel.common.concurrent.transactions;

/**
 * Factory which creates commands based on key.
 * 
 * @param <CK>
 * @param <KP>
 * @param <V>
 */
public interface CommandFactory<CK,KP, V> {
	/**
	 * Maps a key to a command for process() or execute().
	 */
	Command<KP, V> createCommand(CK key);
}
