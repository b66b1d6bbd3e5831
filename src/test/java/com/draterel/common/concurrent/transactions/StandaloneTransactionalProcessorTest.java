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

import org.junit.Test;

public class StandaloneTransactionalProcessorTest {

	static final ThreadFactory DAEMONS = r -> {
		Thread thread = new Thread(r);
		thread.setDaemon(true);
		return thread;
	};

	StandaloneTransactionalProcessor processor = new StandaloneTransactionalProcessor(DAEMONS, 4);

	final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	Runnable record(String event) {
		return () -> events.add(event);
	}

	/** Adds the given undo tasks, then throws. */
	Command<String, Object> failing(Runnable... undoTasks) {
		return (execution, propertySet, args) -> {
			for (Runnable undoTask: undoTasks) {
				execution.addUndo(undoTask);
			}
			throw new IllegalStateException("command failed");
		};
	}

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
		assertEquals(Collections.emptyList(), events);
	}

	@Test
	public void failedCommandRollsBackAndRunsUndoTasksInOrder() throws Exception {
		processFailing(failing(() -> {
			events.add("first");
			throw new RuntimeException("undo failed");
		}, record("second")), null);
		assertEquals(Arrays.asList("first", "second"), events);
	}

	@Test
	public void childrenShareTransactionAndCommitWaitsForThem() throws Exception {
		AtomicReference<Transaction> parentTransaction = new AtomicReference<>();
		List<Object> childSeen = Collections.synchronizedList(new ArrayList<>());
		Command<String, Object> child = (execution, propertySet, args) -> {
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
	}

	@Test(timeout = 10000)
	public void commandWaitingForChildCompletesOnPoolOfOne() throws Exception {
		StandaloneTransactionalProcessor single = new StandaloneTransactionalProcessor(DAEMONS, 1);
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
		context.register(com.draterel.common.concurrent.Logger.class, new LoggerWrapper(jul));
		Command<String, Object> command = (execution, propertySet, args) -> {
			execution.getLogger().log(Level.INFO, "hello");
			execution.addUndo(record("undo"));
			throw new IllegalStateException("command failed");
		};
		processFailing(command, context);
		assertTrue(logged.contains("transactions.test."+command+": hello"));
		assertTrue(logged.stream().anyMatch(l -> l.startsWith("transactions.test.Undoer: Executing undo task")));

		Logger own = Logger.getLogger(AbstractTransactionalProcessor.class.getName());
		own.setLevel(Level.ALL);
		own.addHandler(handler);
		processFailing(failing(record("undo")), null);
		own.removeHandler(handler);
		own.setLevel(null);
		assertTrue(logged.stream().anyMatch(l -> l.startsWith(own.getName()+".Undoer: Executing undo task")));
	}

	@Test
	public void commandReadsPropertySets() throws Exception {
		MutableContext context = new SimpleMutableContext();
		context.register("greeting", "hello");
		PropertySet<String> callerSet = processor.createPropertySet(null);
		callerSet.set("count", "3");
		List<Object> read = processor.process((execution, propertySet, args) -> {
			PropertySet<String> own = execution.createPropertySet(propertySet);
			own.set("mine", 1);
			return Arrays.asList(propertySet.get("count", Integer.class), own.get("mine"), own.get("count"), own.get("greeting"));
		}, context, callerSet);
		assertEquals(Arrays.asList(3, 1, "3", "hello"), read);
	}
}
