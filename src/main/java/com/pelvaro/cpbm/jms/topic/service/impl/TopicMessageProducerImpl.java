/*
 * Publishes PortalJmsTopic objects, such as the cache-clearing topics, through a JmsTemplate given
 * at construction and never replaced. The template alone decides where and how each object is
 * sent.
 */
package com.pelvaro.cpbm.jms.topic.service.impl;

import com.pelvaro.cpbm.jms.topic.PortalJmsTopic;
import com.pelvaro.cpbm.jms.topic.service.TopicMessageProducer;

import org.apache.log4j.Logger;
import org.springframework.jms.JmsException;
import org.springframework.jms.core.JmsTemplate;

/** 
 * This class implements the TopicMessageProducer via a JmsTemplate.
 */
public class TopicMessageProducerImpl implements TopicMessageProducer {
    
    private static final Logger logger = Logger.getLogger(TopicMessageProducerImpl.class);
    
    private final JmsTemplate jmsTemplate;
    
    /**
     * @param jmsTemplate
     */
    public TopicMessageProducerImpl(JmsTemplate jmsTemplate) {
        this.jmsTemplate = jmsTemplate;
    }

    /**
     * Sends the topic; send failures are logged, not thrown.
     */
    @Override
    public void send(final PortalJmsTopic portalJmsTopic) {
        logger.debug("Sending JMS Topic..");
        try{
            // With no destination argument, convertAndSend targets the template's default
            // destination, so one must be configured on it.
            jmsTemplate.convertAndSend(portalJmsTopic);
        }catch(JmsException e){
            // Only JmsException is caught, so callers get no sign that a publish failed; other
            // runtime exceptions still propagate.
            logger.error("Exception while sending topic message..", e);
        }
    }

}
