/*
 * Binds the abstract processor to a Bitronix transaction manager, a
 * NonQueueingThreadPoolExecutorService of fixed size, string-keyed LocalStringPropertySet
 * instances and EhCacheXAResourceProducer resource registration. The base class wraps the pool in
 * a decorator whose shutdown() throws, so the raw pool is kept here so that shutdown() can stop
 * it.
 */
package com.draterel.common.concurrent.transactions;

import bitronix.tm.BitronixTransactionManager;
import bitronix.tm.TransactionManagerServices;
import bitronix.tm.resource.ehcache.EhCacheXAResourceProducer;

import com.draterel.common.Context;
import com.draterel.common.concurrent.LocalStringPropertySet;
import com.draterel.common.concurrent.NonQueueingThreadPoolExecutorService;
import com.draterel.common.concurrent.PropertySet;
import com.draterel.convert.ConvertingService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

import javax.transaction.NotSupportedException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

public class StandaloneTransactionalProcessor extends AbstractTransactionalProcessor<String> {
		
	private ExecutorService nqtpes;
	private BitronixTransactionManager tm;

	/**
	 * Carries the pool out of the super(...) argument, where it is created, because no field can
	 * be assigned before the super constructor runs.
	 */
	private static ThreadLocal<ExecutorService> tmp=new ThreadLocal<ExecutorService>();
	private static ExecutorService setExecutorService(ExecutorService es) {
		tmp.set(es);
		return es;
	}
	
	public StandaloneTransactionalProcessor(ThreadFactory threadFactory, int threadPoolSize) {
		// setExecutorService stores the new pool in the thread-local and returns it, so the same
		// instance reaches both super and nqtpes.
		super(setExecutorService(new NonQueueingThreadPoolExecutorService(threadFactory, threadPoolSize)));
		nqtpes=tmp.get();
		// Cleared so the calling thread keeps no reference to the pool after construction.
		tmp.set(null);
		tm=TransactionManagerServices.getTransactionManager();
	}
	
	@Override
	protected PropertySet<String> createPropertySet(ExecutorService executorService, Context context, PropertySet<String>... chain) {
		return new LocalStringPropertySet(executorService, ConvertingService.CONVERTER, context, Thread.currentThread().getContextClassLoader(), chain);
	}
	

	@Override
	protected Transaction beginTransaction() throws NotSupportedException, SystemException {
		// begin() ties the new transaction to the calling thread inside the manager, so
		// getTransaction() returns that same transaction.
		tm.begin();
		return tm.getTransaction();
	}
		
	
	public void shutdown() {
		if (nqtpes!=null) {
			nqtpes.shutdown();
		}
		if (tm!=null) {
			tm.shutdown();
		}
	}
	
	public void setTransactionTimeout(int seconds) throws SystemException {
		tm.setTransactionTimeout(seconds);
	}
	
	@Override
	protected void registerXAResource(String uniqueId, XAResource xaResource) {
		EhCacheXAResourceProducer.registerXAResource(uniqueId, xaResource);
	}
	
	@Override
	protected void unregisterXAResource(String uniqueId, XAResource xaResource) {
		EhCacheXAResourceProducer.unregisterXAResource(uniqueId, xaResource);
	}

}
