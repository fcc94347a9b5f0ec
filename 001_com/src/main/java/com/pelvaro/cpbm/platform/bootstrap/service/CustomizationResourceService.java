/*
 * Declares a holder for the resources of the common customization bundle: four input streams
 * (workflows, transaction-to-workflow map, validation config, custom properties) and a topic
 * subscriber, each with a setter and getter.
 */
package com.pelvaro.cpbm.platform.bootstrap.service;

import com.pelvaro.cpbm.subscriber.TopicSubscriber;

import java.io.InputStream;

public interface CustomizationResourceService {

    void setWorkflows(InputStream workflows);

    InputStream getWorkflows();

    void setTransactionWorkflowMap(InputStream transactionWorkflowMap);

    InputStream getTransactionWorkflowMap();

    InputStream getValidationConfig();

    void setValidationConfig(InputStream validationConfig);

    InputStream getCustomProperties();

    TopicSubscriber getTopicSubscriberService();

    void setTopicSubscriberService(TopicSubscriber topicSubscriberService);
    
    void setCustomProperties(InputStream customProperties);

}
