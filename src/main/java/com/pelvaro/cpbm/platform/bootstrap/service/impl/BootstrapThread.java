/*
 * Processes one OSGi bundle when run. It first wires the shared customization resources if the
 * bundle is the common customization bundle, then treats the bundle as a connector only if it
 * holds /serviceDefinition.xml. For a connector it validates the service XML, loads the bundle's
 * localized resource files into the database through a temporary folder, registers the service and
 * copies its UI files to the service data path, and rolls the resource load back if registration
 * fails. A bundle without that file only has its platform or custom resource files loaded. A
 * change log entry per bundle name records the imported resource version, so only a newer version
 * is imported again.
 */
package com.pelvaro.cpbm.platform.bootstrap.service.impl;

import com.pelvaro.cpbm.platform.admin.service.ConnectorManagementService;
import com.pelvaro.cpbm.platform.admin.service.exceptions.ConnectorManagementServiceException;
import com.pelvaro.cpbm.platform.admin.service.utils.ServiceResponse;
import com.pelvaro.cpbm.platform.bootstrap.service.ApplicationResourceChangeLogService;
import com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService;
import com.pelvaro.cpbm.platform.util.CssdkConstants;
import com.pelvaro.cpbm.subscriber.TopicSubscriber;
import com.galvedex.internal.service.CustomizationInitializerService;
import com.galvedex.model.ApplicationResourceChangeLog;
import com.galvedex.portal.config.Configuration;
import com.galvedex.service.impl.ApplicationResourceFiletoDBImporter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;
import org.springframework.osgi.util.OsgiServiceReferenceUtils;
import com.pelvaro.cpbm.platform.bootstrap.util.InitializableMessageSource;

public class BootstrapThread implements Runnable {
    private final ConnectorManagementService connectorManagementService;
    private final ApplicationResourceFiletoDBImporter applicationResourceImporter;
    private final InitializableMessageSource messageSource;
    /**
     * Keeps one entry per bundle name holding the last imported resource version; it is read
     * before an import, saved after a successful one, and deleted on rollback or on a failed
     * import.
     */
    private final ApplicationResourceChangeLogService applicationResourceChangeLogService;
    private final Logger logger = Logger.getLogger(BootstrapThread.class);
    private final Bundle bundle;
    private final Configuration config;
    private final CustomizationResourceService customizationResourceService;
    /**
     * Called in list order by initializeCustomizationResources, only for the common customization
     * bundle, and only after the four streams and the subscriber have been set.
     */
    private final List<CustomizationInitializerService> customizationInitializerServices;

    /**
     * Only stores the collaborators; all the work happens in run, so as a Runnable the object can
     * be handed to a thread.
     */
    public BootstrapThread(Bundle bundle,
            ConnectorManagementService cpbmServiceManagementService,
            ApplicationResourceFiletoDBImporter applicationResourceImporter,
            InitializableMessageSource messageSource,
            ApplicationResourceChangeLogService applicationResourceChangeLogService,
            Configuration config, CustomizationResourceService customizationResourceService,
            List<CustomizationInitializerService> customizationInitializerServices) {
        this.bundle = bundle;
        this.connectorManagementService = cpbmServiceManagementService;
        this.applicationResourceImporter = applicationResourceImporter;
        this.messageSource = messageSource;
        this.applicationResourceChangeLogService = applicationResourceChangeLogService;
        this.config = config;
        this.customizationResourceService = customizationResourceService;
        this.customizationInitializerServices = customizationInitializerServices;
    }

    /**
     * No failure escapes run: the connector path and the non-connector path each have their own
     * catch, and the outer catch covers the rest; the finally block closes only the second stream,
     * the one opened for registration.
     */
    @Override
    public void run() {
        InputStream inputStream = null;
        try {
            String symbolicName = bundle.getSymbolicName();
            String bundleVersion = bundle.getVersion().toString();

            // Set workflows xml inputstream to workflow service
            initializeCustomizationResources();

            logger.debug("> Bootstrapping... " + symbolicName + " v"
                    + bundleVersion);

            if (null != bundle) {

                // The presence of this resource is what marks the bundle as a connector; without
                // it the else branch loads only non-service resource files.
                URL url = bundle.getResource("/serviceDefinition.xml");
                if (url != null) {
                    try {
                        // This first stream is given only to validation; registration later opens
                        // its own stream.
                        InputStream tempInputStream = url.openConnection().getInputStream();
                        ServiceResponse response = new ServiceResponse();
                        String serviceName = null;

                        try {
                            // On success validation returns the service name, which selects the
                            // service-specific resource base name in loadApplicationResources;
                            // after an exception the name stays null and the registration block
                            // below is skipped.
                            serviceName = connectorManagementService.validateServiceXml(tempInputStream, symbolicName, bundleVersion, response);
                        } catch (ConnectorManagementServiceException cmse) {
                            // Only this exact message is treated as a redeployed connector; any
                            // other validation error is only logged, and the bundle gets no
                            // further processing.
                            if (cmse.getErrorMessage().equals("Service already registered")) {
                                logger.info(">> Duplicate Service: " + symbolicName + " v" + bundleVersion);
                                // Only ConnectorManagementServiceException is caught here; any
                                // other failure from copying or loading, including a database
                                // import error, reaches the catch around the whole connector path.
                                try {
                                    // Try loading the resources for duplicate service
                                    String servicename = response.getServiceName();
                                    // The name and version come from the response object that was
                                    // passed into validation; if no name was set there, nothing is
                                    // copied or loaded. The resources still pass the version
                                    // check, so an unchanged resource version is not imported
                                    // again.
                                    if (servicename != null) {
                                        copyConnectorFiles(url, servicename, response.getVersion());
                                        loadApplicationResources(bundle, applicationResourceImporter, messageSource, servicename);
                                    }
                                } catch (ConnectorManagementServiceException cmsee) {
                                    logger.error(">> Error loading resource strings for service: " + symbolicName + " v" + bundleVersion);
                                }
                            } else {
                                logger.error("Error validating bundle service xml for bundle:" + symbolicName + "_" + bundleVersion + " ERROR:" + cmse);
                            }
                        }

                        // Resources are loaded before registration, so that a failed registration
                        // can roll them back using the folder that is returned.
                        if (serviceName != null) {
                            String appResourcestempFolder = loadApplicationResources(bundle, applicationResourceImporter, messageSource, serviceName);
                            // Registration happens only when resources were freshly written and
                            // imported. A null result (invalid or not newer version, or a write or
                            // folder failure) or the marker for a bundle without resource files
                            // leads to the debug line in the else branch, and register is not
                            // called.
                            if (appResourcestempFolder != null && !appResourcestempFolder.equals("NonApplicationResourcesBundle")) {
                                logger.debug("URL not null" + url.getFile());

                             // re-open the stream as the previous one has already been consumed
                                inputStream = url.openConnection().getInputStream();
                                
                                // The outcome is read from the response status; on success the
                                // version it carries names the folder the connector files are
                                // copied into.
                                ServiceResponse regResp = connectorManagementService
                                        .register(inputStream, symbolicName,
                                                bundleVersion);
                                // Now we will storing the service files
                                if (regResp.getStatus() == ServiceResponse.Status.FAILURE) {
                                  // rolling back the Application resources from DB in case the connector registration failed
                                    if (regResp.getException() != null
                                            && !regResp.getMessage().equals(
                                                    "Service already registered")) {
                                        // The rollback runs only when the response carries an
                                        // exception whose message is not the duplicate message. It
                                        // removes the base names imported from the temporary
                                        // folder and the bundle's change log entry, so a later
                                        // deploy of the same resource version is imported again.
                                        logger.debug("Rolling Back Application resources for bundle:"
                                                + symbolicName
                                                + " as the service registration failed");
                                        applicationResourceImporter
                                                .deleteFailedBaseNames(appResourcestempFolder);
                                        ApplicationResourceChangeLog bundleApplicationResChangeLog = applicationResourceChangeLogService
                                                .getApplicationResourceChangeLogForBundle(symbolicName);
                                        if (bundleApplicationResChangeLog != null) {
                                            applicationResourceChangeLogService
                                                    .deleteApplicationResourceChangeLog(bundleApplicationResChangeLog);
                                        }
                                    }

                                    ConnectorManagementServiceException exception =
                                            (ConnectorManagementServiceException)regResp.getException();
                                    logger.error("Error registering service +symbolicName"
                                                    + symbolicName
                                                    + " bundleVersion="
                                                    + bundleVersion
                                                    + "ErrorMessage="
                                                    + exception
                                                            .getErrorMessage()
                                                    + " Error trace="
                                                    + ExceptionUtils
                                                            .getFullStackTrace(exception));
                                } else {
                                    // Connector files are copied only after a successful
                                    // registration, into a folder named with the version that
                                    // registration reports.
                                    copyConnectorFiles(url, serviceName,
                                            regResp.getVersion());
                                }

                            } else {
                                logger.debug("Service successfully regitered symbolicName: "
                                        + symbolicName
                                        + " bundleVersion="
                                        + bundleVersion);
                            }
                        }
                    } catch (Exception e) {
                        // Every exception from the connector path ends here, so a failure in one
                        // bundle is logged and does not propagate out of the thread.
                        logger.error("Error processing service bundle -" + e
                                + " symbolicName" + symbolicName
                                + " bundleVersion=" + bundleVersion
                                + " Exception:", e);
                    }
                } else {
                    logger.debug(symbolicName
                            + " is not a Connector bundle.");
                    // A null service id makes loadApplicationResources look for the platform base
                    // names and the custom resource files instead of the service resource file.
                    try {
                     // last parameter will be null as we don't find serviceDefinition.xml 
                        loadApplicationResources(bundle, applicationResourceImporter, messageSource, null);
                    } catch (Exception e) {
                        logger.error("Error processing application resource bundle -" + e
                                + " symbolicName" + symbolicName
                                + " bundleVersion=" + bundleVersion, e);
                    }
                }

            }
        } catch (Exception e) {
            // Reached by failures outside the inner try blocks, such as reading the bundle's name
            // or version.
            logger.error("Exception in storing the data..", e);
        } finally {
            // Only the stream reopened for registration is tracked here; it is closed whatever
            // happened above.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    logger.error("Error while closing the input stream..", e);
                }
            }
        }
    }

    /**
     * Does nothing unless the bundle's symbolic name equals the fixed name of the common
     * customization bundle, ignoring case. All four resources are opened before any of them is
     * stored: if one is missing, getResource returns null and the openConnection call throws. The
     * catch then logs the error, and none of the setters, the subscriber lookup or the
     * initializers run. The streams are stored open and are not closed here.
     */
    private void initializeCustomizationResources() {
        if (bundle.getSymbolicName().equalsIgnoreCase("citrix.cpbm.custom.common")) {
            InputStream workflowInputStream;
            InputStream transactionWorkflowMapInputStream;
            InputStream validationInputStream;
            InputStream customPropertyInputStream;
            try {
                // Read InputStream for all resources from the common customization bundle
                URL workflowsUrl = bundle.getResource("/workflows.xml");
                URL transactionWorkflowMapUrl = bundle.getResource("/transactionWorkflowMap.xml");
                URL validationConstraintUrl = bundle.getResource("/validation-constraints.xml");
                URL customPropertyUrl = bundle.getResource("/custom.properties");

                workflowInputStream = workflowsUrl.openConnection().getInputStream();
                transactionWorkflowMapInputStream = transactionWorkflowMapUrl.openConnection().getInputStream();
                validationInputStream = validationConstraintUrl.openConnection().getInputStream();
                customPropertyInputStream = customPropertyUrl.openConnection().getInputStream();

                customizationResourceService.setWorkflows(workflowInputStream);
                customizationResourceService.setTransactionWorkflowMap(transactionWorkflowMapInputStream);
                customizationResourceService.setValidationConfig(validationInputStream);
                customizationResourceService.setCustomProperties(customPropertyInputStream);

                // TopicSubscriber
                String filterString = "(&(objectClass=" + TopicSubscriber.class.getName() + ")" + "(" + "Bundle-SymbolicName" + "=" + bundle.getSymbolicName()
                        + "))";
                // The OSGi (LDAP-syntax) filter matches a TopicSubscriber service registered with
                // a Bundle-SymbolicName property equal to this bundle's name; when no such service
                // exists the subscriber stays unset.
                ServiceReference<?> serviceReference = OsgiServiceReferenceUtils.getServiceReference(bundle.getBundleContext(), filterString);
                if (serviceReference != null) {
                    customizationResourceService.setTopicSubscriberService((TopicSubscriber) bundle.getBundleContext().getService(serviceReference));
                }

                // Initialize Customization Services which are implemented in the customization bundle
                for (CustomizationInitializerService customizationInitializerService : customizationInitializerServices) {
                    // An exception from one initializer stops the remaining ones; the catch below
                    // logs it.
                    customizationInitializerService.initialize();
                }

            } catch (Exception e) {
                logger.error("Error in setting custom services", e);

            }
        }
    }

    /**
     * Copies the connector's UI files into <services datapath>/<serviceName>_<version>, reading
     * them through the bundle's resource URLs and entries. Every part is optional or fails alone
     * with only a log entry.
     */
    private void copyConnectorFiles(URL serviceXMLUrl, String serviceName, String version) {

        // FilenameUtils.concat joins the configured services data path with serviceName_version.
        // For example, data path /data/services, service mysvc and version 1.0 give
        // /data/services/mysvc_1.0. The copies below rely on FileUtils creating any missing parent
        // folders.
        String cssdkFilesDirectory = FilenameUtils.concat(config.getValue(Configuration.Names.com_pelvaro_cpbm_portal_settings_services_datapath),
                serviceName + "_" + version);
        // Each optional folder or file is copied only when the bundle has a resource at that path;
        // a null from getResource skips it without a log line.
        URL imagesUrl = bundle.getResource("/images");
        if (imagesUrl != null) {
            String imagesDirectory = FilenameUtils.concat(cssdkFilesDirectory, "images");
            try {
                copyBundleFolder("/images", imagesDirectory);
                logger.debug(">> Copying images folder from: " + serviceName + "v" + version);
            } catch (IOException e) {
                logger.error(">> Failed to copy images folder from: " + serviceName + "v" + version + e);
            }
        }

        try {
            // Always attempted, since both callers pass the URL of an existing
            // serviceDefinition.xml; an existing file at the target is overwritten.
            org.apache.commons.io.FileUtils.copyURLToFile(serviceXMLUrl, new File(cssdkFilesDirectory, "serviceDefinition.xml"));
            logger.debug(">> Copying serviceDefinition folder from: " + serviceName + "v" + version);
        } catch (IOException e) {
            logger.error(">> Failed to copy serviceDefinition folder from: " + serviceName + "v" + version + e);
        }

        URL tncFile = bundle.getResource("/TermsAndConditions.txt");

        if (tncFile != null) {
            try {
                org.apache.commons.io.FileUtils.copyURLToFile(tncFile, new File(cssdkFilesDirectory, "TermsAndConditions.txt"));
                logger.debug(">> Copying T&C folder from: " + serviceName + "v" + version);
            } catch (IOException e) {
                logger.error(">> Failed to copy T&C folder from: " + serviceName + "v" + version + e);
            }
        }

        URL jspSrcUrl = bundle.getResource("/jsp");
        if (jspSrcUrl != null) {
            try {
                String jspTargetDirectory = FilenameUtils.concat(cssdkFilesDirectory, "jsp");
                copyBundleFolder("/jsp", jspTargetDirectory);
                logger.debug(">> Copying JSP folder from: " + serviceName + "v" + version);
            } catch (IOException e) {
                logger.error(">> Failed to copy JSP folder from: " + serviceName + "v" + version + e);
            }
        }
        return;
    }

    /**
     * Copies the files the bundle holds under folder (such as "/images") into targetDirectory,
     * keeping their paths below folder.
     */
    private void copyBundleFolder(String folder, String targetDirectory) throws IOException {
        // With a null pattern and recursion on, findEntries lists every entry below folder,
        // directory entries included; it returns null when there are none, and the loop condition
        // handles that case.
        Enumeration<URL> entries = bundle.findEntries(folder, null, true);
        while (entries != null && entries.hasMoreElements()) {
            URL entry = entries.nextElement();
            // Directory entries end in a slash and are skipped, because copyURLToFile creates the
            // folders for the files it writes. The relative path drops the folder and the slash
            // after it: for folder /images and entry path /images/icons/a.png, substring(8) gives
            // icons/a.png.
            if (!entry.getPath().endsWith("/")) {
                org.apache.commons.io.FileUtils.copyURLToFile(entry, new File(targetDirectory, entry.getPath().substring(folder.length() + 1)));
            }
        }
    }

    /**
     * @return the path of the temporary folder in case of successful retrieval of resources and loading them to DB,
     * 
     * null on error or when the resources are not newer than the loaded ones,
     * 
     * "NonApplicationResourcesBundle" when the bundle has no application resources
     */
    private String loadApplicationResources(Bundle bundle, ApplicationResourceFiletoDBImporter applicationResourceImporter,
            InitializableMessageSource messageSource, String serviceXmlId) throws Exception {
        // Name and version start as the bundle's own, but a version properties file below may
        // replace them; the replacements then key the change log, name the temporary folder and
        // are saved with the import.
        String sbundleName = bundle.getSymbolicName();
        Version sbundleVersion = bundle.getVersion();

        // get the Application-ResourceVersion from MANIFEST.MF
        String applicationResourceVersion = (String)bundle.getHeaders().get("Application-ResourceVersion");
        // Without the manifest header, a bundle counts as holding resources only if it has
        // PortalCustomApplicationResource*.properties directly under OSGI-INF/l10n/resources;
        // subfolders are not searched.
        if (applicationResourceVersion == null) {

            Enumeration<URL> fragmentResourceEnum = bundle.findEntries(
                    "OSGI-INF/l10n/resources", "PortalCustomApplicationResource*.properties", false);
            if(fragmentResourceEnum == null || !fragmentResourceEnum.hasMoreElements()) {
                // do not even extract version
                logger.debug("Bundle: " + sbundleName + " bundle version="
                        + sbundleVersion + " may not contain resource bundle.");
                return "NonApplicationResourcesBundle";
            }else {
                // look for PortalCustomApplicationResourceVersion.properties file
                URL url = this.bundle.getResource("/PortalCustomApplicationResourceVersion.properties");
                // The version file is read through this.bundle rather than the bundle parameter;
                // every caller in this class passes that same field, so both refer to the same
                // bundle.
                if (url != null) {
                    try {
                        InputStream inputStream = null;
                        Properties properties = new Properties();
                        inputStream = url.openConnection().getInputStream();
                        properties.load(inputStream);
                        applicationResourceVersion = properties.getProperty("Application-ResourceVersion");
                        sbundleName = properties.getProperty("Bundle-SymbolicName");
                        sbundleVersion = new Version(properties.getProperty("Bundle-Version"));
                    } catch (Exception e) {
                        logger.debug("Bundle: " + sbundleName + " bundle version="
                                + bundle.getVersion() + " may not contain resource bundle.");
                        return "NonApplicationResourcesBundle";
                    }
                }
            }
        }
       
        // matching the regex in string i.e. 1.0.0, 0.1.2 will match but 1.0 or 1.1.0.0 will not match and will return null
        if (!applicationResourceVersion.matches("[0-9].[0-9].[0-9]")) {
            logger.error("Invalid pattern for Header-Application-ResourceVersion in bundle with symbolic name ="
                    + sbundleName + " bundle version=" + sbundleVersion);
            return null;
        }
        // The change log holds, per bundle name, the resource version last imported; no entry
        // means the resources were never loaded, or that a failed import deleted the entry.
        ApplicationResourceChangeLog changeLog = applicationResourceChangeLogService.getApplicationResourceChangeLogForBundle(sbundleName);

      // compare the loaded version and new version: in case of less or equal do not load the resource bundle depicting no 
        // change in resources between the loaded version and new version.
        if (changeLog != null) {
            // Only a strictly greater version is imported. With 1.2.0 loaded, a bundle version of
            // 1.2.0 gives 0 and 1.1.9 gives -1, so both are skipped, while 1.3.0 gives 1 and
            // proceeds.
            if (compareApplicationResourceVersions(applicationResourceVersion,
                    changeLog.getApplication_resource_version()) <= 0) {
                logger.debug("Application resources for bundle -"
                        + sbundleName + " bundle version=" + sbundleVersion
                        + " App resource version from bundle=" + applicationResourceVersion
                        + " is not greater then loaded already loaded application resource version="
                        + changeLog.getApplication_resource_version()
                        + " skipping application resource importing to db");
                return null;
            }
        }

        String tempBundleApplicationResourcesBaseName = null;
        Map<String, Enumeration<URL>> resourceFileBaseNameMap = new HashMap<String, Enumeration<URL>>();
        if (serviceXmlId != null) {
            serviceXmlId = serviceXmlId.trim();
         // keep only letters and digits
            serviceXmlId = serviceXmlId.replaceAll("[^a-zA-Z0-9]+", "");
            // For a service id "my-svc 1" the cleaned id is mysvc1 and the target base name is
            // CloudServiceApplicationResource-mysvc1. Each service's strings therefore land under
            // their own base name, while the bundle files share the
            // CloudServiceApplicationResource prefix.
            tempBundleApplicationResourcesBaseName = "CloudServiceApplicationResource" + "-" + serviceXmlId;
            Enumeration<URL> resourceFileEnumeration = bundle.findEntries(
                    "OSGI-INF/l10n/resources", "CloudServiceApplicationResource" + "*.properties", false);
            if (resourceFileEnumeration != null) {
                resourceFileBaseNameMap.put("CloudServiceApplicationResource", resourceFileEnumeration);
            }
        } else {
            // these are the platform file base names
            for (String baseName : CssdkConstants.PLATFORM_BUNDLE_RESOURCES_BASE_NAME_ARRAY) {
                // Each base name is searched only directly under OSGI-INF/l10n/resources; a name
                // with no matching files gets no map entry, so the map holds only enumerations
                // that findEntries returned.
                Enumeration<URL> tmpResourceEnum = bundle.findEntries(
                        "OSGI-INF/l10n/resources", baseName + "*.properties", false);
                if (tmpResourceEnum != null) {
                    resourceFileBaseNameMap.put(baseName, tmpResourceEnum);
                }
            }
            // there may be CustomApplicationResources* and PortalCustomApplicationResource* files at OSGI-INF/l10n/resources
            Enumeration<URL> tmpCustomResourceEnum = bundle.findEntries(
                    "OSGI-INF/l10n/resources", "CustomApplicationResources" + "*.properties", false);
            if (tmpCustomResourceEnum != null) {
                resourceFileBaseNameMap.put("CustomApplicationResources", tmpCustomResourceEnum);
                // The base name is set on the message source as soon as such files are found,
                // before they are written or imported.
                messageSource.setCustomApplicationResourceBaseName("CustomApplicationResources");
            }
            Enumeration<URL> tmpfragmentResourceEnum = bundle.findEntries(
                    "OSGI-INF/l10n/resources", "PortalCustomApplicationResource" + "*.properties", false);
            if (tmpfragmentResourceEnum != null) {
                resourceFileBaseNameMap.put("PortalCustomApplicationResource", tmpfragmentResourceEnum);
            }
        }

        String foldername = null;
        // An empty map means there are no resource files to load; the else branch reports this
        // with the marker value.
        if (resourceFileBaseNameMap.size() > 0) {
            /*
             * Temporary folder per bundle symbolic name and version
             */
            foldername = CssdkConstants.TEMPORARY_APPLICATION_RESOURCES_PATH + sbundleName + "_" + sbundleVersion.toString();
            // The temporary path constant is joined to name_version with no separator added. For
            // example, bundle my.bundle at version 1.0.0 gives the constant followed directly by
            // my.bundle_1.0.0.
            File folder = new File(foldername);
            if (folder.exists()) {
                // try to delete the existing folder; if that fails use a timestamped folder name instead
                boolean deletionStatus = folder.delete();
                // File.delete removes a directory only when it is empty, so a leftover folder that
                // still holds files keeps its name, and this run uses name_<current millis>
                // instead.
                if (!deletionStatus) {
                    foldername = foldername + "_" + System.currentTimeMillis();
                    folder = new File(foldername);
                }
            }
            // mkdir creates only the last path level, so it fails when the parent folder is
            // missing or the chosen folder already exists; a failure is logged below and the
            // method returns null.
            boolean folderCreationStatus = folder.mkdir();
            logger.debug("Created folder" + folder
                    + " folderCreationStatus=" + folderCreationStatus);
            if (folderCreationStatus) {
                Set<String> baseNameSet = resourceFileBaseNameMap.keySet();
                for (String baseName : baseNameSet) {
                    Enumeration<URL> resourceFileEnumeration = resourceFileBaseNameMap.get(baseName);
                    // Each enumeration is consumed here and cannot be walked a second time.
                    while (resourceFileEnumeration.hasMoreElements()) {
                        URL bundleResouceURL = resourceFileEnumeration.nextElement();
                        InputStream bundleResouceInputStream = null;
                        try {
                            /*
                             * Write a copy of the resource file into the temporary folder under its target base name
                             */
                            String fileName = bundleResouceURL.getFile();
                            // The written name is the target base name plus whatever follows the
                            // last occurrence of the source base name in the URL path. With id
                            // mysvc1, .../CloudServiceApplicationResource_fr.properties becomes
                            // CloudServiceApplicationResource-mysvc1_fr.properties; in the
                            // platform case a file keeps its own name, without its folder path.
                            if (serviceXmlId != null) {
                                fileName = tempBundleApplicationResourcesBaseName
                                        + fileName.substring(
                                                fileName.lastIndexOf(baseName)
                                                        + baseName.length());
                            } else {
                                fileName = baseName
                                        + fileName.substring(
                                                fileName.lastIndexOf(baseName)
                                                        + baseName.length());
                            }
                            bundleResouceInputStream = bundleResouceURL.openConnection()
                                    .getInputStream();

                            File newfile = new File(
                                    folder + File.separator + fileName);
                            try {
                                org.apache.commons.io.FileUtils
                                        .copyInputStreamToFile(bundleResouceInputStream, newfile);
                                newfile = null;
                            } catch (Exception ex) {
                                logger.error("Error writing application resource file to folder -"
                                        + ex);
                                // A failure while writing any file ends the method with null; the
                                // files already written stay in the folder, and nothing is pushed
                                // to the database.
                                return null;
                            }
                            bundleResouceInputStream.close();
                        } catch (Exception re) {
                            logger.error(re);
                            return null;
                        }
                    }
                }

                // The import runs only after every file was written; an import exception
                // propagates to the caller once pushApplicationResourcesToDB has handled the
                // change log.
                pushApplicationResourcesToDB(foldername, sbundleName, applicationResourceVersion,
                        changeLog);
                return foldername;
            } else {
                logger.error("Cannot load Application resources - Cannot create the folder-" + foldername);
            }
        } else {
            // in case bundle version has serviceDefinition.xml only and NO applicationResource
            if (serviceXmlId != null) {
                logger.error("Error-Service Bundle bundle symbolic name="
                        + sbundleName + " bundle version=" + sbundleVersion
                        + " does not have application resources");
            }
            // The marker is returned for both service and platform bundles, but it is logged as an
            // error only for a service bundle.
            return "NonApplicationResourcesBundle";
        }
        // Reached only when the folder could not be created.
        return null;
    }

    /**
     * Hands the folder and the message source to the importer, then records the imported version
     * under the bundle name. On an import failure the existing change log entry is deleted, so the
     * next deploy imports again whatever its version; the exception is rethrown and no entry is
     * saved. On success an existing entry is updated in place, or a new one is created for the
     * bundle name.
     */
    private void pushApplicationResourcesToDB(String foldername, String bundleSymbolicName,
            String applicationResourceVersion, ApplicationResourceChangeLog changeLog)
            throws Exception {
        try {
            applicationResourceImporter.importToDB(foldername, messageSource);
        } catch (Exception e) {
            logger.error(e);
            if (changeLog != null) {
                // delete old change log so that future load of resources happen
                applicationResourceChangeLogService
                        .deleteApplicationResourceChangeLog(changeLog);
            }
            throw e;
        }
        if (changeLog == null) {
            // it is a new bundle so we need to create new entry in our change log table
            changeLog = new ApplicationResourceChangeLog();
            changeLog.setBundleSymbolicName(bundleSymbolicName);
        }
        changeLog.setApplication_resource_version(applicationResourceVersion);
        applicationResourceChangeLogService
                .saveApplicationResourceChangeLog(changeLog);
    }
 // comparing the two string version strings
    private int compareApplicationResourceVersions(String bundleVersion,
            String exitingVersion) {
        // Compares dot-separated integer fields as numbers from left to right and returns -1 or 1
        // at the first difference. It returns 0 when all compared fields match or either string
        // runs out of integer fields first. For example, 1.2.0 against 1.10.0 compares 2 with 10
        // and returns -1, while 1.2 against 1.2.5 returns 0.
        Scanner s1 = new Scanner(bundleVersion);
        Scanner s2 = new Scanner(exitingVersion);
        s1.useDelimiter("\\.");
        s2.useDelimiter("\\.");
        while (s1.hasNextInt() && s2.hasNextInt()) {
            int v1 = s1.nextInt();
            int v2 = s2.nextInt();
            if (v1 < v2) {
                return -1;
            } else if (v1 > v2) {
                return 1;
            }
        }
        return 0;
    }
}
