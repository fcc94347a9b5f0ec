package com.pelvaro.cpbm.jms.topic.service;

import com.pelvaro.cpbm.jms.topic.PortalJmsTopic;

/**
 * One receive method covers every topic type, so implementations get each PortalJmsTopic through
 * it.
 */
public interface PortalControlBusManagement {
	
	/**
     * Receives a message published on the topic.
     * 
     * @param object
     */
    public void receive(PortalJmsTopic object);
    
}
