package com.galvedex.event;

import com.galvedex.model.User;

import org.springframework.context.ApplicationEvent;

/**
 * An event of the portal published on the Spring application context: the object it is about (its
 * source), the user who caused it and the payload that EventListenerJmsProducer sends on to the
 * event queue.
 */
public class PortalEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	private final User actor;

	private final EventPayload payload;

	public PortalEvent(Object source, User actor, EventPayload payload) {
		// A null source makes the EventObject constructor throw IllegalArgumentException.
		super(source);
		this.actor = actor;
		this.payload = payload;
	}

	/**
	 * Only the payload goes on to the event queue; the source and actor stay local.
	 */
	public EventPayload getPayload() {
		return payload;
	}
}
