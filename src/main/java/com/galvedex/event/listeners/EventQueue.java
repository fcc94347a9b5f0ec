package com.galvedex.event.listeners;

/**
 * This interface is to provide functions for any queue implementation to dequeue the queued things,
 * either by sending them on (flush) or by discarding them (clear).
 */

public interface EventQueue {
	/**
	 * flush passes queued items on and clear drops them; both dequeue.
	 */
	void flush();
	void clear();
}
