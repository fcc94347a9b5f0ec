package com.galvedex.event;

import java.io.Serializable;

/**
 * The payload of a PortalEvent: what EventListenerJmsProducer sends to the event queue, so it must
 * be Serializable.
 */
public interface EventPayload extends Serializable {
}
