/*
 * Registers connector services described by a schema-checked XML definition, and keeps live
 * connector objects for their instances. Registration parses the XML with JAXB, checks it against
 * the connector factory found in the OSGi registry, builds the Service entity with its
 * configuration, resource, usage, unit and filter metadata, saves it, then adds its roles to admin
 * profiles. Instance add and update save the ServiceInstance, initialize a connector through the
 * same factory and cache it in one of two concurrent maps: cloud connectors keyed by instance
 * UUID, OSS connectors keyed by service category. Lookups read those maps first and fill them from
 * the database when an entry is missing. postInitialize must run before any XML is parsed, because
 * the JAXB context is created there.
 */
package com.pelvaro.cpbm.platform.admin.service.impl;

import com.pelvaro.cpbm.platform.admin.service.ConnectorConfigurationManager;
import com.pelvaro.cpbm.platform.admin.service.ConnectorManagementService;
import com.pelvaro.cpbm.platform.admin.service.exceptions.ConnectorManagementServiceException;
import com.pelvaro.cpbm.platform.admin.service.utils.BootstrapServiceXmlBean;
import com.pelvaro.cpbm.platform.admin.service.utils.BootstrapServiceXmlBean.Bootstrap;
import com.pelvaro.cpbm.platform.admin.service.utils.BootstrapServiceXmlBean.Bootstrap.Id;
import com.pelvaro.cpbm.platform.admin.service.utils.BootstrapServiceXmlBean.Bootstrap.Image;
import com.pelvaro.cpbm.platform.admin.service.utils.BootstrapServiceXmlBean.ResourceMetadata;
import com.pelvaro.cpbm.platform.admin.service.utils.BootstrapServiceXmlBean.ResourceMetadata.ResourceType;
import com.pelvaro.cpbm.platform.admin.service.utils.BootstrapServiceXmlBean.ResourceMetadata.ResourceType.Group;
import com.pelvaro.cpbm.platform.admin.service.utils.BootstrapServiceXmlBean.ResourceMetadata.ResourceType.Properties;
import com.pelvaro.cpbm.platform.admin.service.utils.BootstrapServiceXmlBean.ResourceMetadata.Uom;
import com.pelvaro.cpbm.platform.admin.service.utils.BootstrapServiceXmlBean.Roles.Role;
import com.pelvaro.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;
import com.pelvaro.cpbm.platform.admin.service.utils.ServiceInstanceProperty;
import com.pelvaro.cpbm.platform.admin.service.utils.ServiceResponse;
import com.pelvaro.cpbm.platform.admin.service.utils.ServiceResponse.Status;
import com.pelvaro.cpbm.platform.bootstrap.service.BootstrapActivator;
import com.pelvaro.cpbm.platform.spi.BaseConnector;
import com.pelvaro.cpbm.platform.spi.CloudConnectorFactory;
import com.pelvaro.cpbm.platform.spi.CloudConnectorFactory.ConnectorType;
import com.pelvaro.cpbm.platform.spi.Connector;
import com.galvedex.model.AccountConfigurationServiceConfigMetadata;
import com.galvedex.model.AccountControlServiceConfigMetadata;
import com.galvedex.model.AccountType;
import com.galvedex.model.Authority;
import com.galvedex.model.BaseServiceConfigurationMetadata;
import com.galvedex.model.JsonBean;
import com.galvedex.model.MediationRule;
import com.galvedex.model.Product;
import com.galvedex.model.Profile;
import com.galvedex.model.SecurityContextScope;
import com.galvedex.model.Service;
import com.galvedex.model.ServiceComponentDiscriminator;
import com.galvedex.model.ServiceConfiguration;
import com.galvedex.model.ServiceConfigurationMetadata;
import com.galvedex.model.ServiceFilter;
import com.galvedex.model.ServiceImage;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceInstanceConfig;
import com.galvedex.model.ServiceInstanceConfigurer;
import com.galvedex.model.ServiceResourceType;
import com.galvedex.model.ServiceResourceType.ResourceConstraint;
import com.galvedex.model.ServiceResourceTypeDependency;
import com.galvedex.model.ServiceResourceTypeDependency.DependencyType;
import com.galvedex.model.ServiceResourceTypeGeneratedUsage;
import com.galvedex.model.ServiceResourceTypeGroup;
import com.galvedex.model.ServiceResourceTypeGroupComponent;
import com.galvedex.model.ServiceResourceTypeProperty;
import com.galvedex.model.ServiceUsageType;
import com.galvedex.model.ServiceUsageTypeDiscriminator;
import com.galvedex.model.ServiceUsageTypeUom;
import com.galvedex.model.ServiceUsageTypeUomScale;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.persistence.AuthorityDAO;
import com.galvedex.persistence.ServiceConfigurationDAO;
import com.galvedex.persistence.ServiceDAO;
import com.galvedex.persistence.ServiceInstanceDao;
import com.galvedex.portal.config.Configuration;
import com.galvedex.service.APIRegistryService;
import com.galvedex.service.ProductService;
import com.galvedex.service.ProfileService;
import com.galvedex.service.TenantService;
import com.galvedex.service.UserService;
import com.galvedex.service.exceptions.CloudServiceException;
import com.galvedex.service.exceptions.DuplicateValueForUniqueServiceConfigException;
import com.galvedex.utils.JSONUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.osgi.framework.ServiceReference;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.NoSuchMessageException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.annotation.Transactional;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * This is the portal's service component which would be used to register cloud/oss service.
 * It has following functionalities. 
 * 1. It will read the service definition.xml file (serviceDefinition.xml) 
 * 		and register the service in system under given category and version.
 * 2. User can add instance of service in system, 
 * 		Multiple instances are allowed for Cloud type service 
 *    	One and only one instance is allowed for OSS type service.
 */

@Transactional
public class ConnectorManagementServiceImpl implements ConnectorManagementService {

    /**
     * Supplies the instance lists, instance UUIDs and per-instance configuration values used for
     * loading, uniqueness checks and account control updates.
     */
    @Autowired
    private ConnectorConfigurationManager connectorConfigurationManagerService;

    // message source for localized messages
    @Resource(name = "messageSource")
    private MessageSource             messagesource;

    /**
     * Matches a file name with no whitespace that ends in jpg, jpeg, png, gif or bmp, with the
     * extension in any case; "logo.PNG" and "a.b.gif" match, while "my logo.png" (contains a
     * space) and "logo.svg" do not.
     */
    private static final String IMAGE_PATTERN = "([^\\s]+(\\.(?i)(jpg|jpeg|png|gif|bmp))$)";
    /**
     * Persists Service entities and finds them by adapter reference, name or id.
     */
    @Autowired
    private ServiceDAO                serviceDAO;

    /**
     * Saves and merges ServiceInstance rows and answers count, type and category queries used for
     * singleton checks and cache misses.
     */
    @Autowired
    private ServiceInstanceDao        serviceInstanceDAO;

	/**
	 * Stores the Authority rows created from the roles in a service definition.
	 */
	@Autowired
    private AuthorityDAO authorityDAO;

    /**
     * Lists admin profiles by scope and adds new role names to them during registration.
     */
    @Autowired
    private ProfileService            profileService;

    /**
     * Provides the portal system user for the security context and the service provider users set
     * up after a cloud instance is added.
     */
    @Autowired
    protected UserService             userService;
    /**
     * Provides the system tenant whose users are set up for a newly added cloud instance.
     */
    @Autowired
    protected TenantService           tenantService;
    /**
     * Saves the quick products, their charges and mediation rules attached to an instance.
     */
    @Autowired
    protected ProductService          productService;
    /**
     * Receives each cloud instance UUID after it is saved, with a flag telling a new instance from
     * an update.
     */
    @Autowired
    protected APIRegistryService      apiRegistryService;
    @Autowired
    protected Configuration           config;
    /**
     * Saves the EDITOR ServiceConfiguration created in postProcessServiceDefinition.
     */
    @Autowired
    private ServiceConfigurationDAO   serviceConfigurationDAO;

    /**
     * JAXB context for BootstrapServiceXmlBean; null until postInitialize runs, so parsing before
     * then fails inside getBootstrapServiceXmlBeanObject and comes back as a
     * ConnectorManagementServiceException.
     */
    private JAXBContext               jc                       = null;
    
/**
 * Prefix of the error string that saveServiceType returns for a null service.
 */
private static String             ERROR_INVALID_DATA_TO_DAO                          = "Invalid Data-";
   
    private static Logger             logger                                             = Logger.getLogger(ConnectorManagementServiceImpl.class);

    /**
     * Initialized cloud connectors keyed by service instance UUID; every write goes through
     * synchronized methods, so their check-then-put steps do not interleave.
     */
    private Map<String,BaseConnector> cloudTypeServiceInstanceMap = new ConcurrentHashMap<String,BaseConnector>();

    /**
     * Initialized OSS connectors keyed by service category, so each category holds at most one
     * connector.
     */
    private Map<String,BaseConnector> ossTypeServiceInstanceMap = new ConcurrentHashMap<String,BaseConnector>();

    /**
     * Number of retries while waiting for an adapter during XML validation; with the 2 second
     * interval the wait can last 150 × 2 s = 300 s.
     */
    private static final int          TRY_COUNT                                        = 150;

    /**
     * Sleep between OSGi lookups in both waiting loops.
     */
    private static final int          POLL_AFTER_X_MILLIS                              = 2 * 1000;

    /**
     * This method would take input stream of service definition xml and register service in system. See service
     * definiton xml for more detail.
     */
    @Override
    @Transactional
    public ServiceResponse register(InputStream serviceXmlInputStream,String bundleSymboliName,String bundleVersion) {
        // The response starts as FAILURE; only a complete run of registerService changes it to
        // SUCCESS.
        ServiceResponse serviceRegistrationResponse = new ServiceResponse();
        serviceRegistrationResponse.setStatus(Status.FAILURE);
        try {
            // registerService also writes its messages into the same response, so the caller
            // receives both the status and the reason.
            registerService(serviceXmlInputStream, serviceRegistrationResponse,bundleSymboliName,bundleVersion);
        } catch (ConnectorManagementServiceException e) {
            serviceRegistrationResponse.setStatus(Status.FAILURE);
            serviceRegistrationResponse.setException(e);
            logger.error("Error while register with input file."+ e.getErrorMessage());
        } catch (Exception ee) {
        		serviceRegistrationResponse.setStatus(Status.FAILURE);
        		serviceRegistrationResponse.setException(ee);
        }
        return serviceRegistrationResponse;
    }

    /**
     * This method would take string format of service definition xml and register service in system. See service
     * definiton xml for more detail.
     */
    @Override
    @Transactional
    public ServiceResponse register(String serviceXml,String bundleSymbolicName,String bundleVersion) {
        // Same contract as the stream variant: the result is FAILURE unless registerService
        // completes.
        ServiceResponse serviceRegistrationResponse = new ServiceResponse();
        serviceRegistrationResponse.setStatus(Status.FAILURE);
        try {
            // getBytes without a charset uses the platform default encoding to turn the XML text
            // back into bytes.
            InputStream xmlIs = new ByteArrayInputStream(serviceXml.getBytes());
            registerService(xmlIs, serviceRegistrationResponse,bundleSymbolicName,bundleVersion);
        } catch (Exception e) {
            serviceRegistrationResponse.setStatus(Status.FAILURE);
            serviceRegistrationResponse.setException(e);
            logger.error("Exception..", e);
        }
        return serviceRegistrationResponse;
    }
  
    /**
     * This method would allow user to add instance of one particular service in the system. Service needs to be
     * registered already for adding the instance.
     * 
     * @throws Exception
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void addInstance(ServiceInstance serviceInstance, ServiceResponse addInstanceresponse,List<HashMap<String,Object>> quickProductList) throws Exception{
        // addUpdateInstance reports through the response instead of throwing, so the status and
        // the stored exception are examined afterwards.
        addUpdateInstance(serviceInstance, true, addInstanceresponse);
        // Rethrowing the stored exception lets rollbackFor = Exception undo the saved instance;
        // failures that carry only a message, such as the singleton limit or a duplicate API
        // registration, return normally with status FAILURE.
        if((!addInstanceresponse.getStatus().equals(Status.SUCCESS) && addInstanceresponse.getException() != null)){
        	throw addInstanceresponse.getException();
        }
        if (addInstanceresponse.getStatus().equals(Status.SUCCESS)) {
            // Quick products are created only after the instance and its connector are in place,
            // because each product is linked to this instance.
            createQuickProducts(serviceInstance, quickProductList);
        }
        // Extra setup runs only for a successfully added CLOUD service.
        if (addInstanceresponse.getStatus().equals(Status.SUCCESS)
                && "CLOUD".equalsIgnoreCase(serviceInstance.getService().getType())) {
            // set up enabled service provider users for the newly added cloud
            Tenant systemTenant = tenantService.getSystemTenant();
            // Fetches the users of the system tenant through getUsersInTenantByProfile, passing 0,
            // 0 and null as the remaining arguments.
            List<User> serviceProviderUsers = userService.getUsersInTenantByProfile(systemTenant, 0, 0, null);
            // Reads the connector that addUpdateInstance just cached under the instance UUID and
            // casts it to Connector.
            Connector connector = (Connector) getServiceInstance(serviceInstance.getUuid());
            for (User user : serviceProviderUsers) {
                // Only enabled users who hold at least one authority belonging to this service are
                // prepared for cloud operations on the new connector.
                if (user.isEnabled() && user.getAuthorities(serviceInstance.getService()).size() > 0) {
                    userService.setupUserForCloudOps(user, connector);
                }
            }
        }
    }
    
    /**
     * This method would allow user to update instance of one particular service in the system. Service needs to be
     * registered already for updating the instance.
     * 
     * @throws Exception
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateInstance(ServiceInstance serviceInstance, ServiceResponse response, List<HashMap<String,Object>> quickProductList) throws Exception{
        // Runs the shared add/update path with add = false, so the singleton count is skipped and
        // the instance is merged.
        addUpdateInstance(serviceInstance, false, response);
        // Only a duplicate unique-value failure is rethrown for rollback; any other failure leaves
        // the response at FAILURE without throwing.
        if((!response.getStatus().equals(Status.SUCCESS) && response.getException() != null && response.getException() instanceof DuplicateValueForUniqueServiceConfigException)){
            throw response.getException();
        }
        // Runs whatever the update status was, so the listed quick products are saved even when
        // the update reported FAILURE.
        createQuickProducts(serviceInstance, quickProductList);
    }
    
    /**
     * Each map is read under the keys "product", "productCharges" and "mediationRule"; a null list
     * does nothing.
     */
    private void createQuickProducts(ServiceInstance serviceInstance,List<HashMap<String,Object>> quickProductList){
    	if(quickProductList != null){
    		for(HashMap<String,Object> productMap:quickProductList){
    			Product quickProduct = (Product) productMap.get("product");
    			// The product is bound to the instance before it is saved, and the saved copy is
    			// then used for its charges.
    			quickProduct.setServiceInstance(serviceInstance);
    			Product createdProduct = productService.save(quickProduct);
    			productService.setChargesForTheProductCreated(createdProduct, (List)productMap.get("productCharges"), false);
    			productService.save((MediationRule)productMap.get("mediationRule")); 
    		}
    	}
    }

    /**
     * Checks the singleton limit and unique values, initializes the connector, saves or merges the
     * instance, caches the connector and registers cloud APIs, returning the same response object
     * with SUCCESS or a message.
     */
    private ServiceResponse addUpdateInstance(ServiceInstance serviceInstance, boolean add, ServiceResponse response) {
        // Resetting to FAILURE means every early return below leaves a failed status.
        response.setStatus(Status.FAILURE);
        try {
            Service service = serviceInstance.getService();
            
            // Only adds are counted; updating the one existing instance of a singleton service
            // passes this check.
            if (service.getSingleton() && add) {
                Long count = serviceInstanceDAO.getServiceInstanceCount(service.getId());
                // A singleton service that already has one instance refuses a second add, so the
                // count 1 is enough to stop here.
                if (count >= 1) {
                    response.setMessage(messagesource.getMessage("serviceInstance.singleton.Error", null, null));
                    return response;
                }
            }

            BaseConnector cservice = null;
            try {
                // Passing the Service as the configurer limits the check to configuration values
                // that belong to the service itself rather than to an account type.
                validateUniquePropValue(serviceInstance, service);
            } catch (DuplicateValueForUniqueServiceConfigException e) {
                response.setMessage(e.getErrorMessage());
                response.setException(e);
                return response;
            }

            try {
                // The connector is built before anything is saved, so a configuration the factory
                // rejects with CloudServiceException is reported through its message and never
                // persisted.
                cservice = getConnectorImplementation(serviceInstance);
            } catch (Exception e) {
                response.setMessage(e.getMessage());
                response.setException(e);
                return response;
            }

            String sresponse = null;
            // A null connector means no adapter is registered or initialization failed; nothing is
            // saved in that case and the else branch below reports the error.
            if (cservice != null) {

                // The entity returned by save or merge is used from here on, so its UUID is the
                // one used for caching and API registration.
                if (add) {
                    serviceInstance = serviceInstanceDAO.save(serviceInstance);
                } else {
                    serviceInstance = serviceInstanceDAO.merge(serviceInstance);
                }

                // Cloud connectors go into the UUID-keyed map: an add fails when the UUID is
                // already cached, an update fails when it is not.
                if (serviceInstance.getService().getType().equals(CloudConnectorFactory.ConnectorType.CLOUD.toString())) {
                    sresponse = addUpdateCloudTypeServiceInstance(serviceInstance.getUuid(), cservice, add);
                } else if (service.getEnabled()) {
                    // For an enabled OSS service the cached connector is replaced; this returns
                    // FAILURE when no connector is cached for the category yet.
                    sresponse = reloadOSSMap(service.getCategory(), cservice);
                } else {
                    // A disabled OSS service gets no cached connector, and the save alone counts
                    // as success.
                    sresponse = "SUCCESS";
                }             
                
                if (serviceInstance.getService().getType().equals(CloudConnectorFactory.ConnectorType.CLOUD.toString())) {
                    // registering the api explorer services
                    try {
                        // The flag tells the API registry whether this is a new instance (true) or
                        // an update (false).
                        if (add) {
                            apiRegistryService.register(serviceInstance.getUuid(), true);
                        } else {
                            apiRegistryService.register(serviceInstance.getUuid(), false);
                        }
                    } catch (DataIntegrityViolationException e) {
                        logger.debug("Exception.." + e.getMessage());
                        response.setMessage(messagesource.getMessage("serviceinstance.duplicate.handle.error", null, null));
                        return response;
                    }
                }

                // Success requires the cache step to return exactly "SUCCESS"; null or "FAILURE"
                // produce the creation error message.
                if (sresponse != null && sresponse.equals("SUCCESS")) {
                    logger.debug("Successfull added instance of service="
                            + serviceInstance.getService().getServiceName() + " version="
                            + serviceInstance.getService().getVendorVersion());
                    response.setStatus(Status.SUCCESS);
                } else {
                    logger.debug(" Instance Could not be added, service="
                            + serviceInstance.getService().getServiceName() + " version="
                            + serviceInstance.getService().getVendorVersion());
                    response.setMessage(messagesource.getMessage("serviceInstance.Creation.Error", null, null));
                }
            } else {
                // Reached when getConnectorImplementation returned null, meaning the adapter was
                // not in the OSGi registry or its initialize call failed with an exception other
                // than CloudServiceException.
                logger.debug(" Instance Could not be added, service="
                        + serviceInstance.getService().getServiceName() + " version="
                        + serviceInstance.getService().getVendorVersion()
                        + "  ADAPTOR  returned  null on initialize");
                response.setMessage(messagesource.getMessage("serviceInstance.Creation.Error", null, null));
            }

        } catch (Exception e) {
            response.setException(e);
            logger.error("Exception..", e);
        }
        return response;
    }

    /**
     * Parses and checks a definition without saving it, returning the service name when it is new,
     * null when the basic checks fail, and throwing when the service already exists or image types
     * repeat.
     */
    @Override
    public String validateServiceXml(InputStream xmlInputStream, String bundleSymbolicName, String bundleVersion, ServiceResponse response)
            throws ConnectorManagementServiceException {
        // Parsing closes the stream, so the caller cannot read it again after this call.
        BootstrapServiceXmlBean bootStrapServXmlBean = getBootstrapServiceXmlBeanObject(xmlInputStream);
        Bootstrap bootStrap = bootStrapServXmlBean.getBootstrap();

        // Perform all mandatory xml validation checks.
        if (isValidServiceXml(bootStrapServXmlBean, bundleSymbolicName, bundleVersion, response)) {

            Id id = bootStrap.getId();
            String serviceName = id.getValue();
            String adapterRef = bootStrap.getConnector().getRef();

            List<Service> serviceList = getServiceByAdapterReference(adapterRef);
            // A service registered earlier under the same adapter reference is rejected, but its
            // name and stored version are written into the response first.
            if (serviceList.size() > 0) { // Service already registered, no need to parsing the definition xml.
                response.setMessage("Service already registered");
                response.setServiceName(serviceName);
                response.setVersion(serviceList.get(0).getVendorVersion());
                // Before refusing, the stored instances of the existing service are loaded into
                // the connector maps, so a redeployed bundle still gets its connectors cached.
                loadServiceInstanceObjects(serviceList.get(0).getUuid());

                throw new ConnectorManagementServiceException("Service already registered", new Exception("Service already registered"));
            }

            // Perform extra validations for mandatory parameters
            List<Service> serviceListByname = serviceDAO.getServiceByServiceName(serviceName);
            // A different adapter reference that reuses an existing service name is also rejected.
            if (serviceListByname != null && serviceListByname.size() > 0) {
                response.setMessage("Service already registered");
                throw new ConnectorManagementServiceException("Invalid values in service xml", new Exception("Service already registered"));
            }

            //introduce a check for duplication of image type
            Set<String> uniqueImageTypes = new HashSet<String>();
            // Two images with the same type attribute make the definition invalid; the first
            // occurrence is kept in the set and the second throws.
            for (Image image : bootStrap.getImage()) {
                String imageType = image.getType();
                if (uniqueImageTypes.contains(imageType)) {
                    throw new ConnectorManagementServiceException("More than one images for same type", new Exception("Service already registered"));
                }
                uniqueImageTypes.add(imageType);
            }
            return serviceName;
        }
        return null;
    }

    /**
     * Unmarshals the definition into BootstrapServiceXmlBean while validating it against
     * serviceDefinition.xsd; any failure is wrapped in ConnectorManagementServiceException.
     */
    private BootstrapServiceXmlBean getBootstrapServiceXmlBeanObject(InputStream xmlInputStream) throws ConnectorManagementServiceException {
        try {
            // Depends on jc having been built by postInitialize.
            Unmarshaller unmarshaller = jc.createUnmarshaller();
            SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            // The schema is resolved relative to this class's package on the classpath.
            Schema schema = sf.newSchema((getClass().getResource("serviceDefinition.xsd")));
            // With a schema set, unmarshalling fails on any document that does not conform to it.
            unmarshaller.setSchema(schema);
            // parser that does not resolve external entities or DTDs
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            // These features stop the parser from resolving external general and parameter
            // entities and from loading external DTDs, so entity references are not fetched from
            // files or URLs.
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            XMLReader xmlReader = spf.newSAXParser().getXMLReader();
            // Wrapping the stream in a SAXSource makes JAXB read through the reader configured
            // above rather than its own default parser.
            BootstrapServiceXmlBean serviceXmlBean = (BootstrapServiceXmlBean) unmarshaller.unmarshal(new SAXSource(
                    xmlReader, new InputSource(xmlInputStream)));
            return (serviceXmlBean);
        } catch (Exception e) {
            logger.error(e);
            throw new ConnectorManagementServiceException("Invalid service xml- Error parsing servicexml ", e);
        } finally {
            // The stream is closed whether parsing succeeds or fails, so it belongs to this method
            // once passed in.
            try {
                xmlInputStream.close();
            } catch (Exception e) {
                logger.error(e);
            }

        }
    }

    /**
     * Returns true only when every check passes; any exception inside, including the ones thrown
     * on purpose, is caught below and turned into false, with the response message set for some of
     * them.
     */
    private Boolean isValidServiceXml(BootstrapServiceXmlBean bootStrapServXmlBean, String bundleSymbolicName,
            String bundleVersion, ServiceResponse response) {
        try {

            Bootstrap bootStrap = bootStrapServXmlBean.getBootstrap();
            Id id = bootStrap.getId();
            String type = id.getType();// bootstrap-->ID-->type
            String category = id.getCategory();// bootstrap-->ID-->category
            String adapterRef = bootStrap.getConnector().getRef(); // Bootstrap--> connector -->ref
            String xmlVendorVersion = bootStrap.getVendor().getVersion();// Bootstrap--> vendor --> version
            // Boolean.valueOf yields true only for "true"; a missing singleton attribute throws
            // here and the XML is treated as invalid.
            Boolean singleton = Boolean.valueOf(id.getSingleton().toLowerCase()); // bootstrap-->ID-->singleton

            // Blocks while the adapter bundle starts, up to 300 seconds.
            CloudConnectorFactory<?> adaptor = getAdaptorForvalidation(adapterRef);
            String validationStatus = validateXmlAndBundleMapping(adaptor, xmlVendorVersion, bundleVersion, type, category,
                    singleton);
            // A non-null status is the error text from validateXmlAndBundleMapping.
            if (validationStatus != null) {
                StringBuilder validationError = new StringBuilder("Invalid values in service xml," + validationStatus
                        + ", for service.." + bootStrap.getId().getValue());
                response.setMessage(validationError.toString());
                throw new ConnectorManagementServiceException(validationError.toString(),
                        new Exception(validationStatus));

            }

            //Validate for image extension
            List<Image> images = bootStrap.getImage();
            for (Bootstrap.Image image : images) {
                String logoFileName = image.getValue();
                // Blank image values are allowed; any other value must match IMAGE_PATTERN, for
                // example "icon.jpeg" passes and "icon.tiff" fails.
                if (!logoFileName.trim().equals("")) {
                    Pattern pattern = Pattern.compile(IMAGE_PATTERN);
                    Matcher matcher = pattern.matcher(logoFileName);
                    if (!matcher.matches()) {
                        throw new ConnectorManagementServiceException(messagesource.getMessage(
                                "error.custom.image.logo.extension.type", null, null), new Exception(messagesource
                                .getMessage("error.custom.image.logo.extension.type", null, null)));
                    }
                }
            }

            // validation of all validation JSon using json validator

            try {
                // Every typed configuration property must carry validation JSON that parses into
                // JsonBean.
                validateJSONConfigurationtring(bootStrap);
            } catch (Exception e) {
                StringBuilder validationError = new StringBuilder("Invalid values in service xml,Invalid Validation Json String");
                response.setMessage(validationError.toString());
                throw new ConnectorManagementServiceException(validationError.toString(), e);
            }
            return true;

        } catch (Exception e) {
            logger.error(e);
            return false;
        }

    }
    
    /**
     * Checks that each typed configuration property's validation JSON parses into JsonBean and can
     * be written back; the result is discarded, since populateServiceConfigurationMetaData
     * rebuilds it later.
     */
    private void validateJSONConfigurationtring(Bootstrap bootStrap) throws Exception {
        List<Bootstrap.Configuration.Property> properties = bootStrap.getConfiguration().getProperty();
        for (Bootstrap.Configuration.Property property : properties) {
            String type = property.getType();
            JsonBean jsonObject = null;
            try {
                // Properties without a type are skipped, so their validation JSON is not parsed
                // here.
                if (StringUtils.isEmpty(type)) {
                    continue;
                }

                jsonObject = (JsonBean) JSONUtils.fromJSONString(property.getValidation(), JsonBean.class);
                // The same type-to-flag mapping as validationJsonPreprocessor, except that
                // PASSWORD is not also marked required here.
                if (type.equals(JsonBean.Types.NUMBER.getType())) {
                    jsonObject.setNumber(true);
                } else if (type.equals(JsonBean.Types.INTEGER.getType())) {
                    jsonObject.setDigit(true);
                } else if (type.equals(JsonBean.Types.PASSWORD.getType())) {
                    jsonObject.setPassword(true);
                } else if (type.equals(JsonBean.Types.URL.getType())) {
                    jsonObject.setUrl(true);
                } else if (type.equals(JsonBean.Types.DATE.getType())) {
                    jsonObject.setDate(true);
                }
                // A missing maxlen defaults to "512" before serialization.
                if (jsonObject.getMaxlen() == null) {
                    jsonObject.setMaxlen("512");
                }

                // Serializing proves the adjusted bean can be written back to JSON; any failure
                // becomes the generic validation exception below.
                JSONUtils.toJSONString(jsonObject);

            } catch (Exception e) {
                logger.error("Invalid Json in Validation ", e);
                throw new Exception("Invalid Json in Validation: ", e);
            }
        }

    }
    
    /**
     * Returns null when the XML agrees with the bundle and its adapter, or a text starting with
     * "ERROR-" describing the first mismatch.
     */
    private String validateXmlAndBundleMapping(CloudConnectorFactory<?> adaptor, String xmlVendorVersion, String bundleVersion,
            String xmlType, String xmlCategory, Boolean isSingleton) {

        // A null adaptor means the OSGi lookup gave up after its retries.
        if (adaptor == null) {
            return "ERROR-Could not locate Bundle with service ref provided in XML";
        }

        // The versions are compared as exact strings, so "2.0" in the XML and "2.0.0" from the
        // bundle do not match.
        if (!xmlVendorVersion.equals(bundleVersion)) {
            return "ERROR-vendor version from XML and bundle are diffrent";
        }

        // Enum valueOf throws IllegalArgumentException for a name that is not a constant; that
        // exception reaches the catch in isValidServiceXml and makes the XML invalid.
        if (CloudConnectorFactory.ConnectorType.valueOf(xmlType) == null && !xmlType.equals("OSS")) {
            return "ERROR-INVALID value of type attribute in ID element";
        }

        // A CLOUD service must name a CloudAdapterCategory constant as its category.
        if (xmlType.equals(CloudConnectorFactory.ConnectorType.CLOUD.name())) {
            // add validation for valid category in case of cloud type.
            if (ConnectorConfigurationManager.CloudAdapterCategory.valueOf(xmlCategory) == null) {
                return "ERROR-INVALID Category for type" + xmlType;
            }
        } else if (!isSingleton) { // in case of oss singleton should be true.
            return "ERROR-INVALID isSingleton Value in XML,singleton should be set to true for service type" + xmlType;
        }

        return null;
    }

    /**
     * Looks up the adapter once and then retries up to TRY_COUNT times, 2 seconds apart, returning
     * null if it never appears.
     */
    private CloudConnectorFactory<?> getAdaptorForvalidation(String adaptorRef) {

        Object obj = getAdapterFromOsgiBundleContext(CloudConnectorFactory.class.getName(), adaptorRef);

        int i = 0;
        while ((i < TRY_COUNT) && obj == null) {
            try {
                logger.debug("waiting for service with reference  " + adaptorRef + " to be active in OSGI context");
                // An interrupt during the sleep is swallowed; Thread.sleep clears the interrupt
                // flag when it throws, so polling continues as if uninterrupted.
                Thread.sleep(POLL_AFTER_X_MILLIS);
            } catch (InterruptedException ie) {
                // just let it behave as normal ;
            }
            obj = getAdapterFromOsgiBundleContext(CloudConnectorFactory.class.getName(), adaptorRef);
            i++;
        }
        CloudConnectorFactory<?> adapter = (CloudConnectorFactory<?>) obj;
        return adapter;
    }

    /**
     * Same polling as getAdaptorForvalidation but with at most 10 retries, about 20 seconds, used
     * when loading stored instances.
     */
    private Object getAdaptorAndWaitForServiceIfNeeded(String className, String bundleReference) {
        Object obj = getAdapterFromOsgiBundleContext(className, bundleReference);

        int i = 0;
        while ((i < 10) && obj == null) {
            try {
                logger.debug("waiting for service with reference  " + bundleReference
                        + " to be active in OSGI context");
                Thread.sleep(POLL_AFTER_X_MILLIS);
            } catch (InterruptedException ie) {
                // just let it behave as normal ;
            }
            obj = getAdapterFromOsgiBundleContext(className, bundleReference);
            i++;
        }
        return obj;
    }

    /**
     * Returns the parsed bean when isValidServiceXml accepts it, otherwise null, with the reason
     * already written into the response.
     */
    private BootstrapServiceXmlBean getValidatedBootstrapServiceXmlBean(InputStream xmlInputStream,
            String bundleSymbolicName, String bundleVersion, ServiceResponse response)
            throws ConnectorManagementServiceException {

        BootstrapServiceXmlBean bootStrapServXmlBean = getBootstrapServiceXmlBeanObject(xmlInputStream);
        if (isValidServiceXml(bootStrapServXmlBean, bundleSymbolicName, bundleVersion, response)) {
            return bootStrapServXmlBean;
        } else {
            return null;
        }
    }

    /**
     * Validates the definition, refuses already-registered adapter references, builds and saves
     * the Service with all metadata, stores the editor configuration and roles, and marks the
     * response SUCCESS with the vendor version.
     */
    private void registerService(InputStream serviceDefinitionXmlInputStream, ServiceResponse registrationResponse,
            String bundleSymbolicName, String bundleVersion) throws Exception {

        registrationResponse.setStatus(Status.FAILURE);
        Service service = null;
        
        // Perform all mandatory xml validation checks.
        BootstrapServiceXmlBean bootstrapServiceXml = getValidatedBootstrapServiceXmlBean(
                serviceDefinitionXmlInputStream, bundleSymbolicName, bundleVersion, registrationResponse);

        // Validation failures have already set the response message, so only a generic exception
        // is raised here.
        if (bootstrapServiceXml == null) {
            throw new ConnectorManagementServiceException("Invalid service xml- Error parsing servicexml ", new Exception(
                    " Could not get BootstrapServiceXmlBean object." + bundleSymbolicName));
        }

        Bootstrap bootstrap = bootstrapServiceXml.getBootstrap();

        String adapterRef = bootstrap.getConnector().getRef();

        List<Service> serviceList = getServiceByAdapterReference(adapterRef);
        // As in validateServiceXml, existing instances are loaded into the connector maps before
        // registration is refused.
        if (serviceList.size() > 0) { // Service already registered, no need to parsing the definition xml.
            registrationResponse.setMessage("Service already registered");
            loadServiceInstanceObjects(serviceList.get(0).getUuid());

            throw new ConnectorManagementServiceException("Service already registered", new Exception(
                    "Service already registered"));
        }
        // Validation pass start parsing the xml.
        try {
            // The Service is built in memory first; nothing is stored until saveServiceType.
            service = populateServiceType(bootstrap);
            service.setCreatedAt(new Date());
            service.setUpdatedAt(new Date());

            // Fails when any typed property carries validation JSON that does not parse.
            Set<ServiceConfigurationMetadata> servConfMeta = populateServiceConfigurationMetaData(
                    bootstrap.getConfiguration(), service);
            // Resource metadata is optional; without it no resource types, units, usage types or
            // filters are built.
            if(bootstrapServiceXml.getResourceMetadata()!=null){
	            List<ServiceResourceType> servResourceMetaData = populateResourceTypes(
	                    bootstrapServiceXml.getResourceMetadata(), service);
	            
	            // Units are attached to the service before usage types are built, because
	            // populateUsageTypes looks each unit up by name in
	            // service.getServiceUsageTypeUoms().
	            List<ServiceUsageTypeUom> serviceUoms = populateUoms(bootstrapServiceXml.getResourceMetadata(), service);
	            service.setServiceUsageTypeUoms(serviceUoms);
	        
	            List<ServiceUsageType> servUsageMetaType = populateUsageTypes(bootstrapServiceXml.getResourceMetadata(), service);
	            
	            List<ServiceFilter> serviceFilters = populateFilters(bootstrapServiceXml.getResourceMetadata(), service);
	            
	            service.setServiceResourceTypes(servResourceMetaData);
	            service.setServiceUsageTypes(servUsageMetaType);
	            service.setServiceFilters(serviceFilters);
            }
            service.setServiceConfigurationMetadata(servConfMeta);
            // Must follow the resource and usage type assignments, because it links each generated
            // usage of a resource type to the usage type of the same name.
            populateAccountConfigurations(bootstrap, bootstrapServiceXml, service);
            String responseDB = saveServiceType(service);

            logger.debug("Registered service " + service + " response=" + responseDB);
            
            // Runs after the save because it reloads the service by its database id.
            postProcessServiceDefinition(bootstrap, bootstrapServiceXml, service);
           
            BootstrapServiceXmlBean.Roles cloudServiceRoles = bootstrapServiceXml.getRoles();
            // in case of cloud service type save the roles;
            if (cloudServiceRoles != null) {
                persistCloudServiceRoles(cloudServiceRoles, service);
            }

            registrationResponse.setStatus(Status.SUCCESS);
            registrationResponse.setVersion(service.getVendorVersion());
            
            
           
        } catch (Exception e) {
            logger.error("Exception..", e);
            registrationResponse.setMessage(e.getMessage() != null ? e.getMessage()
                    : "Invalid service Error Saving  service");
            throw new ConnectorManagementServiceException("Invalid service Error Saving  service", e);
        }
    }

    /**
     * This method would return list of service instances created for particular service
     * 
     * @param serviceUUID
     *            uuid of the service for which all available instances are needed
     * @return list of service objects created for particular service, empty list if no instances found.
     */
    @Override
    public List<BaseConnector> getAllServiceInstances(String serviceUUID) {
        // Each instance UUID is resolved through the cache, falling back to the database; UUIDs
        // that cannot be resolved are skipped, so the list can be shorter than the UUID list.
        List<String> instanceUUID = connectorConfigurationManagerService.getServiceInstanceUUID(serviceUUID);
        List<BaseConnector> csInstanceList = new ArrayList<BaseConnector>(instanceUUID.size());
        BaseConnector csInst;
        for (String sinstanceUUID : instanceUUID) {
            csInst = getCloudServiceInstance(sinstanceUUID);
            if (csInst != null) {
                csInstanceList.add(csInst);
            }
        }

        return csInstanceList;
    }

    /**
     * This method would return list of service instances created for particular service
     * 
     * @param service
     *            Service object for which all available instances are needed
     * 
     * @return list of service objects created for particular service, empty list if no instances found.
     */
    @Override
    public List<BaseConnector> getAllServiceInstances(Service service) {
        return getAllServiceInstances(service.getUuid());
    }

    @Override
    public List<ServiceInstance> getAllServiceInstances(String category, String type) {
        // Reads instances straight from the database, without touching the connector maps.
        return serviceInstanceDAO.getAllServiceInstances(category, type);
    }

    /**
     * This method would return serviceInstance for given uuid of service instance.
     * 
     * @param serviceInstanceUUID 
     * @return Service object identified by given service instance uuid, it will return null if object can not be identified by given id.
     */
    @Override
    @Transactional
    public BaseConnector getServiceInstance(String serviceInstanceUUID) {
        // Cache first, then the database for CLOUD instances; null when neither yields a
        // connector.
        return getCloudServiceInstance(serviceInstanceUUID);
    }

    /**
     * This method would return OSS type service object for given category.
     * 
     * @param serviceCategory - connector type category. 
     * @return Service object/null. it should return null if no OSS instance is deployed for given category.  
     */
    @Override
    public BaseConnector getOssServiceInstancebycategory(ConnectorType serviceCategory) {
        // Null when no OSS connector can be found or loaded for the category.
        return getOSSServiceConnector(serviceCategory);
    }

    @Override
    public JAXBContext getJc() {
        return jc;
    }

    /**
     * This method is responsible to save the Service type
     * 
     * @param cpservice The Obejct for Service type
     * @return SUCCESS on success, an error message if the service is null
     */
    @Override
    public String saveServiceType(Service cpservice) {
        // A null service is not saved and the result is "Invalid Data-serviceType=null" instead of
        // "SUCCESS".
        if (cpservice != null) {
            serviceDAO.save(cpservice);
            return "SUCCESS";
        }
        return ERROR_INVALID_DATA_TO_DAO + "serviceType=" + cpservice;
    }

    /**
     * Copies identity, vendor, adapter reference, images, version, singleton flag and locales from
     * the XML into a new, unsaved Service.
     */
    private Service populateServiceType(Bootstrap bootstrap) {
        Id xmlIdElement = bootstrap.getId();

        final Service service = new Service();
        service.setType(xmlIdElement.getType());
        service.setCategory(xmlIdElement.getCategory());
        service.setServiceName(xmlIdElement.getValue());
        service.setVendor(bootstrap.getVendor().getValue());
        // Service reference
        service.setAdapterRef(bootstrap.getConnector().getRef());
        // Reading image elements
        List<Image> images = bootstrap.getImage();
        // A LinkedHashSet keeps the images in XML order.
        Set<ServiceImage> _images = new LinkedHashSet<ServiceImage>();
        for (Image image : images) {
            ServiceImage _image = new ServiceImage();
            _image.setImagepath(image.getValue());
            _image.setImagetype(image.getType());
            _image.setService(service);
            _images.add(_image);
        }
        service.setImages(_images);
        service.setVendorVersion(bootstrap.getVendor().getVersion());
        // Boolean.valueOf(String) ignores case, so "TRUE" and "true" both make the service a
        // singleton.
        service.setSingleton(Boolean.valueOf(bootstrap.getId().getSingleton()));
        service.setLocales(bootstrap.getLocales());
        return service;
    }
    
    /**
     * Builds one usage type per XML usage type, linking it to the unit whose name equals its uom
     * string and turning each content string into a discriminator targeting this service.
     */
    private List<ServiceUsageType> populateUsageTypes(ResourceMetadata resourceMetadata, Service service) {
    	List<ServiceUsageType> serviceUsageTypes = new ArrayList<ServiceUsageType>();
    	for (ResourceMetadata.UsageType usageType : resourceMetadata.getUsageType()){
    		ServiceUsageType serviceUsageType = new ServiceUsageType();
    		serviceUsageType.setService(service);
    		serviceUsageType.setUsageTypeName(usageType.getName());
    		if(usageType.getClone() !=null){
    			serviceUsageType.setCloneResource(usageType.getClone());
    		}
    		ServiceUsageTypeUom serviceUsageTypeUomToBeSet = null;
    		// The first unit with a matching name is used; when none matches the usage type keeps
    		// a null unit.
    		for(ServiceUsageTypeUom currentServiceUsageTypeUom : service.getServiceUsageTypeUoms()){
    			if(currentServiceUsageTypeUom.getName().equals(usageType.getUom())){
    				serviceUsageTypeUomToBeSet = currentServiceUsageTypeUom;
    				break;
    			}
    		}
    		serviceUsageType.setServiceUsageTypeUom(serviceUsageTypeUomToBeSet);
    		List<ServiceUsageTypeDiscriminator> serviceUsageTypeDiscriminators = new ArrayList<ServiceUsageTypeDiscriminator>();
    		for (String discriminator :usageType.getContent()){
    			ServiceUsageTypeDiscriminator serviceUsageTypeDiscriminator = new ServiceUsageTypeDiscriminator();
    			serviceUsageTypeDiscriminator.setServiceUsageType(serviceUsageType);
    			serviceUsageTypeDiscriminator.setDiscriminatorName(discriminator);
    			serviceUsageTypeDiscriminator.setTargetServiceId(service);
    			serviceUsageTypeDiscriminators.add(serviceUsageTypeDiscriminator);
    		}
    		serviceUsageType.setServiceUsageTypeDiscriminators(serviceUsageTypeDiscriminators);
    		serviceUsageTypes.add(serviceUsageType);
        }
    	return serviceUsageTypes;
    }
    
    /**
     * Uses the explicit unit definitions when present, otherwise derives one non-monthly unit per
     * usage type from its uom value.
     */
    private List<ServiceUsageTypeUom> populateUoms(ResourceMetadata resourceMetadata, Service service) {
        List<ServiceUsageTypeUom> serviceUoms = new ArrayList<ServiceUsageTypeUom>();
        //Check if uoms definitions are present in resource metadata, if not try to extract Uoms from Usage types, this way UOM extraction would be backward compatible
        if(resourceMetadata.getUom()!=null && !resourceMetadata.getUom().isEmpty()) {
            for (ResourceMetadata.Uom uom : resourceMetadata.getUom()) {
                // A missing monthly attribute counts as false, as do the default and monthly flags
                // of each scale.
                boolean isUomMonthly = (uom.isMonthly() != null && uom.isMonthly()) ? true : false;
                ServiceUsageTypeUom currentUom = new ServiceUsageTypeUom(uom.getRaw(), service, isUomMonthly);
                // Scales go into a HashSet, so their XML order is not kept.
                Set<ServiceUsageTypeUomScale> currentUomScales = new HashSet<ServiceUsageTypeUomScale>();
                if(uom.getScale()!=null) {
                    for(Uom.Scale scale : uom.getScale()) {
                        boolean isDefault = (scale.isDefault() != null && scale.isDefault()) ? true : false;
                        boolean isMonthly = (scale.isMonthly() != null && scale.isMonthly()) ? true : false;
                        ServiceUsageTypeUomScale currentScale = new ServiceUsageTypeUomScale(scale.getName(), new BigDecimal(scale.getConversionFactor()), isDefault, isMonthly, currentUom);
                        currentUomScales.add(currentScale);
                    }
                }
                currentUom.setServiceUsageTypeUomScale(currentUomScales);
                serviceUoms.add(currentUom);
            }
        } else {
            //UOM extraction
            for (ResourceMetadata.UsageType usageType : resourceMetadata.getUsageType()){
                ServiceUsageTypeUom currentUom = new ServiceUsageTypeUom(usageType.getUom(), service, false);
                serviceUoms.add(currentUom);
            }
        }
        return serviceUoms;
    }
    
    /**
     * One filter per XML filter element, each naming a discriminator and pointing at this service
     * both as owner and as target.
     */
    private List<ServiceFilter> populateFilters(ResourceMetadata resourceMetadata, Service service) {
		List<ServiceFilter> serviceFilters = new ArrayList<ServiceFilter>();
		for (ResourceMetadata.Filter filter : resourceMetadata.getFilter()) {
			ServiceFilter serviceFilter = new ServiceFilter();
			serviceFilter.setService(service);
			serviceFilter.setTargetServiceId(service);
			serviceFilter.setDiscriminatorName(filter.getName());
			serviceFilters.add(serviceFilter);
		}
		return serviceFilters;
	}
    
    /**
     * Converts each resource type with its properties, component groups, optional dependency and
     * generated usages into entities owned by the service.
     */
    private List<ServiceResourceType> populateResourceTypes(
			ResourceMetadata resourceMetadata, Service service) {
		List<ServiceResourceType> serviceResourceTypes = new ArrayList<ServiceResourceType>();
		List<ResourceType> resourceTypes = resourceMetadata.getResourceType();
		if(resourceTypes!= null && !resourceTypes.isEmpty()){
			for (ResourceType resourceType : resourceTypes) {
				ServiceResourceType serviceResourceType = new ServiceResourceType();
				serviceResourceType.setService(service);
				serviceResourceType.setResourceTypeName(resourceType.getName());
				serviceResourceType.setComponentSelector(resourceType.getComponentSelector());			
				if (resourceType.getConstraint() != null) {
					// ResourceConstraint.valueOf throws for a name that is not a constant, which
					// fails the whole registration.
					serviceResourceType.setConstraint(ResourceConstraint.valueOf(resourceType.getConstraint()));
				}
				if(resourceType.getProperties() != null && resourceType.getProperties().getEditor() != null){
					serviceResourceType.setEditor(resourceType.getProperties().getEditor());
				}
				List<ServiceResourceTypeProperty> serviceResourceTypeProperties = new ArrayList<ServiceResourceTypeProperty>();
				if (resourceType.getProperties() != null) {
					// Each property keeps its id as name, its type, and its validation text only
					// when one is given.
					for (Properties.Property property : resourceType.getProperties().getProperty()) {
						ServiceResourceTypeProperty serviceResourceTypeProperty = new ServiceResourceTypeProperty();
						serviceResourceTypeProperty.setServiceResourceType(serviceResourceType);
						serviceResourceTypeProperty.setName(property.getId());
						serviceResourceTypeProperty.setType(property.getType());
						if (property.getValidation() != null) {
							serviceResourceTypeProperty.setValidation(property.getValidation());
						}
						serviceResourceTypeProperties.add(serviceResourceTypeProperty);
					}
				}
				List<ServiceResourceTypeGroup> serviceResourceGroups = new ArrayList<ServiceResourceTypeGroup>();
				if (resourceType.getGroup() != null) {
					for (Group group : resourceType.getGroup()) {
						ArrayList<ServiceResourceTypeGroupComponent> serviceResourceGroupComponents = new ArrayList<ServiceResourceTypeGroupComponent>();
						ServiceResourceTypeGroup serviceResourceGroup = new ServiceResourceTypeGroup();
						if(group.getName() != null ){
							serviceResourceGroup.setGroupName(group.getName());
						}
						serviceResourceGroup.setServiceResourceType(serviceResourceType);
						// Every component gets its own discriminator entity that targets this
						// service.
						for (Group.Component component : group.getComponent()) {
							ServiceResourceTypeGroupComponent serviceResourceGroupComponent = new ServiceResourceTypeGroupComponent();														
							serviceResourceGroupComponent.setResourceComponentName(component.getName());
							if (component.getReconfigurable() != null){
								// The reconfigurable flag is set only when the attribute is
								// present, otherwise the entity keeps its default.
								serviceResourceGroupComponent.setReconfigurable(Boolean.valueOf(component.getReconfigurable()));
							}
							serviceResourceGroupComponent.setServiceResourceGroup(serviceResourceGroup);
							ServiceComponentDiscriminator serviceComponentDiscriminator = new ServiceComponentDiscriminator();
							serviceComponentDiscriminator.setServiceResourceTypeGroupComponent(serviceResourceGroupComponent);
							serviceComponentDiscriminator.setDiscriminatorName(component.getDiscriminator());
							serviceComponentDiscriminator.setTargetServiceId(service);
							serviceResourceGroupComponent.setServiceComponentDiscriminator(serviceComponentDiscriminator);
							serviceResourceGroupComponents.add(serviceResourceGroupComponent);
						}
						serviceResourceGroup.setServiceResourceGroupComponents(serviceResourceGroupComponents);
						serviceResourceGroups.add(serviceResourceGroup);
	 				}
				}
				List<ServiceResourceTypeDependency> serviceResourceTypeDependencies = new ArrayList<ServiceResourceTypeDependency>();
				// A resource type holds at most one dependency, whose type must name a
				// DependencyType constant.
				if (resourceType.getDepends() != null) {
					ServiceResourceTypeDependency serviceResourceTypeDependency = new ServiceResourceTypeDependency();
					serviceResourceTypeDependency.setServiceResourceType(serviceResourceType);
					serviceResourceTypeDependency.setDependencyType(DependencyType.valueOf(resourceType.getDepends().getType()));
					serviceResourceTypeDependency.setTargetServiceResourceName(resourceType.getDepends().getValue());
					serviceResourceTypeDependencies.add(serviceResourceTypeDependency);
				}
				List<ServiceResourceTypeGeneratedUsage> serviceResourceGenerates = new ArrayList<ServiceResourceTypeGeneratedUsage>();
				if (resourceType.getGenerates() != null) {
					// Generated usages are stored by usage type name here and linked to usage
					// types in populateAccountConfigurations.
					for (String usage : resourceType.getGenerates().getUsage()) {
						ServiceResourceTypeGeneratedUsage serviceResourceGenerate = new ServiceResourceTypeGeneratedUsage();
						serviceResourceGenerate.setServiceResourceType(serviceResourceType);
						serviceResourceGenerate.setUsageTypeName(usage);
						serviceResourceGenerates.add(serviceResourceGenerate);
					}
				}
				serviceResourceType.setServiceResourceTypeDependencies(serviceResourceTypeDependencies);
				serviceResourceType.setServiceResourceGenerate(serviceResourceGenerates);
				serviceResourceType.setServiceResourceTypeProperty(serviceResourceTypeProperties);
				serviceResourceType.setServiceResourceGroups(serviceResourceGroups);
				serviceResourceTypes.add(serviceResourceType);
			}
		}
		return serviceResourceTypes;
	}

    /**
     * Turns each configuration property into metadata, normalizing its validation JSON and
     * numbering properties in XML order.
     */
    private Set<ServiceConfigurationMetadata> populateServiceConfigurationMetaData(final Bootstrap.Configuration xmlConfig,Service service)
            throws Exception {
    	int propertyOrder=0;
        final List<Bootstrap.Configuration.Property> properties = xmlConfig.getProperty();
        final Set<ServiceConfigurationMetadata> metadataList = new HashSet<ServiceConfigurationMetadata>(
                properties.size());

        for (Bootstrap.Configuration.Property property : properties) {
            final ServiceConfigurationMetadata metadata = new ServiceConfigurationMetadata();
            metadata.setName(property.getId());
            metadata.setService(service);
            metadata.setType(property.getType());
            metadata.setValidation(validationJsonPreprocessor(property.getType(), property.getValidation()));
            metadata.setIsEncrypted(Boolean.valueOf(property.getEncrypted()));
            // Order starts at 0 and follows the XML, so the order survives the unordered HashSet;
            // three properties get orders 0, 1 and 2.
            metadata.setPropertyOrder(propertyOrder++);
            // Boolean.valueOf never returns null, so this keeps default values only for properties
            // not marked encrypted; an encrypted property never stores a default.
            if (metadata.getIsEncrypted() != null && metadata.getIsEncrypted() == false) {
                metadata.setDefaultVal(property.getDefaultVal());                
            } 
            // The unique flag drives the cross-instance duplicate check in
            // validateUniquePropValue.
            metadata.setUnique(Boolean.valueOf(property.getUnique()));
            metadataList.add(metadata);
        }
   
        return metadataList;
    }

    /**
     * Returns the validation JSON unchanged when the type is empty; otherwise parses it, adds the
     * flag for the type, fills a missing maxlen with "512" and returns the re-serialized JSON.
     */
    private String validationJsonPreprocessor(String type, String validationJson) throws Exception {
        String finalJson = "";
        if (StringUtils.isEmpty(type)) {
            return validationJson;
        }
        JsonBean jsonObject = null;
        try {
            // Mapping, parse and IO errors all become the same generic exception after logging.
            jsonObject = (JsonBean) JSONUtils.fromJSONString(validationJson, JsonBean.class);
        } catch (JsonMappingException jme) {
            logger.error("Invalid Json in Validation ", jme);
            throw new Exception("Invalid Json in Validation ");
        } catch (JsonParseException jpe) {
            logger.error("Invalid Json in Validation ", jpe);
            throw new Exception("Invalid Json in Validation ");
        } catch (IOException io) {
            logger.error("Invalid Json in Validation ", io);
            throw new Exception("Invalid Json in Validation ");
        }
        if (type.equals(JsonBean.Types.NUMBER.getType())) {
            jsonObject.setNumber(true);
        } else if (type.equals(JsonBean.Types.PASSWORD.getType())) {
            // PASSWORD properties are also forced to be required.
            jsonObject.setPassword(true);
            jsonObject.setRequired(true);
        } else if (type.equals(JsonBean.Types.INTEGER.getType())) {
            jsonObject.setDigit(true);
        } else if (type.equals(JsonBean.Types.URL.getType())) {
            jsonObject.setUrl(true);
        } else if (type.equals(JsonBean.Types.DATE.getType())) {
            jsonObject.setDate(true);
        }
        if (jsonObject.getMaxlen() == null) {
            jsonObject.setMaxlen("512");
        }
        finalJson = JSONUtils.toJSONString(jsonObject);
        logger.trace("Returning finalJson String :" + finalJson);
        return finalJson;
    }

    private List<Service> getServiceByAdapterReference(String serviceReference) {
        return serviceDAO.getServiceByAdapterReference(serviceReference);
    }

    /**
     * This method would take the Roles from service definition xml and register to the system
     */
    private void persistCloudServiceRoles(BootstrapServiceXmlBean.Roles cloudServiceRoles,
            Service service) {

        // The profile updates below run under the portal system user's authentication.
        setPortalAsCurrentUser();

        // Both profile lists are fetched once and reused for every role.
        Collection<Profile> opsAdminProfile = profileService.listAllProfiles(SecurityContextScope.Scope.GLOBAL_ADMIN);
        Collection<Profile> nonOpsAdminProfile = profileService
                .listAllProfiles(SecurityContextScope.Scope.TENANT_ADMIN);

        for (Role cloudServiceRole : cloudServiceRoles.getRole()) {
            String authorityName = cloudServiceRole.getName();
            Authority authority = new Authority();

            authority.setAuthority(authorityName);
            
			// The role's scope name becomes a Scope, which is stored on the authority and decides
			// which profiles receive it.
			SecurityContextScope.Scope scope = SecurityContextScope.getScopeFromScopeName(cloudServiceRole.getScope());
			authority.setScope(scope);
			authority.setCpbmService(service);
			authorityDAO.save(authority);
			// add the authority to the profiles of the matching scope
			if (SecurityContextScope.isInScope(scope, SecurityContextScope.Scope.GLOBAL_ADMIN)) {
				for (Profile profile : opsAdminProfile) {
					profileService.update(profile, new String[] { authorityName });
				}
			} else if (SecurityContextScope.isInScope(scope, SecurityContextScope.Scope.TENANT_ADMIN)) {
				for (Profile profile : nonOpsAdminProfile) {
					profileService.update(profile, new String[] { authorityName });
				}
			}
        }
        // Clears the authentication set at the start of this method.
        unsetPortalAsCurrentUser();
    }

    /**
     * Get JAXB content for XML
     */
    @PostConstruct
    public void postInitialize() throws JAXBException {
        // Builds the JAXB context once after dependency injection, so every later unmarshal reuses
        // it.
        jc = JAXBContext.newInstance(BootstrapServiceXmlBean.class);
    }
    
    /**
     * Initializes and caches connectors for every stored instance of a service; all errors are
     * only logged, and an exception stops processing of the remaining instances.
     */
    private void loadServiceInstanceObjects(String serviceUuid) {
        try {
            List<ServiceInstance> serviceInstances = null;
            serviceInstances = connectorConfigurationManagerService.getServiceInstances(serviceUuid);
            logger.debug("loading instance... for service..." + serviceUuid);
            if (serviceInstances != null && serviceInstances.size() > 0) {
                for (ServiceInstance serviceinstance : serviceInstances) {                    
                    Service service = serviceinstance.getService();
                    logger.debug(service.getServiceName() + "loading instance... for service..."
                            + serviceinstance.getName());
                    // don't add instance if corresponding OSS service is disabled
	                  if (service.getType().equals("OSS")
	                          && !service.getEnabled()) {
	                      continue;
	                  }
                    String reference = service.getAdapterRef();
                    Set<ServiceInstanceConfig> instanceConfig = serviceinstance.getServiceInstanceConfig();
                   
                    // Waits up to about 20 seconds for the adapter bundle before giving up on this
                    // instance.
                    CloudConnectorFactory<?> connectorFactory = (CloudConnectorFactory<?>) getAdaptorAndWaitForServiceIfNeeded(
                            CloudConnectorFactory.class.getName(), reference);
                    if (connectorFactory != null) {
                    	// The map is chosen by the factory's connector type, not by the type
                    	// string stored on the service.
                    	if(connectorFactory.getConnectorType().equals(ConnectorType.CLOUD)){
	                    	if (cloudTypeServiceInstanceMap.get(serviceinstance.getUuid()) != null) {
	                            logger.debug(".. Cloud Type loadServiceInstanceObjects..."+serviceinstance.getUuid()+"...Exists");
	                    	    // An instance already cached is not initialized again, so repeated
	                    	    // loads are harmless.
	                    	    continue; //instance already loaded into memory
	                    	}
                    	}else{
                    		//// oss type can have only one instance so load only when its instance is not yet loaded into memory.
                    		if (ossTypeServiceInstanceMap.get(service.getCategory()) != null) {
                                logger.debug(".. OSS Type loadServiceInstanceObjects..."+serviceinstance.getUuid()+"...Exists");
	                    		continue; //instance already loaded into memory
	                    	}
                    	}
                    	ServiceInstanceConfiguration sic = wrapServiceInstanceConfig(instanceConfig,
                              service, serviceinstance.getUuid(), serviceinstance.getId());
                    	// A factory failure here throws into the outer catch, which ends the loop.
                    	Connector connector = (Connector)connectorFactory.initialize(sic);
                        if (connector != null) {
                        	String response = null;
                        	if (connectorFactory.getConnectorType().equals(ConnectorType.CLOUD)) {
                        		response = addUpdateCloudTypeServiceInstance(serviceinstance.getUuid(), connector, true);
                        	} else {
                        		// enableOssConnector refuses to replace a connector already cached
                        		// for the category.
                        		response = enableOssConnector(service.getCategory(), connector);
	                        }
                            if(response != null && response.equals("SUCCESS")){
	                            logger.debug("Successfull added instance of service="+ service.getServiceName() + " version=" + service.getVendorVersion());
                            }
                    	}else{
	                        logger.debug(" Instance Could not be added, service=" + service.getServiceName()
	                                + " version=" + service.getVendorVersion()
	                                + "  ADAPTOR  returned  null on initialize");
                        }
                    }else{
                        logger.debug(" Instance Could not be added, service=" + service.getServiceName()
                                + " version=" + service.getVendorVersion()
                                + "  ADAPTOR  is null");
                    }
                    
                }

            }

        } catch (Exception e) {
            logger.error(e);
        }

    }

    /**
     * Finds a service registered under the given interface name whose Spring OSGi bean name equals
     * the reference; for reference "x" the filter is "(org.springframework.osgi.bean.name=x)".
     * Returns null when none is registered.
     */
    private Object getAdapterFromOsgiBundleContext(String className, String bundleReference) {
        ServiceReference<?> servRef = (ServiceReference<?>) BootstrapActivator.findAdapterBundleForService(className,
                "(org.springframework.osgi.bean.name=" + bundleReference + ")");
        if (servRef != null) {
            return (Object) (BootstrapActivator.getServiceObject(servRef));

        }
        return null;
    }

    /**
     * Packs the instance ids and each stored configuration value, with its metadata's type,
     * validation and encryption flag, into the structure passed to a factory's initialize.
     */
    private ServiceInstanceConfiguration wrapServiceInstanceConfig(Set<ServiceInstanceConfig> instanceConfig,
            Service service, String instanceUUID, Long instanceID) {
        ServiceInstanceConfiguration config = new ServiceInstanceConfiguration();
        config.setServiceUUID(service.getUuid());
        config.setInstanceID(instanceID);
        config.setInstanceUUID(instanceUUID);

        Map<String, ServiceInstanceProperty> instanceProperty = new HashMap<String, ServiceInstanceProperty>(
                instanceConfig.size());
        Iterator<ServiceInstanceConfig> iterator = instanceConfig.iterator();
        while (iterator.hasNext()) {
            ServiceInstanceConfig tempConfig = iterator.next();
            BaseServiceConfigurationMetadata serviceConfigMetadata = tempConfig.getServiceConfigMetadata();
            ServiceInstanceProperty propWrapp = new ServiceInstanceProperty();
            propWrapp.setIsEncrypted(serviceConfigMetadata.getIsEncrypted());
            propWrapp.setType(serviceConfigMetadata.getType());
            propWrapp.setValidation(serviceConfigMetadata.getValidation());
            propWrapp.setValue(tempConfig.getValue());
            // Entries are keyed by configuration name, so two configs with the same name leave
            // only one, depending on set iteration order.
            instanceProperty.put(tempConfig.getName(), propWrapp);
        }

        config.setInstanceProperties(instanceProperty);
        return config;

    }

    /**
     * Synchronized so the check and put happen together; an add fails if the UUID is already
     * cached, an update fails if it is not, and null arguments return null.
     */
    private synchronized String addUpdateCloudTypeServiceInstance(String serviceInstanceUUID, BaseConnector service, boolean add) {
        if (serviceInstanceUUID != null && service != null) {
            if (add) {
                if (cloudTypeServiceInstanceMap.get(serviceInstanceUUID) != null) {
                    return "FAILURE";
                } else {
                    cloudTypeServiceInstanceMap.put(serviceInstanceUUID, service);
                }
            } else {
                if (cloudTypeServiceInstanceMap.get(serviceInstanceUUID) == null) {
                    return "FAILURE";
                } else {
                    cloudTypeServiceInstanceMap.put(serviceInstanceUUID, service);
                }
            }
            return "SUCCESS";
        } else {
            return null;
        }

    }
    
    /**
     * The first connector cached for a category stays; later calls return "FAILURE", and null
     * arguments return null without caching.
     */
    private synchronized String enableOssConnector(String ossServiceCategory, BaseConnector baseConnector) {
        if (ossServiceCategory != null && baseConnector != null) {
            if (ossTypeServiceInstanceMap.get(ossServiceCategory) == null) {
                // check if no connector is already loaded for this category 
                logger.debug("INFO: Enabling the service: " + ossServiceCategory);
                ossTypeServiceInstanceMap.put(ossServiceCategory, baseConnector);
                return "SUCCESS";
            } else {
                return "FAILURE";
            }
        } else {
            return null;
        }
    }
    
    /**
     * Removes the category's connector, returning "FAILURE" when none was cached and null for a
     * null category.
     */
    private synchronized String disableOssConnector(String ossServiceCategory) {
        String status = "FAILURE";
        if (ossServiceCategory == null) {
            return null;
        }
        if (ossTypeServiceInstanceMap.get(ossServiceCategory) != null) {
            logger.debug("INFO: Disabling the service: " + ossServiceCategory);
            ossTypeServiceInstanceMap.remove(ossServiceCategory);
            status = "SUCCESS";
        }else{
            status = "FAILURE";
        }
        return status;
    }

    /**
     * Serves cached cloud connectors and, on a miss, initializes one from the stored instance and
     * caches it; empty UUIDs, unknown instances, non-CLOUD services and failed initialization all
     * give null.
     */
    private BaseConnector getCloudServiceInstance(String instanceUUID) {
        if (!StringUtils.isEmpty(instanceUUID)) {
            BaseConnector service = cloudTypeServiceInstanceMap.get(instanceUUID);
            if (service != null) {
                return service;
            } else {
                // try to get the instance from database and parsing.
                logger.debug("Not able to locate service instance in map fetching from db instanceUUID=" + instanceUUID);
                ServiceInstance serviceInstance = serviceInstanceDAO.getServiceInstance(instanceUUID);
                // Only CLOUD instances are loaded into this map; OSS instances are reached through
                // their category instead.
                if (serviceInstance != null && serviceInstance.getService().getType().equals("CLOUD")) {
                    // parse the instance and get the cloud service implmentation object.
                    logger.debug("Got instance  from db instanceUUID=" + instanceUUID + "   Getting adaptor implementation");
                    BaseConnector cService = null;
                    try {
                        // Initialization errors are swallowed here and simply leave the result
                        // null.
                        cService = getConnectorImplementation(serviceInstance);
                    } catch (Exception e) {
                    }
                    logger.debug("Got instance  from db instanceUUID=" + instanceUUID + "   Got BaseCloudService implementation " + cService);
                    if (cService != null) {
                        String resp = addUpdateCloudTypeServiceInstance(instanceUUID, cService, true);
                        if (resp != null && resp.equals("SUCCESS")) {
                            logger.debug(" BaseCloudService implementation " + cService + "  to map for instance id=" + instanceUUID);
                            return cloudTypeServiceInstanceMap.get(instanceUUID);
                        }

                    }

                }

            }
        }
        return null;
    }

    private BaseConnector getOSSServiceConnector(ConnectorType category) {
        // The database fallback is reached only when at least one OSS connector is already cached;
        // with an empty map the result is null.
        if (ossTypeServiceInstanceMap != null && ossTypeServiceInstanceMap.size() != 0) {
            if (category == null) {
                return null;
            }
            if (!StringUtils.isEmpty(category.toString())) {
                BaseConnector serviceInstance = ossTypeServiceInstanceMap.get(category.toString());
                if (serviceInstance == null) {
                    // On a miss the connector is loaded from the database and the map is read
                    // again.
                    enableOssBasedOnDB(category.toString());
                }
                return ossTypeServiceInstanceMap.get(category.toString());
            }
        }
        return null;
    }

    /**
     * Uses the first stored instance of the category, and loads it only when its service is
     * enabled.
     */
    private void enableOssBasedOnDB(String category) {
        List<ServiceInstance> si = serviceInstanceDAO.getAllServiceInstances(category, null);
        if (!CollectionUtils.isEmpty(si)) {
            ServiceInstance serviceInstance = si.get(0);
            if (serviceInstance.getService().getEnabled()) {
            	BaseConnector ossConnector = null;
                try {
                    // Initialization errors leave the connector null, and enableOssConnector then
                    // caches nothing.
                    ossConnector = getConnectorImplementation(si.get(0));
                } catch (Exception e) {
                }
                enableOssConnector(category, ossConnector);
            }
        }
    }

    /**
     * Only adjusts the cache: an enabled service is removed when actionEnable is false, a disabled
     * one is initialized and cached when it is true; the other two cases do nothing.
     */
    @Override
    public void enableDisableOSS(String category, boolean actionEnable) {
        // The service of the first instance in the category decides the current enabled state.
        List<ServiceInstance> si = serviceInstanceDAO.getAllServiceInstances(category, null);
        if (!CollectionUtils.isEmpty(si)) {
            ServiceInstance serviceInstance = si.get(0);
            if (serviceInstance.getService().getEnabled()) {
            	// only proceed if oss is already enabled and need to be disabled
                if (!actionEnable) {
                	disableOssConnector(category);
                }            	
            } else {
                // enable the oss connector if it needs to be enabled            	
	            if (actionEnable) {
	                BaseConnector ossConnector = null;
	                try {
	                    ossConnector = getConnectorImplementation(si.get(0));
	                } catch (Exception e) {
	                }
	                enableOssConnector(category, ossConnector);
	            }
            }
        }
    }

    /**
     * Replaces the connector cached for a category, returning "FAILURE" when none is cached and
     * null for null arguments.
     */
    private String reloadOSSMap(String ossServiceCategory, BaseConnector service) {
        if (ossServiceCategory != null && service != null) {
            if (ossTypeServiceInstanceMap.get(ossServiceCategory) != null) {
                ossTypeServiceInstanceMap.put(ossServiceCategory, service);
                return "SUCCESS";
            } else {
                return "FAILURE";
            }
        } else {
            return null;
        }

    }

    /**
     * Looks up the factory once without waiting and initializes a connector from the instance's
     * stored configuration; null for a null instance or a missing factory.
     */
    private BaseConnector getConnectorImplementation(ServiceInstance serviceInstance) {
        try {
            if (serviceInstance == null) {
                return null;
            }

            Service service = serviceInstance.getService();
            String reference = service.getAdapterRef();
            Set<ServiceInstanceConfig> instanceConfig = serviceInstance.getServiceInstanceConfig();
            Object obj = getAdapterFromOsgiBundleContext(CloudConnectorFactory.class.getName(), reference);
            CloudConnectorFactory<?> adapter = (CloudConnectorFactory<?>) obj;
            if (adapter == null) {
                return null;
            }

            // processing the serviceinstance config. making it serviceinstance configuration object.
            ServiceInstanceConfiguration sic = wrapServiceInstanceConfig(instanceConfig, service,
                    serviceInstance.getUuid(), serviceInstance.getId());
            BaseConnector csservice = adapter.initialize(sic);
            return csservice;
        } catch (CloudServiceException cse) {
            logger.error("Exception in fetching the service Ref..", cse);
            throw cse;
        } catch (Exception e) {
            logger.error("Exception in fetching the service Ref..", e);
            return null;
        }

    }

    @Override
    public List<ServiceInstance> getCloudTypeServiceInstances() {
        // Database query of all instances whose service type is "CLOUD".
        return serviceInstanceDAO.getServiceInstanceByType("CLOUD");
    }

    @Override
    public List<ServiceInstance> getOSSTypeServiceInstances() {
        // Database query of all instances whose service type is "OSS".
        return serviceInstanceDAO.getServiceInstanceByType("OSS");
    }

    @Override
    public List<ServiceInstance> getServiceInstanceByCategory(String category) {
        return serviceInstanceDAO.getAllServiceInstances(category, null);
    }

    private void setPortalAsCurrentUser() {
        // Builds an authenticated token for the portal system user with that user's authorities
        // and no credentials.
        User portal = userService.getSystemUser(UserService.Handle.PORTAL);
        Authentication auth = new UsernamePasswordAuthenticationToken(portal, null, portal.getAuthorities());
        SecurityContextHolder.getContext().setAuthentication(auth);

    }

    private void unsetPortalAsCurrentUser() {
        // Removes the authentication from the current security context.
        SecurityContextHolder.getContext().setAuthentication(null);
    }

    /**
     * Adds account configuration and account control metadata when present, then links each
     * generated usage of every resource type to the usage types with the same name.
     */
    private void populateAccountConfigurations(final Bootstrap bootstrap, final BootstrapServiceXmlBean bootstrapServiceXml,Service service) throws Exception {
        final Bootstrap.AccountConfiguration accountConfiguration = bootstrap.getAccountConfiguration();
        if (accountConfiguration != null) {
            final Set<AccountConfigurationServiceConfigMetadata> accountConfigurationServiceConfigMetadata = populateAccountServiceConfigurationMetaData(
                    accountConfiguration, service);
            // A null set means the XML listed no properties, in which case the service's current
            // metadata is left as it is.
            if (accountConfigurationServiceConfigMetadata != null) {
                service.setAccountConfigServiceConfigMetadata(accountConfigurationServiceConfigMetadata);
            }
        }
        
        final BootstrapServiceXmlBean.AccountControls accountControls = bootstrapServiceXml.getAccountControls();
        if (accountControls != null) {
            final Set<AccountControlServiceConfigMetadata> accountConfigurationServiceConfigMetadata = populateAccountControlServiceConfigurationMetaData(
                    accountControls, service);
            if (accountConfigurationServiceConfigMetadata != null) {
                service.setAccountControlServiceConfigMetadata(accountConfigurationServiceConfigMetadata);
            }
        }
        
        //Resource and Meta Data changes: Setting ServiceResourceTypeGeneratedUsage to Usage Type
        for(ServiceResourceType serviceResourceType : service.getServiceResourceTypes()){
        	for (ServiceResourceTypeGeneratedUsage serviceResourceTypeGeneratedUsage : serviceResourceType.getServiceResourceGenerate()){
        		for (ServiceUsageType serviceUsageType : service.getServiceUsageTypes()){
        			// Every usage type whose name equals the generated usage name receives it, so
        			// a name matching two usage types links to both.
        			if(serviceUsageType.getUsageTypeName().equals(serviceResourceTypeGeneratedUsage.getUsageTypeName())){
        				serviceUsageType.addServiceResourceTypeGeneratedUsage(serviceResourceTypeGeneratedUsage);
        			}
        		}
        	}
        }
    }

    /**
     * Builds metadata for account configuration properties in XML order and appends an EDITOR
     * entry when an editor is given; returns null when there is no property list, and the editor
     * is then ignored.
     */
    private Set<AccountConfigurationServiceConfigMetadata> populateAccountServiceConfigurationMetaData(final Bootstrap.AccountConfiguration accountConfiguration,Service service)
            throws Exception {
        int propertyOrder = 0;
        final List<Bootstrap.AccountConfiguration.Property> properties = accountConfiguration.getProperty();
        Set<AccountConfigurationServiceConfigMetadata> metadataList = null;
        if (properties != null) {
            metadataList = new HashSet<AccountConfigurationServiceConfigMetadata>(
                    properties.size());
            for (Bootstrap.AccountConfiguration.Property property : properties) {
                final AccountConfigurationServiceConfigMetadata metadata = new AccountConfigurationServiceConfigMetadata();
                metadata.setName(property.getId());
                metadata.setService(service);
                metadata.setType(property.getType());
                metadata.setValidation(validationJsonPreprocessor(property.getType(), property.getValidation()));
                metadata.setIsEncrypted(Boolean.valueOf(property.getEncrypted()));
                metadata.setPropertyOrder(propertyOrder++);
                metadataList.add(metadata);
            }
            // The EDITOR entry has no validation, is never encrypted, and gets the next order
            // number after the last property.
            if (StringUtils.isNotBlank(accountConfiguration.getEditor())) {
                final AccountConfigurationServiceConfigMetadata metadata = new AccountConfigurationServiceConfigMetadata();
                metadata.setName("EDITOR");
                metadata.setService(service);
                metadata.setType("EDITOR");
                metadata.setValidation(null);
                metadata.setIsEncrypted(Boolean.FALSE);
                metadata.setPropertyOrder(propertyOrder++);
                metadataList.add(metadata);
            }
        }

        return metadataList;
    }
    
    /**
     * Builds metadata for account control properties in XML order; these are never encrypted but
     * may be unique, and a missing property list gives null.
     */
    private Set<AccountControlServiceConfigMetadata> populateAccountControlServiceConfigurationMetaData(
            final BootstrapServiceXmlBean.AccountControls accountControls, Service service) 
            throws Exception {
        int propertyOrder = 0;
        final List<BootstrapServiceXmlBean.AccountControls.Property> properties = accountControls.getProperty();
        Set<AccountControlServiceConfigMetadata> metadataList = null;
        if (properties != null) {
            metadataList = new HashSet<AccountControlServiceConfigMetadata>(
                    properties.size());
            for (BootstrapServiceXmlBean.AccountControls.Property property : properties) {
                final AccountControlServiceConfigMetadata metadata = new AccountControlServiceConfigMetadata();
                metadata.setName(property.getId());
                metadata.setService(service);
                metadata.setType(property.getType());
                metadata.setValidation(validationJsonPreprocessor(property.getType(), property.getValidation()));
                metadata.setPropertyOrder(propertyOrder++);
                metadata.setIsEncrypted(Boolean.FALSE);
                metadata.setUnique(Boolean.valueOf(property.getUnique()));
               
                metadataList.add(metadata);
            }
           
        }

        return metadataList;
    }

    /**
     * Stores the editor value as an EDITOR ServiceConfiguration bound to the EDITOR metadata of
     * the saved service.
     */
    private void postProcessServiceDefinition(final Bootstrap bootstrap, final BootstrapServiceXmlBean bootstrapServiceXml,
            Service service) {
       
        final Bootstrap.AccountConfiguration accountConfiguration = bootstrap.getAccountConfiguration();
        // An editor made only of spaces passes this check but created no EDITOR metadata, since
        // that uses isNotBlank, so the search below finds nothing and nothing is saved.
        if (accountConfiguration != null && StringUtils.isNotEmpty(accountConfiguration.getEditor())) {
            //getting the target service object
            Service targetService = serviceDAO.find(service.getId());
            AccountConfigurationServiceConfigMetadata targetAccountConfigurationServiceConfigMetadata = null;
            for (AccountConfigurationServiceConfigMetadata accountConfigurationServiceConfigMetadata : targetService
                    .getAccountConfigServiceConfigMetadata()) {
                if ("EDITOR".equals(accountConfigurationServiceConfigMetadata.getName())) {
                    targetAccountConfigurationServiceConfigMetadata = accountConfigurationServiceConfigMetadata;
                    break;
                }
            }
            if (targetAccountConfigurationServiceConfigMetadata != null) {
                final ServiceConfiguration serviceConfiguration = new ServiceConfiguration();
                serviceConfiguration.setUpdatedAt(new Date());
                serviceConfiguration.setName("EDITOR");
                serviceConfiguration.setValue(accountConfiguration.getEditor());
                serviceConfiguration.setService(targetService);
                serviceConfiguration.setServiceConfigMetadata(targetAccountConfigurationServiceConfigMetadata);
                serviceConfiguration.setServiceConfigurer(targetService);
                serviceConfigurationDAO.save(serviceConfiguration);
            }
        }      
    }
    
    @Override
    public void loadConnectorsToSystem() {
        // Loads cached connectors for every known service, typically at startup.
        List<Service> serviceList = connectorConfigurationManagerService.getAllServices();
        if(CollectionUtils.isNotEmpty(serviceList)){
            for(Service service : serviceList) {
                logger.debug("..loadConnectorsToSystem.."+service.getServiceName());
                loadServiceInstanceObjects(service.getUuid());
            }
        }
    }
    
    @Override
    @Transactional(rollbackFor = DuplicateValueForUniqueServiceConfigException.class)
    public boolean addUpdateAccountControlsForInstance(AccountType accountType, ServiceInstance serviceInstance,boolean add,Map<String,String> selectedGroups)
            throws DuplicateValueForUniqueServiceConfigException {
        // Using the account type as configurer limits the duplicate check to values configured for
        // that account type; a duplicate throws and rolls back before the update.
        validateUniquePropValue(serviceInstance, accountType);
        connectorConfigurationManagerService.updateServiceInstance(serviceInstance);
        return true;
    }
    
	/**
	 * Throws when a unique configuration value of this instance, owned by the given configurer,
	 * equals the value of the same-named configuration in another instance of the same service.
	 */
	private void validateUniquePropValue(ServiceInstance serviceInstance,
			ServiceInstanceConfigurer serviceInstanceConfigurer)
			throws NoSuchMessageException,
			DuplicateValueForUniqueServiceConfigException {

		Service service = serviceInstance.getService();
		List<ServiceInstance> instancesOfSameService = connectorConfigurationManagerService
				.getServiceInstances(service.getUuid());

		Set<ServiceInstanceConfig> serviceInstanceConfigs = serviceInstance
				.getServiceInstanceConfig();
		for (ServiceInstanceConfig instanceConfig : serviceInstanceConfigs) {
			// Only configs whose metadata is unique and whose configurer is the one given take
			// part.
			if (instanceConfig.getServiceConfigMetadata().getUnique()
					&& instanceConfig.getServiceInstanceConfigurer().equals(
							serviceInstanceConfigurer)) {
				for (ServiceInstance si : instancesOfSameService) {
					// The instance itself is skipped by UUID, so an update is not compared with
					// its own stored values.
					if (si.getUuid().equals(serviceInstance.getUuid())) {
						continue;
					} else {
						ServiceInstanceConfig sic = connectorConfigurationManagerService.getInstanceConfiguration(
								instanceConfig.getName(), si, serviceInstanceConfigurer);
						if (sic != null) {
							String propValueInOtherInstance = sic.getValue();
							// A null value in the other instance never counts as a duplicate.
							if (propValueInOtherInstance != null
									&& propValueInOtherInstance
											.equals(instanceConfig.getValue())) {
								// The message key for the property's display name is
								// "<serviceName>.<configName>.name"; for service "Compute" and
								// config "url" it is "Compute.url.name", and a missing key throws
								// NoSuchMessageException.
								String propMsgKey = service.getServiceName()
										+ "." + instanceConfig.getName()
										+ ".name";
								String[] args = { messagesource.getMessage(
										propMsgKey, null, null) };
								throw new DuplicateValueForUniqueServiceConfigException(
										messagesource
												.getMessage(
														"serviceInstance.unique.property.violation.Error",
														args, null),
										new Exception());
							}
						}
					}
				}

			}
		}
	}
}
