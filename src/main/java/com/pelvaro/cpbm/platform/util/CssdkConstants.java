/*
 * Shared string constants used across the platform: result codes, error messages, resource and
 * file names, OSGi manifest header names and supported locales. Every value is fixed at class
 * initialization.
 */
package com.pelvaro.cpbm.platform.util;

/**
 * Fields in an interface are implicitly public static final, so implementing classes can use these
 * names unqualified.
 */
public interface CssdkConstants {
    public static final String SUCCESS                                = "SUCCESS";
    public static final String FAILURE                                = "FAILURE";
    public static final String IMAGES_DIRECTORY                       = "images";
    public static final String OSS                                    = "OSS";
    public static final String CLOUD                                  = "CLOUD";
    public static final String ERROR_DUPLICATE_SERVICE                = "Service already registered";
    public static final String ERROR_INVALID_SERVICE_TYPE_CATEGOREY   = "Invalid Category for given servicetype";
    public static final String ERROR_INVALID_SERVICE_XML              = "Invalid values in service xml";
    public static final String ERROR_PARSING_SERVICE_XML              = "Invalid service xml- Error parsing servicexml ";
    public static final String ERROR_SAVING_SERVICE_OBJECT            = "Invalid service Error Saving  service";
    /**
     * Read once from the java.io.tmpdir system property when the interface is initialized;
     * changing the property afterwards does not update it.
     */
    public static final String TEMPORARY_APPLICATION_RESOURCES_PATH   = System.getProperty("java.io.tmpdir");
    public static final String BUNDLE_RESOURCES_PATH                  = "OSGI-INF/l10n/resources";
    public static final String SERVICE_BUNDLE_RESOURCES_BASE_NAME     = "CloudServiceApplicationResource";
    /**
     * Locale codes are either language only ("en") or language_COUNTRY ("pt_BR"). The array's
     * elements can be changed at runtime even though the field is final.
     */
    public static final String[] SUPPORTED_LOCALES                    = { "en", "en_US", "de", "es", "fr", "ja_JP",
            "pt_BR", "zh_CN", "ja", "ko_KR", "ko"                    };
    /**
     * Like SUPPORTED_LOCALES, the array reference is final but its elements are not.
     */
    public static final String[] PLATFORM_BUNDLE_RESOURCES_BASE_NAME_ARRAY   = { "currencysymbols",
            "ApplicationResource", "CountryList", "StateList"        };
    public static final String CUSTOM_APPLICATION_RESOURCE_NAME       = "CustomApplicationResources";
    public static final String FRAGMENT_APPLICATION_RESOURCE_NAME     = "PortalCustomApplicationResource";
    public static final String SERVICE_DEFINITION_FILE_NAME           = "serviceDefinition.xml";
    public static final String FRAGMENT_APPLICATION_RESOURCE_VERSION_FILE_NAME = "PortalCustomApplicationResourceVersion.properties";
    public static final String TERMS_AND_CONDITIONS_FILENAME          = "TermsAndConditions.txt";
    public static final String SERVICE_DEFINITION_SCHEMA_FILE_NAME    = "serviceDefinition.xsd";
    /**
     * Regex matching runs of non-alphanumeric characters; in "My Service-1" it matches the space
     * and the hyphen.
     */
    public static final String SERVICENAME_TRIM_PATTERN               = "[^a-zA-Z0-9]+";
    public static final String NON_APPLICATION_RESOURCE_BUNDLE        = "NonApplicationResourcesBundle";
    public static final String APPLICATION_RESOURCES_VERSION_MANIFEST_HEADER = "Application-ResourceVersion";
    public static final String BUNDLE_SYMBOLIC_NAME_MANIFEST_HEADER   = "Bundle-SymbolicName";
    public static final String BUNDLE_VERSION_MANIFEST_HEADER         = "Bundle-Version";
    public static final String OSGI_BEAN_NAME                         = "org.springframework.osgi.bean.name";
    /**
     * A numeric limit stored as a string, so users must parse it before comparing lengths.
     */
    public static final String MAX_LENGTH_INSTANCE_PROPERTY_DB        = "512";
    public static final String ALL                                    = "All";
    public static final String ERROR_MORE_THAN_ONE_IMAGE_OF_SAME_TYPE = "More than one images for same type";
    public static final String JSP_DIRECTORY                          = "jsp";
    public static final String EDITOR_SERVICE_PROPERTY_CONSTANT       = "EDITOR";
    public static final String WORKFLOWS_DEFINITION_FILE              = "workflows.xml";
    public static final String TRANSACTION_WORKFLOW_MAP_FILE          = "transactionWorkflowMap.xml";
    public static final String VALIDATION_CONSTRAINT_FILE             = "validation-constraints.xml";
    public static final String CUSTOM_PROPERTIES_FILE                 = "custom.properties";
    public static final String ERROR_UPDATE_SERVICE                   = "Update Service Failed.";

    /**
     * CustomizationResourceServiceImpl.getBillingExportConfig loads this file from the classpath
     * when no billing export stream was injected.
     */
    public static final String BILLING_EXPORT_CONFIG_FILE = "billing-export-config.xml";

    /**
     * Suffix string, kept separate from STREAM_FILE_SEQUENCE below.
     */
    public static final String STREAM_POSTFIX_SEQUENCE                = "_sequence";

    /**
     * Name of the file which holds stream sequence data.
     */
    public static final String STREAM_FILE_SEQUENCE                   = "stream_sequence";

}
