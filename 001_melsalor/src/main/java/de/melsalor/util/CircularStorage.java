package de.melsalor.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Ring buffer that keeps the newest items up to its capacity.
 */
public class CircularStorage<T> {

	private final ArrayDeque<T> items = new ArrayDeque<T>();
	private int capacity;

	public CircularStorage(int capacity) {
		this.capacity = capacity;
	}

	/** Adds the item, dropping the oldest when full. */
	public synchronized void add(T item) {
		items.addLast(item);
		trim();
	}

	/** @return a copy of the items, oldest first */
	public synchronized List<T> copyContents() {
		return new ArrayList<T>(items);
	}

	public synchronized int getSize() {
		return items.size();
	}

	/** Changes the capacity, keeping the newest items. */
	public synchronized void setCapacity(int capacity) {
		this.capacity = capacity;
		trim();
	}

	public synchronized void clear() {
		items.clear();
	}

	private void trim() {
		while (items.size() > Math.max(capacity, 0))
			items.removeFirst();
	}
}
