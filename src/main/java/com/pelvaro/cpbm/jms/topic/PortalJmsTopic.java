package com.pelvaro.cpbm.jms.topic;

/**
 * This interface needs to be implemented for any POJO that needs to be
 * transmitted through the PortalControlBus.
 */
public interface PortalJmsTopic {

	
}
