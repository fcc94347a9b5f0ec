/*
 * Holds shared string constants: result markers, error messages for service registration, resource
 * bundle base names, file names found in service packages, manifest header names and a database
 * length limit. Classes read them as static fields, and the only work done here is one system
 * property lookup.
 */
package com.pelvaro.cpbm.platform.util;

public interface CssdkConstants {

    /**
     * Interface fields are implicitly public, static and final, so the entries declared without
     * final cannot be reassigned either.
     */
    public static String SUCCESS = "SUCCESS";
    public static String FAILURE = "FAILURE";
    public static String IMAGES_DIRECTORY = "images";
    public static String OSS = "OSS";
    public static String CLOUD = "CLOUD";

    public static String ERROR_DUPLICATE_SERVICE = "Service already registered";
    public static String ERROR_INVALID_SERVICE_TYPE_CATEGOREY = "Invalid Category for given servicetype";
    public static String ERROR_INVALID_SERVICE_XML = "Invalid values in service xml";
    public static String ERROR_PARSING_SERVICE_XML = "Invalid service xml- Error parsing servicexml ";
    public static String ERROR_SAVING_SERVICE_OBJECT = "Invalid service Error Saving  service";
    /**
     * Read once from the java.io.tmpdir system property when the interface is initialised, so a
     * later change to that property is not seen here.
     */
    public static final String TEMPORARY_APPLICATION_RESOURCES_PATH = System.getProperty("java.io.tmpdir");
    public static final String BUNDLE_RESOURCES_PATH = "OSGI-INF/l10n/resources";
    public static final String SERVICE_BUNDLE_RESOURCES_BASE_NAME = "CloudServiceApplicationResource";
    /**
     * Base names of the four platform resource bundles, in the order listed.
     */
    public static final String[] PLATFORM_BUNDLE_RESOURCES_BASE_NAME_ARRAY = { "currencysymbols",
            "ApplicationResource", "CountryList", "StateList" };
    public static final String CUSTOM_APPLICATION_RESOURCE_NAME = "CustomApplicationResources";
    public static final String FRAGMENT_APPLICATION_RESOURCE_NAME = "PortalCustomApplicationResource";
    public static final String SERVICE_DEFINITION_FILE_NAME = "serviceDefinition.xml";
    public static final String FRAGMENT_APPLICATION_RESOURCE_VERSION_FILE_NAME = "PortalCustomApplicationResourceVersion.properties";
    public static final String TERMS_AND_CONDITIONS_FILENAME = "TermsAndConditions.txt";
    public static final String SERVICE_DEFINITION_SCHEMA_FILE_NAME = "serviceDefinition.xsd";
    /**
     * Regular expression that matches each run of one or more characters outside ASCII letters and
     * digits. In "my-cloud service" it matches "-" and " " as two separate runs.
     */
    public static final String SERVICENAME_TRIM_PATTERN = "[^a-zA-Z0-9]+";
    public static final String NON_APPLICATION_RESOURCE_BUNDLE = "NonApplicationResourcesBundle";
    public static final String APPLICATION_RESOURCES_VERSION_MANIFEST_HEADER = "Application-ResourceVersion";
    public static final String BUNDLE_SYMBOLIC_NAME_MANIFEST_HEADER = "Bundle-SymbolicName";
    public static final String BUNDLE_VERSION_MANIFEST_HEADER = "Bundle-Version";
    public static final String OSGI_BEAN_NAME = "org.springframework.osgi.bean.name";
    /**
     * The 512 length limit is kept as a String rather than an int, so callers must parse it before
     * using it as a number.
     */
    public static final String MAX_LENGTH_INSTANCE_PROPERTY_DB = "512";
    
    public static String ALL = "All";
    public static String ERROR_MORE_THAN_ONE_IMAGE_OF_SAME_TYPE= "More than one images for same type";
    public static String JSP_DIRECTORY = "jsp";
    public static String EDITOR_SERVICE_PROPERTY_CONSTANT = "EDITOR";
    public static final String WORKFLOWS_DEFINITION_FILE = "workflows.xml";
    public static final String TRANSACTION_WORKFLOW_MAP_FILE = "transactionWorkflowMap.xml";
    public static final String VALIDATION_CONSTRAINT_FILE = "validation-constraints.xml";
    public static final String CUSTOM_PROPERTIES_FILE = "custom.properties";
    
}
