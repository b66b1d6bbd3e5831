/*
 * Keeps undo Runnables per transaction branch as an XAResource, so that rollback can run them and
 * commit can discard them. start marks an Xid active and opens its queue, addUndoTask appends to
 * the active queue, and end closes the branch. The active Xid is a single plain field, so only one
 * branch can be open at a time, and a second start before end fails. prepare always votes XA_OK.
 */
package com.draterel.common.concurrent.transactions;

import com.draterel.common.concurrent.Logger;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

class Undoer implements XAResource {
	
	private ProgressMonitor progressMonitor;
	private Logger logger;

	Undoer(ProgressMonitor progressMonitor, Logger logger) {
		this.progressMonitor = progressMonitor;
		this.logger = logger;
	}
	
	static final Level DEBUG_LEVEL = Level.FINE;		
	private Map<Xid, Collection<Runnable>> undoTasks = new ConcurrentHashMap<Xid, Collection<Runnable>>();
	private int transactionTimeout;
	/**
	 * Set by start and cleared by end. addUndoTask needs it to be non-null.
	 */
	private Xid activeXid;
	
	@Override
	public void commit(Xid xid, boolean onePhase) throws XAException {
		logger.log(DEBUG_LEVEL, "[Undoer] commit("+xid+", "+onePhase+")");
		// Drops the tasks without running them. XAER_NOTA means the Xid was never started or was
		// already committed or rolled back.
		Collection<Runnable> xidTasks = undoTasks.remove(xid);
		if (xidTasks == null) {
			throw new XAException(XAException.XAER_NOTA);
		}
	}

	// TMSUSPEND			0x02000000	: the portion of work has been suspended.
	// TMFAIL				0x20000000	: the portion of work has failed.
	// TMSUCCESS			0x04000000	: normal execution.
	
	@Override
	public void end(Xid xid, int flag) throws XAException {
		logger.log(DEBUG_LEVEL, Thread.currentThread()+" [Undoer] end("+xid+", "+flag+")");
		if (activeXid==null || !activeXid.equals(xid)) {
			throw new XAException(XAException.XAER_INVAL);
		}
		activeXid = null;
		// A suspended branch keeps its modifiable queue so it can take more tasks later. A
		// finished branch is frozen, so any further add on it throws.
		if ((flag & TMSUSPEND)==0) {
			Collection<Runnable> xidTasks = undoTasks.get(xid);
			if (xidTasks == null) {
				throw new XAException(XAException.XAER_NOTA);
			}
			undoTasks.put(xid, Collections.unmodifiableCollection(xidTasks));
		}
	}

	@Override
	public void forget(Xid xid) throws XAException {
		logger.log(DEBUG_LEVEL, "[Undoer] forget("+xid+")");
		// Discards the branch's tasks the same way commit does, and fails the same way when they
		// are absent.
		commit(xid, false);
	}

	@Override
	public int getTransactionTimeout() throws XAException {
		return transactionTimeout;
	}

	@Override
	public boolean isSameRM(XAResource other) throws XAException {
		// Uses equals, which compares identity unless overridden, so only this same instance
		// counts as the same resource manager.
		return equals(other);
	}

	@Override
	public int prepare(Xid xid) throws XAException {
		return XAResource.XA_OK;
	}

	@Override
	public Xid[] recover(int flag) throws XAException {
		logger.log(DEBUG_LEVEL, "[Undoer] recover("+flag+")");
		// Lists every Xid that still has tasks, including one that is still active.
		return undoTasks.keySet().toArray(new Xid[undoTasks.size()]); 
	}

	@Override
	public void rollback(Xid xid) throws XAException {
		logger.log(DEBUG_LEVEL, "[Undoer] rollback("+xid+")");
		Collection<Runnable> xidTasks = undoTasks.remove(xid);
		if (xidTasks == null) {
			throw new XAException(XAException.XAER_NOTA);
		}
		boolean hadExceptions = false;
		int counter = 0;
		// Tasks run in insertion order, and a failed task does not stop the rest. counter counts
		// only successes: with three tasks where the second throws, the calls are (0,1,3),
		// (1,1,2), (1,1,2).
		for (Runnable task: xidTasks) {
			try {		
				if (progressMonitor!=null) {
					progressMonitor.onProgress(counter, 1, xidTasks.size() - counter, "Executing undo task: "+task);
				}
				logger.finer("Executing undo task "+task);
				task.run();
				++counter;
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error executing undo task: "+e, e);
				hadExceptions = true;				
			}
		}
		if (hadExceptions) {
			// Reported only after every task has been attempted, so a failure cannot skip the
			// later undos.
			throw new XAException("There were exceptions during rollback");
		}
	}

	@Override
	public boolean setTransactionTimeout(int seconds) throws XAException {
		transactionTimeout = seconds;
		return true;
	}

	@Override
	public void start(Xid xid, int flag) throws XAException {		
		if (activeXid!=null) {
			throw new XAException(XAException.XAER_INVAL);
		}
		
		activeXid = xid;
		
		logger.log(DEBUG_LEVEL, "[Undoer] start("+xid+", "+flag+")");
		
		Collection<Runnable> xidTasks = undoTasks.get(xid);
		// Reuses an existing queue when the same Xid is started again. Otherwise it creates a new
		// concurrent queue so that several threads can add tasks.
		if (xidTasks==null) {
			xidTasks = new ConcurrentLinkedQueue<Runnable>();
			undoTasks.put(xid, xidTasks);
		}
	}
	
	/**
	 * Adds an undo task to the task set associated with currently running transaction.
	 * @param undoTask
	 * @throws XAException 
	 */
	void addUndoTask(Runnable undoTask) throws XAException {
		logger.log(DEBUG_LEVEL, Thread.currentThread()+" [Undoer] addUndoTask()");
		if (activeXid==null) {
			throw new XAException(XAException.XAER_INVAL);
		}
				
		Collection<Runnable> xidTasks = undoTasks.get(activeXid);
		if (xidTasks == null) {
			throw new XAException(XAException.XAER_NOTA);
		}
		xidTasks.add(undoTask);
	}

}
