/*
 * Holds one process-wide asynchronous event bus as an enum singleton, so every caller of getBus
 * shares the same bus and its handler threads.
 */
package de.melsalor.aoi;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public enum AOIBus {
    INSTANCE;

    private final EventBus bus;

    AOIBus() {
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setName("Event handler thread");
            // Daemon threads keep pending handlers from blocking JVM exit.
            t.setDaemon(true);
            return t;
        });
        bus = new AsyncEventBus(executor);
    }

    public EventBus getBus() {
        return bus;
    }
}
