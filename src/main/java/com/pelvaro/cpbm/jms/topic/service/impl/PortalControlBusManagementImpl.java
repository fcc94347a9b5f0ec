/*
 * Handles the topics received from the portal control bus by their type. A channel topic clears
 * the channel cache and a configuration topic clears the configuration cache, each passing on the
 * topic's clear-everything flag and cache key. A topic of any other type is only logged.
 */
package com.pelvaro.cpbm.jms.topic.service.impl;

import com.galvedex.service.ChannelService;
import com.galvedex.service.ConfigurationService;
import com.pelvaro.cpbm.jms.topic.ChannelClearCacheTopic;
import com.pelvaro.cpbm.jms.topic.ConfigurationClearCacheTopic;
import com.pelvaro.cpbm.jms.topic.PortalJmsTopic;
import com.pelvaro.cpbm.jms.topic.service.PortalControlBusManagement;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Receives the topics published on the portal control bus and clears the local caches they name.
 */
public class PortalControlBusManagementImpl implements PortalControlBusManagement {

    private static final Logger logger = Logger.getLogger(PortalControlBusManagementImpl.class);

    @Autowired
    private ChannelService channelService;

    @Autowired
    private ConfigurationService configurationService;

    @Override
    public void receive(PortalJmsTopic topic) {
        logger.debug("Received JMS Topic " + topic.getClass().getName());
        // instanceof picks the handler, so a topic class not tested here is ignored without an
        // error.
        if (topic instanceof ChannelClearCacheTopic) {
            ChannelClearCacheTopic channelTopic = (ChannelClearCacheTopic) topic;
            // The flag and the key are passed to ChannelService unchanged, and that service
            // decides what they clear.
            channelService.clearCacheByKey(channelTopic.isClearEverything(), channelTopic.getCacheKey());
        } else if (topic instanceof ConfigurationClearCacheTopic) {
            ConfigurationClearCacheTopic configurationTopic = (ConfigurationClearCacheTopic) topic;
            configurationService.clearConfigurationCacheByKey(configurationTopic.isClearEverything(),
                    configurationTopic.getCacheKey());
        }
    }
}
