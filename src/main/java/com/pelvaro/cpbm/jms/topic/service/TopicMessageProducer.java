package com.pelvaro.cpbm.jms.topic.service;

import com.pelvaro.cpbm.jms.topic.PortalJmsTopic;

/** 
 * This interface defines the API for publishing messages via JMS Topic.
 */
public interface TopicMessageProducer {

    /**
    * Publishes the given topic message.
    * 
    * @param portalJmsTopic
    */
    public void send(PortalJmsTopic portalJmsTopic);
 
}
