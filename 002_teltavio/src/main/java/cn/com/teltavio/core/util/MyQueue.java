/*
 * Blocking queue with two lists, where items added above PRIORITY_NORMAL go to a high list that
 * get drains before the normal one. Consumers wait in get until add or addAll notifies them.
 * priority records which list the last get took from. maxSize limits only the normal list; a
 * negative value, the default, leaves it unbounded.
 */
package cn.com.teltavio.core.util;

import java.util.LinkedList;
import java.util.List;

public class MyQueue<T> {
	private List<T> queue;
	private List<T> priorityQueue;
	public static final int PRIORITY_HIGH = 1;
	public static final int PRIORITY_NORMAL = 0;
	private int maxSize = -1;

	private int priority = 0;

	public MyQueue() {
		queue = new LinkedList<T>();
		priorityQueue = new LinkedList<T>();
	}

	public MyQueue(int maxsize) {
		queue = new LinkedList<T>();
		priorityQueue = new LinkedList<T>();
		maxSize = maxsize;
	}

	/**
	 * Returns null when interrupted, and the thread keeps its interrupt status.
	 */
	public synchronized T get() {
		try {
			while (queue.size() <= 0 && priorityQueue.size() <= 0) {
				wait();
			}
			if (priorityQueue.size() > 0) {

				priority = PRIORITY_HIGH;
				notifyAll();
				return priorityQueue.remove(0);
			}

		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
		priority = PRIORITY_NORMAL;
		notifyAll();
		return queue.remove(0);

	}

	/**
	 * Waits while both lists are empty and less than timeOut milliseconds have passed, then
	 * returns null if still empty; a timeOut of 0 or less never waits.
	 */
	public synchronized T get(int timeOut) {
		T t = null;
		long start = System.currentTimeMillis();
		try {
			while (queue.size() <= 0 && priorityQueue.size() <= 0 && (System.currentTimeMillis() - start) < timeOut) {
				wait(timeOut);
			}
			if (priorityQueue.size() > 0) {
				priority = PRIORITY_HIGH;
				t = priorityQueue.remove(0);
				notifyAll();

				return t;
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		priority = PRIORITY_NORMAL;
		if (queue.size() <= 0)
			return t;
		t = queue.remove(0);
		notifyAll();
		return t;

	}

	public int getPriority() {
		return priority;
	}

	public synchronized boolean add(T o, int priority) {

		boolean blg = false;
		// A full normal list refuses everything except PRIORITY_HIGH. Example: maxSize 2 with 2
		// items queued gives false for priority 0 and true for priority 1.
		if (queue.size() >= maxSize && maxSize >= 0 && priority != PRIORITY_HIGH) {

			blg = false;
		} else {
			if (priority > PRIORITY_NORMAL) {
				priorityQueue.add(o);
			} else if (priority <= PRIORITY_NORMAL) {
				queue.add(o);
			}
			blg = true;
		}
		notifyAll();
		return blg;

	}

	public synchronized void addAll(List<T> o, int priority) {
		// The size check runs once for the whole list, so with maxSize 2 and 1 item queued a list
		// of 5 goes in whole.
		if (queue.size() < maxSize || maxSize < 0 || priority == PRIORITY_HIGH) {
			if (priority > PRIORITY_NORMAL) {
				priorityQueue.addAll(o);
			} else if (priority <= PRIORITY_NORMAL) {
				queue.addAll(o);
			}
		}
		notifyAll();

	}

	public int size(int priority) {
		if (priority > PRIORITY_NORMAL) {
			return priorityQueue.size();
		}
		return queue.size();
	}

	public int size() {
		return queue.size() + priorityQueue.size();
	}

	public synchronized void clear() {
		queue.clear();
		priorityQueue.clear();
	}

	public boolean contains(T o, int priority) {
		boolean ret = false;
		if (priority == PRIORITY_HIGH) {
			ret = priorityQueue.contains(o);
		}

		else {
			ret = queue.contains(o);
		}
		return ret;
	}

}
