/*
 * Runs two commands through a four-thread processor and prints what happens: a parent whose two
 * children return values that it adds, then a command that registers an undo task and throws.
 */
package com.draterel.common.concurrent.transactions;

import com.draterel.common.concurrent.PropertySet;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Processes a command with two children, then a command that fails and is undone.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		StandaloneTransactionalProcessor processor = new StandaloneTransactionalProcessor(Executors.defaultThreadFactory(), 4);

		Command<String, Integer> child = new Command<String, Integer>() {
			@Override
			public Integer execute(ExecutionContext<String> execution, PropertySet<String> propertySet, Object... args) {
				// The boxed Integer passed as the varargs argument by the parent's execute call.
				final int value = (Integer) args[0];
				execution.addUndo(new Runnable() {
					@Override
					public void run() {
						System.out.println("Undo of child "+value);
					}
				});
				return value;
			}
		};
		Command<String, Integer> parent = new Command<String, Integer>() {
			@Override
			public Integer execute(ExecutionContext<String> execution, PropertySet<String> propertySet, Object... args) throws Exception {
				// Each child gets a null context and property set and a single argument; get()
				// below waits for both children.
				Future<Integer> first = execution.execute(child, null, null, 20);
				Future<Integer> second = execution.execute(child, null, null, 22);
				// With 20 and 22 the sum is 42, printed as "Sum: 42".
				return first.get()+second.get();
			}
		};
		System.out.println("Sum: "+processor.process(parent, null, null));

		try {
			processor.process(new Command<String, Object>() {
				@Override
				public Object execute(ExecutionContext<String> execution, PropertySet<String> propertySet, Object... args) {
					execution.addUndo(new Runnable() {
						@Override
						public void run() {
							System.out.println("Undo task ran");
						}
					});
					// Throwing after addUndo makes process throw, and the undo task prints its
					// line.
					throw new IllegalStateException("command failed");
				}
			}, null, null);
		} catch (Exception e) {
			System.out.println("process() threw: "+e);
		}
		// Stops the processor's pool and transaction manager, which the shutdown test checks.
		processor.shutdown();
	}
}
