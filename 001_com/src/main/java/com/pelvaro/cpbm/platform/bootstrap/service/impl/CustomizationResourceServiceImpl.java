/*
 * Implements the holder as a Spring service bean named customizationResourceService, keeping each
 * value in a plain field. A getter returns exactly the object its setter last received, or null
 * before any set; nothing is opened, read, copied or closed here. The same stream object is handed
 * out on every call, so its read position is shared: once one caller has read a stream to its end,
 * a later caller gets that same exhausted stream. In this document the setters are called by
 * BootstrapThread only while it processes the common customization bundle.
 */
package com.pelvaro.cpbm.platform.bootstrap.service.impl;

import com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService;
import com.pelvaro.cpbm.subscriber.TopicSubscriber;

import java.io.InputStream;

import org.springframework.stereotype.Service;

@Service("customizationResourceService")
public class CustomizationResourceServiceImpl implements CustomizationResourceService {

    private InputStream workflows;
    private InputStream transactionWorkflowMap;
    private InputStream validationConfig;
    private InputStream customProperties;
    private TopicSubscriber topicSubscriberService;

    @Override
    public void setWorkflows(InputStream workflows) {
        this.workflows = workflows;
    }

    @Override
    public InputStream getWorkflows() {
        return workflows;
    }

    @Override
    public void setTransactionWorkflowMap(InputStream transactionWorkflowMap) {
        this.transactionWorkflowMap = transactionWorkflowMap;
    }

    @Override
    public InputStream getTransactionWorkflowMap() {
        return transactionWorkflowMap;
    }

    @Override
    public InputStream getValidationConfig() {
        return validationConfig;
    }

    @Override
    public void setValidationConfig(InputStream validationConfig) {
        this.validationConfig = validationConfig;
    }

    @Override
    public InputStream getCustomProperties() {
        return customProperties;
    }

    @Override
    public TopicSubscriber getTopicSubscriberService() {
        return topicSubscriberService;
    }

    @Override
    public void setTopicSubscriberService(TopicSubscriber topicSubscriberService) {
        this.topicSubscriberService = topicSubscriberService;
    }
    
    @Override
    public void setCustomProperties(InputStream customProperties) {
        this.customProperties = customProperties;
    }

}
