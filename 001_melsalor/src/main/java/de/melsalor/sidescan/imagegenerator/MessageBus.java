/*
 * Provides one process-wide asynchronous Guava EventBus whose subscribers all run on a single
 * daemon thread, so handling never blocks the posting thread.
 */
package de.melsalor.sidescan.imagegenerator;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public enum MessageBus {
	INSTANCE;

	private final EventBus bus;
	
	private MessageBus() {
		ExecutorService service = Executors.newSingleThreadExecutor(runnable -> { // one thread: events arrive in the order posted
			Thread thread = new Thread(runnable);
			thread.setName("Event handler thread");
			// A daemon thread does not keep the JVM alive when other threads finish.
			thread.setDaemon(true);
			return thread;
		});
		this.bus = new AsyncEventBus(service);
	}

	public EventBus getBus() {
		return this.bus;
	}
}
