package com.draterel.common.concurrent.transactions;

import com.draterel.common.Context;
import com.draterel.common.MutableContext;
import com.draterel.common.SimpleMutableContext;
import com.draterel.common.concurrent.CompositeLogger;
import com.draterel.common.concurrent.LocalTrackingExecutorService;
import com.draterel.common.concurrent.LoggerWrapper;
import com.draterel.common.concurrent.PropertySet;
import com.draterel.extract.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.NotSupportedException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/**
 * <p>
 * Distributed transactional processor. 
 * It can be used to process in-process (which execute in the context of process which invoked them) and 
 * remote (which execute in a different context) commands.
 * The term "transactional" means that either all commands are successful from XA transaction (2PC) 
 * perspective or they are all rolled back. Rollback is performed in best effort way either by XA or by 
 * undoing actions contributed by commands. 
 * Distributed XA transaction is closed when all commands and their spawns are finished.
 * </p>
 * <p>
 * There are methods for propagation of execution context and spawning from a command,
 * so results of one command can depend on execution of others - like joins or
 * barriers.
 * </p>
 */
public abstract class AbstractTransactionalProcessor<KP> {

	/**
	 * Hands every task the same Transaction object it was built with; there is nothing to release
	 * in dispose().
	 */
	protected class SimpleTransactionPropagation implements TransactionPropagation {
		
		private Transaction transaction;

		public SimpleTransactionPropagation(Transaction transaction) {
			this.transaction = transaction;
		}

		@Override
		public Transaction getTransaction() {
			return transaction;
		}

		@Override
		public void dispose() {
			// Does nothing
		}
		
	}
	
	/**
	 * Override to create propagation instance with respect to execution context.
	 * It is assumed that otherwise transaction is shared across tasks and it is not thread safe,
	 * so access it returns the transaction with respect to current execution context.
	 * However in general there may be needs when transaction shouldn't be propagated.
	 * @param transaction
	 * @return
	 */
	protected TransactionPropagation createTransactionPropagation(Transaction transaction) {
		return new SimpleTransactionPropagation(transaction);
	}
	
	/**
	 * Transaction of the work running on this thread. process() sets it on the caller's thread for
	 * the call, and TransactionalRunnable sets it for one task on a pool thread.
	 */
	protected ThreadLocal<Transaction> threadTransaction=new ThreadLocal<Transaction>();
	
	ExecutorService executorService;
	
	public Transaction getCurrentTransaction() {
		return threadTransaction.get();
	}
	
	protected abstract PropertySet<KP> createPropertySet(ExecutorService executorService, Context context, PropertySet<KP>... chain);
		
	/**
	 * Runs a task on a pool thread under the transaction of the thread that submitted it.
	 */
	private class TransactionalRunnable implements Runnable {
		private TransactionPropagation transactionPropagation;
		private Runnable master;

		public TransactionalRunnable(Runnable master) {
			this.master = master;
			// Runs on the submitting thread, so the propagation captures the submitter's
			// transaction rather than the pool thread's.
			this.transactionPropagation=createTransactionPropagation(threadTransaction.get());			
		}
		
		@Override
		public void run() {
			Transaction transaction = transactionPropagation.getTransaction();
			// The previous value is restored in finally, so a reused pool thread does not carry
			// this transaction into its next task.
			Transaction prevTransaction = threadTransaction.get();
			threadTransaction.set(transaction);
			try {
				master.run();
			} catch (RuntimeException e) {
				LOGGER.log(Level.SEVERE, "Task "+master+" execution failed, setting transaction to rollback only: "+e, e);
				if (transaction!=null) {
					try {
						transaction.setRollbackOnly();
					} catch (SystemException se) {
						LOGGER.log(Level.SEVERE, "Transactional execution failed: "+se, se);
						throw new ProcessingException(se);
					}
				}
				throw e;
			} finally {
				threadTransaction.set(prevTransaction);
				transactionPropagation.dispose();
			}
		}
		
	}
	
	/**
	 * For execution contexts.
	 * For transactional ExecutorService and argument conversion.
	 * @param context
	 * @param chain
	 * @return
	 */
	public PropertySet<KP> createPropertySet(Context context, PropertySet<KP>... chain) {
		return createPropertySet(executorService, context, chain);
	}
	
	static final Logger LOGGER=Logger.getLogger(AbstractTransactionalProcessor.class.getName());
	
	static final ProgressMonitor NOP_PROGRESS_MONITOR = new ProgressMonitor() {
		
		@Override
		public void onProgress(int completed, int active, int pending, String message) {
			
		}
	};
	
	private ProgressMonitorFactory progressMonitorFactory;
	
	public void setProgressMonitorFactory(ProgressMonitorFactory progressMonitorFactory) {
		this.progressMonitorFactory = progressMonitorFactory;
	}
	
	protected ProgressMonitor createProgressMonitor(String name) {
		if (progressMonitorFactory==null) {
			return NOP_PROGRESS_MONITOR;
		}
		return progressMonitorFactory.createProgressMonitor(name);
	}
	
	/**
	 * One per command. Children made by execute() share the parent's undoer, resource prefix,
	 * counter and map, so every resource in one process() call gets a distinct name.
	 */
	private class ExecutionContextImpl<V> implements ExecutionContext<KP>, Callable<V> {
		private Undoer undoer;
		private Command<KP, V> command;
		private PropertySet<KP> propertySet;
		private Object[] args;
		private ExecutorService executorService;
		private String resourceIdPrefix;
		private AtomicInteger resourceCounter;
		private Map<String, XAResource> resourceMap;
		private MutableContext context;
		private com.draterel.common.concurrent.Logger logger;
				
		ExecutionContextImpl(Undoer undoer, Command<KP, V> command, Context chain, PropertySet<KP> propertySet, Object[] args, ExecutorService executorService, String resourceIdPrefix, AtomicInteger resourceCounter, Map<String,XAResource> resourceMap) {
			this.undoer = undoer;
			this.command = command;			
			// Called before the remaining fields are assigned, so an override of createContext
			// must not read them from the owner yet.
			this.context = AbstractTransactionalProcessor.this.createContext(this, chain);
			this.propertySet = propertySet;
			this.args = args;
			this.executorService = executorService;
			// execute() finds the executor for child commands through this registration.
			context.register(ExecutorService.class, executorService);
			this.resourceIdPrefix = resourceIdPrefix;
			this.resourceCounter = resourceCounter;
			this.resourceMap = resourceMap;		
			Collection<com.draterel.common.concurrent.Logger> contextLoggers = new ArrayList<>();
			Iterator<com.draterel.common.concurrent.Logger> loggers = context.lookupAll(com.draterel.common.concurrent.Logger.class);
			while (loggers.hasNext()) {
				// Each context logger gets a child logger named after the command.
				contextLoggers.add(loggers.next().getLogger(command.toString()));
			}
			logger = new CompositeLogger(contextLoggers.iterator());
		}

		@Override
		public Transaction getTransaction() {
			return getCurrentTransaction();
		}

		@Override
		public Object lookup(String name) {
			return context.lookup(name);
		}

		@Override
		public <T> T lookup(Class<T> serviceClass, Predicate<T, Context>... selectors) {
			return context.lookup(serviceClass, selectors);
		}

		@Override
		public <W> Iterator<W> lookupAll(Class<W> serviceClass, Predicate<W, Context>... selectors) {
			return context.lookupAll(serviceClass, selectors);
		}

		@Override
		public void addUndo(final Runnable undoTask) {
			try {
				undoer.addUndoTask(undoTask);
			} catch (XAException e) {
				getLogger().log(Level.SEVERE, "Failed to add undo task: "+e, e);
				try {
					getTransaction().setRollbackOnly();
				} catch (IllegalStateException ise) {
					getLogger().log(Level.SEVERE, "Sub-transaction rollback failed: "+ise, ise);
				} catch (SystemException se) {
					getLogger().log(Level.SEVERE, "Sub-transaction rollback failed: "+se, se);
				}
			}
		}

		@Override
		public PropertySet<KP> createPropertySet(PropertySet<KP>... chain) {
			return AbstractTransactionalProcessor.this.createPropertySet(executorService, this, chain);
		}

		@Override
		public V call() throws Exception {
			try {
				return command.execute(this, propertySet, args);
			} catch (Exception e) {
				// A submitted command's exception stays in its future and never reaches
				// TransactionalRunnable, so the transaction is set to rollback only here.
				Transaction transaction = getTransaction();
				if (transaction!=null) {
					try {
						transaction.setRollbackOnly();
					} catch (IllegalStateException | SystemException ex) {
						getLogger().log(Level.SEVERE, "Cannot set transaction to rollback only: "+ex, ex);
					}
				}
				throw e;
			}
		}

		@Override
		public <U> Future<U> execute(Command<KP, U> command, Context context, PropertySet<KP> propertySet, Object... args) {
			ExecutionContextImpl<U> ec = new ExecutionContextImpl<U>(undoer, command, context, propertySet, args, executorService, resourceIdPrefix, resourceCounter, resourceMap);
			// The executor is looked up on every call, so children run on whatever ExecutorService
			// the context resolves.
			return lookup(ExecutorService.class).submit(ec);
		}

		@Override
		public void yield() {
			throw new UnsupportedOperationException();
		}

		@Override
		public ProgressMonitor createProgressMonitor(String name) {
			return AbstractTransactionalProcessor.this.createProgressMonitor(name);
		}

		@Override
		public void registerXAResource(XAResource xaResource) {
			// Base 36 keeps names short. For example, counter value 35 appends "_z". "_Undoer" has
			// an uppercase letter, which Integer.toString never produces, so it cannot clash.
			String uniqueName = resourceIdPrefix+"_"+Integer.toString(resourceCounter.incrementAndGet(), 36);
			if (resourceMap.put(uniqueName, xaResource)!=null) {
				throw new ProcessingException("Duplicate resource name: "+uniqueName);
			}
			AbstractTransactionalProcessor.this.registerXAResource(uniqueName, xaResource);
		}

		@Override
		public MutableContext createContext() {
			return new SimpleMutableContext(this);
		}

		@Override
		public com.draterel.common.concurrent.Logger getLogger() {
			return logger;
		}
		
	}
	
	protected AbstractTransactionalProcessor(final ExecutorService executorService) {
		// Every task, including ones from submit and invokeAll, reaches execute() and is wrapped
		// to carry the submitter's transaction. Shutdown is refused here, so the pool's lifecycle
		// stays with its creator.
		this.executorService = new AbstractExecutorService() {
			
			@Override
			public void execute(Runnable command) {
				executorService.execute(new TransactionalRunnable(command));
			}
			
			@Override
			public List<Runnable> shutdownNow() {
				throw new UnsupportedOperationException();
			}
			
			@Override
			public void shutdown() {
				throw new UnsupportedOperationException();
			}
			
			@Override
			public boolean isTerminated() {
				return executorService.isTerminated();
			}
			
			@Override
			public boolean isShutdown() {
				return executorService.isShutdown();
			}
			
			@Override
			public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
				return executorService.awaitTermination(timeout, unit);
			}
		};
	}

	protected abstract Transaction beginTransaction() throws NotSupportedException, SystemException;
	
	/**
	 * Shared by all instances. Together with instanceNo it keeps resource names unique across
	 * processors and calls.
	 */
	private static final AtomicInteger processCounter = new AtomicInteger();
	
	private static final AtomicInteger instanceCounter = new AtomicInteger();
	
	private final int instanceNo;
	{
		instanceNo=instanceCounter.incrementAndGet();
	}
	
	/**
	 * Does nothing, override to register transaction resource.
	 * @param uniqueId
	 * @param xaResource
	 */
	protected void registerXAResource(String uniqueId, XAResource xaResource) {
		// Does nothing
	}
	
	/**
	 * Does nothing, override to unregister transaction resource.
	 * @param uniqueId
	 * @param xaResource
	 */
	protected void unregisterXAResource(String uniqueId, XAResource xaResource) {
		// Does nothing
	}
	
	/**
	 * Process command/query with distributed XA transaction.
	 * @param command
	 * @param context Context for execution. Can be null.
	 * @param propertySet Property set for execution. Can be null. 
	 * @param args
	 * @return
	 * @throws Exception
	 */
	public <V> V process(Command<KP, V> command, Context context, PropertySet<KP> propertySet, Object... args) throws Exception {
		// Bound to the calling thread so that tasks submitted from here capture it. The previous
		// value is restored in finally.
		Transaction transaction=beginTransaction();		
		Transaction prevTransaction = threadTransaction.get();
		threadTransaction.set(transaction);

		// For example, class X, instance 1, 12th call gives "X_1_c".
		String resourceIdPrefix = getClass().getName()+"_"+Integer.toString(instanceNo, 36)+"_"+Integer.toString(
				processCounter.incrementAndGet(), 36);
		
		Map<String, XAResource> resourceMap = new ConcurrentHashMap<String, XAResource>(); 
		
		try {
			com.draterel.common.concurrent.Logger logger;
			if (context==null) {
				logger = new LoggerWrapper(LOGGER);
			} else {
				logger = new CompositeLogger(context.lookupAll(com.draterel.common.concurrent.Logger.class));
			}
			
			Undoer undoer = new Undoer(createProgressMonitor("Undoer"), logger.getLogger("Undoer"));
			String undoerId = resourceIdPrefix+"_Undoer";
			// Put in the map so the finally block unregisters it along with resources registered
			// by commands.
			resourceMap.put(undoerId, undoer);
			registerXAResource(undoerId, undoer);
			transaction.enlistResource(undoer);
			
			AtomicInteger resourceCounter = new AtomicInteger();
			
			// Tracks the command and everything it spawns through this executor, so join() can
			// wait for all of them.
			LocalTrackingExecutorService trackingExecutorService = new LocalTrackingExecutorService(executorService, false, resourceIdPrefix+"_TrackingExecutorService"); 

			ExecutionContextImpl<V> ec = new ExecutionContextImpl<V>(undoer, command, context, propertySet, args, trackingExecutorService, resourceIdPrefix, resourceCounter, resourceMap);
			Future<V> resultFuture=trackingExecutorService.submit(ec);
			// Waits for all spawned work before reading the result and committing, so commit never
			// runs while a child is still active.
			trackingExecutorService.join();
			V result = resultFuture.get();
			transaction.commit();
			return result;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception: "+e, e);
			// Rollback is attempted while the status is ACTIVE or MARKED_ROLLBACK. A rollback failure
			// is logged, and the original exception is rethrown.
			if (transaction!=null && (transaction.getStatus()==Status.STATUS_ACTIVE || transaction.getStatus()==Status.STATUS_MARKED_ROLLBACK)) {
				try {
					transaction.rollback();
				} catch (Exception ex) {
					LOGGER.log(Level.SEVERE, "Cannot rollback transaction: "+ex, ex);
				}
			}
			throw e;
		} finally {
			// Runs on both success and failure.
			for (Map.Entry<String, XAResource> entry: resourceMap.entrySet()) {
				unregisterXAResource(entry.getKey(), entry.getValue());
			}
			threadTransaction.set(prevTransaction);
		}
	}
	
	/**
	 * @see ExecutionContext#createContext()
	 * @param owner
	 * @param chain
	 * @return
	 */
	protected MutableContext createContext(ExecutionContext<KP> owner, Context... chain) {
		// The owner is not used here; it is passed so that overrides can use it.
		return new SimpleMutableContext(chain);
	}
	
	/**
	 * getTransaction() is called on the pool thread that runs the task, and dispose() is called
	 * after the task ends.
	 */
	protected static interface TransactionPropagation {
		Transaction getTransaction();

		void dispose();
	}
	
}
