/*
 * Holds the customization inputs that a Spring setup injects through setters: XML and properties
 * streams, a topic subscriber, and discount and tax rate adjuster lists. The getters hand them
 * back unchanged. The one exception is the billing export config, which falls back to a classpath
 * file when none was injected. getClasspathResource does that lookup, through the common OSGi
 * bundle's class loader if one is set or through the default class loader otherwise. The fields
 * are plain and unsynchronized, so setters are expected to run during wiring, before any getter is
 * used.
 */
package com.pelvaro.cpbm.platform.bootstrap.service.impl;

import com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService;
import com.pelvaro.cpbm.platform.util.CssdkConstants;
import com.pelvaro.cpbm.subscriber.TopicSubscriber;
import com.galvedex.component.rate.filter.RateAdjuster;

import java.io.InputStream;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.osgi.framework.Bundle;
import org.springframework.core.io.ClassPathResource;
import org.springframework.osgi.util.BundleDelegatingClassLoader;
import org.springframework.stereotype.Service;

/**
 * Defines Customization Resource Service implementation
 */

@Service("customizationResourceService")
public class CustomizationResourceServiceImpl implements
        CustomizationResourceService {

    /** The logger. */
    private static final Logger logger = Logger
            .getLogger(CustomizationResourceServiceImpl.class);

    /**
     * workflows.xml File inputStream
     */
    private InputStream workflows;

    /**
     * Stream for the transaction workflow map; stays null until setTransactionWorkflowMap is
     * called, and its getter has no fallback.
     */
    private InputStream transactionWorkflowMap;

    /** The validation config. */
    private InputStream validationConfig;

    /** The custom properties. */
    private InputStream customProperties;

    /** The topic subscriber. */
    private TopicSubscriber topicSubscriberService;

    /**
     * Variable representing the list of discountRateAdjusters
     */
    private List<RateAdjuster> discountRateAdjusters;

    /**
     * Variable representing the list of taxRateAdjusters
     */
    private List<RateAdjuster> taxRateAdjusters;

    /**
     * Injected billing export stream; while it is null, getBillingExportConfig opens the classpath
     * file named by CssdkConstants.BILLING_EXPORT_CONFIG_FILE instead.
     */
    private InputStream billingExportConfig;

    /**
     * @see com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService#getCommonOsgiBundle()
     */
    public Bundle getCommonOsgiBundle() {
        // May be null, in which case getClasspathResource loads resources with Spring's default
        // class loader rather than the bundle's.
        return commonOsgiBundle;
    }

    /**
     * @param commonOsgiBundle
     *            the commonOsgiBundle to set
     */
    public void setCommonOsgiBundle(Bundle commonOsgiBundle) {
        // Affects only later getClasspathResource calls; streams already returned keep the loader
        // they were opened with.
        this.commonOsgiBundle = commonOsgiBundle;
    }

    /**
     * Common OSGI bundle whose class loader is used to read classpath resources
     */
    private Bundle commonOsgiBundle;

    /**
     * @see com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService#setWorkflows(java.io.InputStream)
     */
    public void setWorkflows(InputStream workflows) {
        this.workflows = workflows;
    }

    /**
     * @see com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService#getWorkflows()
     */
    public InputStream getWorkflows() {
        // Returns the stored stream object itself, so every caller shares one read position; once
        // a caller has read it to the end, the next caller gets no data.
        return workflows;
    }

    /**
     * @see com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService#setTransactionWorkflowMap(java.io.InputStream)
     */
    public void setTransactionWorkflowMap(InputStream transactionWorkflowMap) {
        this.transactionWorkflowMap = transactionWorkflowMap;
    }

    /**
     * @see com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService#getTransactionWorkflowMap()
     */
    public InputStream getTransactionWorkflowMap() {
        return transactionWorkflowMap;
    }

    /**
     * @see com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService#getValidationConfig()
     */
    public InputStream getValidationConfig() {
        return validationConfig;
    }

    /**
     * @see com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService#setValidationConfig(java.io.InputStream)
     */
    public void setValidationConfig(InputStream validationConfig) {
        this.validationConfig = validationConfig;
    }

    /**
     * @see com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService#getCustomProperties()
     */
    public InputStream getCustomProperties() {
        return customProperties;
    }

    /**
     * @see com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService#getTopicSubscriberService()
     */
    public TopicSubscriber getTopicSubscriberService() {
        return topicSubscriberService;
    }

    /**
     * @see com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService#setTopicSubscriberService(com.pelvaro.cpbm.subscriber.TopicSubscriber)
     */
    public void setTopicSubscriberService(
            TopicSubscriber topicSubscriberService) {
        this.topicSubscriberService = topicSubscriberService;
    }

    /**
     * @see com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService#setCustomProperties(java.io.InputStream)
     */
    public void setCustomProperties(InputStream customProperties) {
        this.customProperties = customProperties;
    }

    /**
     * @see com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService#getDiscountRateAdjusters()
     */
    public List<RateAdjuster> getDiscountRateAdjusters() {
        // Returns the injected list reference, or null if the setter was never called.
        return discountRateAdjusters;
    }

    /**
     * @see com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService#setDiscountRateAdjusters(java.util.List)
     */
    public void setDiscountRateAdjusters(
            List<RateAdjuster> discountRateAdjusters) {
        this.discountRateAdjusters = discountRateAdjusters;
    }

    /**
     * @see com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService#getTaxRateAdjusters()
     */
    public List<RateAdjuster> getTaxRateAdjusters() {
        return taxRateAdjusters;
    }

    /**
     * @see com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService#setTaxRateAdjusters(java.util.List)
     */
    public void setTaxRateAdjusters(List<RateAdjuster> taxRateAdjusters) {
        this.taxRateAdjusters = taxRateAdjusters;
    }

    /*
     * (non-Javadoc)
     * @see com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService#getBillingExportConfig()
     */
    public InputStream getBillingExportConfig() {
        // Example: if no stream was injected, this opens billing-export-config.xml from the
        // classpath; a missing file or a failed load gives null. Unlike the injected stream, each
        // such call opens a fresh stream that the caller must close.
        return billingExportConfig != null ? billingExportConfig
                : getClasspathResource(CssdkConstants.BILLING_EXPORT_CONFIG_FILE);
    }

    /*
     * (non-Javadoc)
     * @see com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService#setBillingExportConfig(java.io.InputStream)
     */
    public void setBillingExportConfig(InputStream billingExportConfig) {
        this.billingExportConfig = billingExportConfig;
    }

    /* (non-Javadoc)
     * @see com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService#getClasspathResource(java.lang.String)
     */
    public InputStream getClasspathResource(String path) {
        // isBlank covers null, empty and whitespace-only paths, so path.startsWith below never
        // sees null.
        if (StringUtils.isBlank(path)) {
            return null;
        }
        try {
            String finalPath = path;
            // Accepts Spring-style prefixed paths: "classpath:billing-export-config.xml" becomes
            // "billing-export-config.xml", and a path without the prefix passes through unchanged.
            if (path.startsWith("classpath:")) {
                finalPath = path.substring("classpath:".length());
            }

            ClassPathResource resource = null;
            // A new delegating class loader is created for the bundle on every call; the cast
            // assumes the factory returns a BundleDelegatingClassLoader.
            if (commonOsgiBundle != null) {
                // Load the resource through a class loader delegating to the common bundle
                BundleDelegatingClassLoader commonBundleClassLoader = (BundleDelegatingClassLoader) BundleDelegatingClassLoader
                        .createBundleClassLoaderFor(commonOsgiBundle);

                resource = new ClassPathResource(finalPath, commonBundleClassLoader);
            } else {
                // Without a bundle, ClassPathResource uses Spring's default class loader, which
                // may not see files packaged only inside the common bundle.
                resource = new ClassPathResource(finalPath);
            }
            // Checking exists first makes a missing file return null instead of reaching
            // getInputStream, which would throw for an absent resource.
            if (!resource.exists()) {
                return null;
            }
            // Opens a new stream each call; closing it is the caller's job.
            return resource.getInputStream();
        } catch (Exception e) {
            // Any failure, including an I/O error or a failed cast, is logged and turned into
            // null, so callers cannot tell a load failure from a missing file.
            logger.error("getClasspathResource.. raised exception...", e);
            return null;
        }
    }

}
