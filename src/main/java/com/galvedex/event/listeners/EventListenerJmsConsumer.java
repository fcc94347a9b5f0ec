package com.galvedex.event.listeners;

import com.galvedex.event.EventPayload;
import com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService;
import com.pelvaro.cpbm.subscriber.TopicSubscriber;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.MethodInvoker;

/**
 * Receives the payloads EventListenerJmsProducer sends to the event queue and hands each to the
 * topic subscriber registered with the CustomizationResourceService, through its receive method for
 * the payload's type. A payload that arrives while no subscriber is registered, or that the
 * subscriber has no receive method for, is dropped.
 */
public class EventListenerJmsConsumer {
	private static Logger logger = Logger.getLogger(EventListenerJmsConsumer.class);

	@Autowired
	private CustomizationResourceService customizationResourceService;

	public void receive(EventPayload payload) throws Exception {
		// Looked up for every payload, so a subscriber registered later receives the payloads that
		// follow.
		TopicSubscriber subscriber = customizationResourceService.getTopicSubscriberService();
		if (subscriber == null) {
			logger.debug("No topic subscriber for event " + payload.getClass().getName());
			return;
		}
		MethodInvoker invoker = new MethodInvoker();
		invoker.setTargetObject(subscriber);
		invoker.setTargetMethod("receive");
		invoker.setArguments(new Object[] { payload });
		try {
			// prepare matches a receive method whose parameter accepts this payload; when none
			// matches, the payload is dropped.
			invoker.prepare();
		} catch (NoSuchMethodException e) {
			logger.debug("The topic subscriber takes no event " + payload.getClass().getName());
			return;
		}
		// Exceptions the subscriber throws come back wrapped by invoke and propagate to the
		// caller.
		invoker.invoke();
	}
}
