package com.galvedex.event;

import java.util.Set;

/**
 * Published after a mediation run with the ids of the usage records for which no product was
 * found.
 */
public class MissingProductEvent implements EventPayload {

	private static final long serialVersionUID = 1L;

	private final Set<Long> usageIds;

	public MissingProductEvent(Set<Long> usageIds) {
		// Stored as given; the set must be serializable to travel on the event queue.
		this.usageIds = usageIds;
	}
}
