/*
 * Declares a holder of customization resources that callers set and read back: workflow,
 * transaction-workflow, validation, custom-property and billing-export content as input streams,
 * discount and tax rate adjusters, a topic subscriber and a common OSGi bundle.
 */
package com.pelvaro.cpbm.platform.bootstrap.service;

import com.pelvaro.cpbm.subscriber.TopicSubscriber;
import com.galvedex.component.rate.filter.RateAdjuster;

import java.io.InputStream;
import java.util.List;

import org.osgi.framework.Bundle;

public interface CustomizationResourceService {

    void setWorkflows(InputStream workflows);

    InputStream getWorkflows();

    void setTransactionWorkflowMap(InputStream transactionWorkflowMap);

    InputStream getTransactionWorkflowMap();

    InputStream getValidationConfig();

    void setValidationConfig(InputStream validation_config);

    InputStream getCustomProperties();

    TopicSubscriber getTopicSubscriberService();

    void setTopicSubscriberService(TopicSubscriber topicSubscriberService);

    void setCustomProperties(InputStream customProperties);

    List<RateAdjuster> getDiscountRateAdjusters();

    void setDiscountRateAdjusters(List<RateAdjuster> discountRateAdjusters);

    List<RateAdjuster> getTaxRateAdjusters();

    void setTaxRateAdjusters(List<RateAdjuster> taxRateAdjusters);

    InputStream getBillingExportConfig();

    void setBillingExportConfig(InputStream billingExportConfig);

    Bundle getCommonOsgiBundle();

    void setCommonOsgiBundle(Bundle commonOsgiBundle);

    /**
     * Unlike the paired accessors, looks up content by a resource name instead of returning a
     * value set through a setter.
     */
    InputStream getClasspathResource(String resource);

}
