/*
 * JUnit tests of StandaloneTransactionalProcessor. They drive commands that add undo tasks, start
 * children, look up services, log, read property sets and enlist XA resources, and then assert on
 * a shared event list. The cases cover a commit that runs no undo tasks and a rollback that runs
 * all of them in order. They also check that children join the parent's transaction, and the
 * handling of timeouts, rollback-only transactions, progress monitors and shutdown.
 */
package com.draterel.common.concurrent.transactions;

import static org.junit.Assert.*;

import com.draterel.common.Context;
import com.draterel.common.MutableContext;
import com.draterel.common.SimpleMutableContext;
import com.draterel.common.concurrent.LoggerWrapper;
import com.draterel.common.concurrent.PropertySet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.Test;

import bitronix.tm.TransactionManagerServices;
import bitronix.tm.resource.ResourceRegistrar;

public class StandaloneTransactionalProcessorTest {

	/**
	 * Daemon threads, so pool threads left after a test do not keep the JVM alive.
	 */
	static final ThreadFactory DAEMONS = r -> {
		Thread thread = new Thread(r);
		thread.setDaemon(true);
		return thread;
	};

	/**
	 * JUnit creates a new instance for each test method, so each test starts with its own
	 * four-thread processor and an empty event list.
	 */
	StandaloneTransactionalProcessor processor = new StandaloneTransactionalProcessor(DAEMONS, 4);

	/**
	 * Synchronized because tasks run by the processor may add to it while the test thread reads
	 * it.
	 */
	final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	Runnable record(String event) {
		return () -> events.add(event);
	}

	/** Adds the given undo tasks, then throws. */
	Command<String, Object> failing(Runnable... undoTasks) {
		// Undo tasks are added in argument order, then the command throws the "command failed"
		// message that processFailing checks.
		return (execution, propertySet, args) -> {
			for (Runnable undoTask: undoTasks) {
				execution.addUndo(undoTask);
			}
			throw new IllegalStateException("command failed");
		};
	}

	/**
	 * Passes a null property set. It passes only if process throws an ExecutionException caused by
	 * "command failed"; a normal return falls through to the AssertionError.
	 */
	void processFailing(Command<String, Object> command, Context context, Object... args) throws Exception {
		try {
			processor.process(command, context, null, args);
		} catch (ExecutionException e) {
			assertEquals("command failed", e.getCause().getMessage());
			return;
		}
		throw new AssertionError("process() did not throw");
	}

	@Test
	public void processReturnsResultAndCommitsWithoutUndo() throws Exception {
		assertEquals("done", processor.process((execution, propertySet, args) -> {
			execution.addUndo(record("undo"));
			return "done";
		}, null, null));
		// A command that succeeds must not run its undo tasks.
		assertEquals(Collections.emptyList(), events);
	}

	@Test
	public void failedCommandRollsBackAndRunsUndoTasksInOrder() throws Exception {
		List<XAResource> released = new ArrayList<>();
		// Records each resource the processor unregisters, so the test can inspect the first one
		// after the rollback.
		processor = new StandaloneTransactionalProcessor(DAEMONS, 4) {
			@Override
			protected void unregisterXAResource(String uniqueId, XAResource xaResource) {
				super.unregisterXAResource(uniqueId, xaResource);
				released.add(xaResource);
			}
		};
		// The first undo task throws, yet "second" must still follow, so a failing undo task does
		// not stop the ones after it.
		processFailing(failing(() -> {
			events.add("first");
			throw new RuntimeException("undo failed");
		}, record("second")), null);
		assertEquals(Arrays.asList("first", "second"), events);
		// A recovery scan on the released resource must return no transaction branches.
		assertEquals(0, released.get(0).recover(XAResource.TMSTARTRSCAN).length);
	}

	@Test
	public void childrenShareTransactionAndCommitWaitsForThem() throws Exception {
		AtomicReference<Transaction> parentTransaction = new AtomicReference<>();
		List<Object> childSeen = Collections.synchronizedList(new ArrayList<>());
		Command<String, Object> child = (execution, propertySet, args) -> {
			// The sleep keeps the child running after the parent returns without waiting on its
			// Future. Finding both entries afterwards shows that process waits for children, and
			// that the child saw the parent's transaction still active.
			Thread.sleep(300);
			childSeen.add(execution.getTransaction());
			childSeen.add(execution.getTransaction().getStatus());
			return null;
		};
		processor.process((execution, propertySet, args) -> {
			parentTransaction.set(execution.getTransaction());
			execution.execute(child, null, null);
			return null;
		}, null, null);
		assertEquals(Arrays.asList(parentTransaction.get(), Status.STATUS_ACTIVE), childSeen);

		try {
			processor.process((execution, propertySet, args) -> {
				// A failing child, even one never waited on, makes the whole process throw and
				// runs the child's undo task.
				execution.execute(failing(record("undo")), null, null);
				return null;
			}, null, null);
			fail("process() did not throw");
		} catch (Exception expected) {
		}
		assertEquals(Arrays.asList("undo"), events);
	}

	@Test(timeout = 10000)
	public void commandWaitingForChildCompletesOnPoolOfOne() throws Exception {
		StandaloneTransactionalProcessor single = new StandaloneTransactionalProcessor(DAEMONS, 1);
		// The parent blocks in get() while the only pool thread may be busy. The 10-second timeout
		// turns a deadlock into a failure.
		assertEquals(Integer.valueOf(7), single.process((execution, propertySet, args) ->
				execution.execute((e, p, a) -> 7, null, null).get(), null, null));
	}

	@Test
	public void commandFindsCallerServicesThroughItsContexts() throws Exception {
		MutableContext caller = new SimpleMutableContext();
		caller.register(String.class, "alpha");
		caller.register(String.class, "beta");
		caller.register("answer", 42);
		List<Object> found = processor.process((execution, propertySet, args) -> {
			MutableContext own = execution.createContext();
			own.register(String.class, "own");
			List<Object> ret = new ArrayList<>(Arrays.asList(execution.lookup(String.class),
					execution.lookup(String.class, (s, c) -> s.startsWith("b")), execution.lookup("answer")));
			for (Iterator<String> all = own.lookupAll(String.class); all.hasNext(); ) {
				ret.add(all.next());
			}
			ret.add(execution.execute((e, p, a) -> e.lookup("answer"), caller, null).get());
			return ret;
		}, caller, null);
		// Expected, in order: "alpha" (first String registered), "beta" (selector), 42 by name,
		// then the own context's "own" followed by the caller's strings, and 42 again from a child
		// given the caller context.
		assertEquals(Arrays.asList("alpha", "beta", 42, "own", "alpha", "beta", 42), found);
	}

	@Test
	public void commandAndUndoerLogToCallerLoggers() throws Exception {
		Logger jul = Logger.getLogger("transactions.test");
		jul.setLevel(Level.ALL);
		List<String> logged = Collections.synchronizedList(new ArrayList<String>());
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				// Records "loggerName: message" so the assertions can check which child logger
				// each line came from.
				logged.add(record.getLoggerName()+": "+record.getMessage());
			}
			@Override
			public void flush() {
			}
			@Override
			public void close() {
			}
		};
		jul.addHandler(handler);
		MutableContext context = new SimpleMutableContext();
		// The project's Logger, registered under its class so the processor can find it in the
		// caller's context.
		context.register(com.draterel.common.concurrent.Logger.class, new LoggerWrapper(jul));
		Command<String, Object> command = (execution, propertySet, args) -> {
			execution.getLogger().log(Level.INFO, "hello");
			execution.addUndo(record("undo"));
			throw new IllegalStateException("command failed");
		};
		processFailing(command, context);
		// The command's logger is the child named after the command's toString().
		assertTrue(logged.contains("transactions.test."+command+": hello"));
		assertTrue(logged.stream().anyMatch(l -> l.startsWith("transactions.test.Undoer: Executing undo task")));

		// Without a caller logger, the test expects the undoer's messages under the logger named
		// after AbstractTransactionalProcessor.
		Logger own = Logger.getLogger(AbstractTransactionalProcessor.class.getName());
		own.setLevel(Level.ALL);
		own.addHandler(handler);
		processFailing(failing(record("undo")), null);
		own.removeHandler(handler);
		// Removing the handler and resetting the level to null, which makes the logger inherit its
		// parent's level, keeps other tests' logging unchanged.
		own.setLevel(null);
		assertTrue(logged.stream().anyMatch(l -> l.startsWith(own.getName()+".Undoer: Executing undo task")));
	}

	@Test
	public void commandReadsPropertySets() throws Exception {
		MutableContext context = new SimpleMutableContext();
		context.register("greeting", "hello");
		PropertySet<String> callerSet = processor.createPropertySet(null);
		// Stored as the text "3", so the typed get below must convert it.
		callerSet.set("count", "3");
		List<Object> read = processor.process((execution, propertySet, args) -> {
			PropertySet<String> own = execution.createPropertySet(propertySet);
			own.set("mine", 1);
			// Expected [3, 1, "3", "hello"]: the typed get converts "3" to an Integer, "mine" is
			// the own value, the untyped get returns the chained "3" unconverted, and "greeting"
			// comes from the context given to process.
			return Arrays.asList(propertySet.get("count", Integer.class), own.get("mine"), own.get("count"), own.get("greeting"));
		}, context, callerSet);
		assertEquals(Arrays.asList(3, 1, "3", "hello"), read);
	}

	/**
	 * Minimal XAResource that appends prepare, commit (marked one-phase or not) and rollback to
	 * events; it recovers no branches and treats only itself as the same resource manager.
	 */
	class RecordingResource implements XAResource {
		public void commit(Xid xid, boolean onePhase) {
			events.add(onePhase ? "one phase commit" : "commit");
		}
		public void end(Xid xid, int flags) {
		}
		public void forget(Xid xid) {
		}
		public int getTransactionTimeout() {
			return 0;
		}
		public boolean isSameRM(XAResource other) {
			return other==this;
		}
		public int prepare(Xid xid) {
			events.add("prepare");
			return XA_OK;
		}
		public Xid[] recover(int flag) {
			return new Xid[0];
		}
		public void rollback(Xid xid) {
			events.add("rollback");
		}
		public boolean setTransactionTimeout(int seconds) {
			return false;
		}
		public void start(Xid xid, int flags) {
		}
	}

	@Test
	public void commandResourceIsCommittedInTwoPhasesOrRolledBack() throws Exception {
		// Snapshot of registered resource names, compared at the end to show that the processor
		// unregisters what commands register.
		HashSet<String> registered = new HashSet<>(ResourceRegistrar.getResourcesUniqueNames());
		Command<String, Object> enlisting = (execution, propertySet, args) -> {
			XAResource resource = new RecordingResource();
			execution.registerXAResource(resource);
			execution.getTransaction().enlistResource(resource);
			// Any extra argument makes the command fail after enlisting, so the same command
			// covers both commit and rollback.
			if (args.length>0) {
				throw new IllegalStateException("command failed");
			}
			return null;
		};
		processor.process(enlisting, null, null);
		processFailing(enlisting, null, "fail");
		// The successful run gives a two-phase prepare and commit; the failed run gives a
		// rollback.
		assertEquals(Arrays.asList("prepare", "commit", "rollback"), events);
		assertEquals(registered, ResourceRegistrar.getResourcesUniqueNames());
	}

	@Test
	public void transactionTimeoutRollsBack() throws Exception {
		// A one-second timeout against a two-second sleep must make process throw and run the undo
		// task; finally restores 0 for any later use of this processor.
		processor.setTransactionTimeout(1);
		try {
			processor.process((execution, propertySet, args) -> {
				execution.addUndo(record("undo"));
				Thread.sleep(2000);
				return null;
			}, null, null);
			fail("process() did not throw");
		} catch (Exception expected) {
		} finally {
			processor.setTransactionTimeout(0);
		}
		assertEquals(Arrays.asList("undo"), events);
	}

	@Test
	public void rollbackOnlyTransactionIsRolledBackAndReleased() throws Exception {
		processFailing((execution, propertySet, args) -> {
			execution.addUndo(record("undo"));
			execution.getTransaction().setRollbackOnly();
			throw new IllegalStateException("command failed");
		}, null);
		assertEquals(Arrays.asList("undo"), events);
		// The processor must still process commands after a rollback-only failure.
		assertEquals("next", processor.process((execution, propertySet, args) -> "next", null, null));
	}

	@Test
	public void undoerReportsProgressAndCommandsGetMonitors() throws Exception {
		// Each report records "completed,active,pending"; the factory returns this monitor only
		// for the id "Undoer".
		ProgressMonitor monitor = (completed, active, pending, message) -> events.add(completed+","+active+","+pending);
		processor.setProgressMonitorFactory(id -> "Undoer".equals(id) ? monitor : null);
		processFailing(failing(() -> {}, () -> {
			throw new RuntimeException("undo failed");
		}, () -> {}), null);
		// Three undo tasks with the second one throwing must produce exactly these three reports,
		// in this order.
		assertEquals(Arrays.asList("0,1,3", "1,1,2", "1,1,2"), events);
		assertSame(monitor, processor.process((execution, propertySet, args) -> execution.createProgressMonitor("Undoer"), null, null));
		StandaloneTransactionalProcessor unmonitored = new StandaloneTransactionalProcessor(DAEMONS, 1);
		// Without a factory, createProgressMonitor still returns a monitor rather than null.
		assertNotNull(unmonitored.process((execution, propertySet, args) -> execution.createProgressMonitor("Undoer"), null, null));
	}

	@Test(timeout = 10000)
	public void shutdownStopsPoolAndTransactionManager() throws Exception {
		List<Thread> threads = new ArrayList<>();
		// Non-daemon threads are kept so the test can join them; if shutdown left any running,
		// join would hang until the 10-second timeout failed the test.
		StandaloneTransactionalProcessor stopping = new StandaloneTransactionalProcessor(r -> {
			Thread thread = new Thread(r);
			threads.add(thread);
			return thread;
		}, 2);
		stopping.process((execution, propertySet, args) -> null, null, null);
		stopping.shutdown();
		assertFalse(TransactionManagerServices.isTransactionManagerRunning());
		for (Thread thread: threads) {
			thread.join();
		}
	}
}
