package com.draterel.common.concurrent.transactions;

import com.draterel.common.Context;
import com.draterel.common.MutableContext;
import com.draterel.common.concurrent.Logger;
import com.draterel.common.concurrent.PropertySet;

import java.util.concurrent.Future;

import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

/**
 * Context for issuing commands to other processes and spawning local processes.
 */
public interface ExecutionContext<KP> extends Context, ProgressMonitorFactory {

	/**
	 * In AbstractTransactionalProcessor, this reads the transaction bound to the calling thread.
	 * Call it from a thread running this command or one it spawned. On any other thread it may
	 * return null or another transaction.
	 */
	Transaction getTransaction();

	/**
	 * Registers an XA resource which can participate in distributed transaction.
	 * @param xaResource
	 */
	void registerXAResource(XAResource xaResource);
	
	/**
	 * Adds undo task. It makes sense to add undo tasks only for executions which have side-effects.
	 * @param undoTask
	 */
	void addUndo(Runnable undoTask);
	
	/**
	 * Issues command to be executed locally or remotely depending on the implementation.
	 * @param <U>
	 * @param command
	 * @param context Context on the top of execution.
	 * @param propertySet Property set for execution. Can be null. 
	 * @param args
	 * @return
	 */
	<U> Future<U> execute(Command<KP,U> command, Context context, PropertySet<KP> propertySet, Object... args);
	
	/**
	 * Creates a property set attached to the execution context.
	 * @param chain Optional set of chained property sets.
	 * @return
	 */
	PropertySet<KP> createPropertySet(PropertySet<KP>... chain);
	
	/**
	 * Creates a context attached to the execution context.
	 * Contexts can be used for injection of shared molecular dependencies.
	 * @return
	 */
	MutableContext createContext();
	
	/**
	 * Yield, to be used when executing in a thread pool of limited size.
	 * 
	 */
	void yield();
	
	/**
	 * Logger of this execution.
	 * @return
	 */
	Logger getLogger();
}
