package com.galvedex.event.listeners;

import com.galvedex.event.PortalEvent;

import java.util.LinkedList;
import java.util.Queue;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationListener;
import org.springframework.jms.JmsException;
import org.springframework.jms.core.JmsTemplate;

/**
 * This class is to act as a listener to all the events generated on a particular thread, queue them
 * per thread and send their payloads to the configured jms destination queue.
 */
public class EventListenerJmsProducer implements ApplicationListener<PortalEvent>, EventQueue{
	private static Logger logger = Logger.getLogger(EventListenerJmsProducer.class);
	
    private JmsTemplate jmsTemplate;
    private String destinationqueue;
    /**
     * Each thread gets its own queue, so a thread only ever flushes or clears the events it queued
     * itself.
     */
    private ThreadLocal<Queue<PortalEvent>> events = new ThreadLocal<Queue<PortalEvent>>() {
    										protected Queue<PortalEvent> initialValue() {
    											return new LinkedList<PortalEvent>();
    										}
    									};
    /**
     * Set the JmsTemplate that this accessor should use for accessing a message queue.
     * @param jmsTemplate
     */
    public final void setJmsTemplate(JmsTemplate jmsTemplate) {
    	this.jmsTemplate = jmsTemplate;
    }
    
    /**
     * Set the destination queue to which this template should send the messages
     * @param destination
     */
    public final void setDestinationqueue(String destination) {
    	this.destinationqueue = destination;
    }
            
    
    /**
     * Every event is queued and then flushed at once, so after this returns the queue for this
     * thread is normally empty again.
     */
    @Override
	public void onApplicationEvent(PortalEvent event) {
        logger.info("Queued event " + event.getPayload().getClass().getName() + " source = " + event.getSource());
        events.get().add(event);
        flush();
    }
    
    @Override
    public void flush() {
        // Drains until poll returns null. A failed send is logged and the event is dropped rather
        // than requeued, so the loop always ends with an empty queue.
        for (PortalEvent event=events.get().poll(); event != null; event = events.get().poll()) {
	        logger.info("Sending event " + event.getPayload().getClass().getName() + " source = " + event.getSource());
			try {
				jmsTemplate.convertAndSend(destinationqueue, event.getPayload());
			} catch (JmsException ex) {
				logger.error("Unable to post message to the jms queue", ex);
			}
	    }
    }
    
    @Override
    public void clear() {
    	// Drains this thread's queue without sending anything, logging each discarded event.
    	for (PortalEvent event=events.get().poll(); event != null; event = events.get().poll()) {
    		logger.info("Discarding event " + event.getPayload().getClass().getName() + " source = " + event.getSource());
    	}
    }
}
