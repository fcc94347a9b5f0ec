/*
 * Loads an XML mapping of model classes to API properties with JAXB and indexes it by class name:
 * all properties go into the expanded map, properties marked minimal into the minimal map, and
 * each model's list and item names into their own maps. afterPropertiesSet also fills a table from
 * model class names to bean names. The maps start empty, so lookups return null until
 * afterPropertiesSet has run. getPropertyList accepts an object, a class or a class name, and each
 * form ends in the String overload, which picks one of the two maps. The remaining helpers let
 * subclasses walk objects: getNextStep decides whether a nested level expands, getFieldTypeName
 * classifies a type, and invokeGetterMethod reads a property.
 */
package com.galvedex.internal.service.impl;

import com.cyralio.api.model.Models;
import com.cyralio.api.model.Models.Model;
import com.cyralio.api.model.Models.Model.Property;
import com.galvedex.internal.service.APIResponseGeneratorService;
import com.galvedex.model.EntityBase;
import com.galvedex.service.ConfigurationService;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.Assert;
import org.springframework.util.ReflectionUtils;

public abstract class BaseAPIResponseGeneratorService implements APIResponseGeneratorService, ApplicationContextAware {

    @Autowired
    protected ConfigurationService configurationService;

    /**
     * Result of getNextStep: EXPAND for the top level or for a level that some access path starts
     * with, MINIMAL otherwise.
     */
    public static enum Steps {
        EXPAND, MINIMAL
    };

    /**
     * Maps a class name from the mapping to every property listed for that model; the stored value
     * is the model's own property list.
     */
    protected Map<String, List<Property>> expandedApiResponseMap = new HashMap<String, List<Property>>();

    /**
     * Maps a class name to only the properties whose mode holds the token minimal; the value is
     * null for a model where no property is marked minimal.
     */
    protected Map<String, List<Property>> minimalApiResponseMap = new HashMap<String, List<Property>>();

    /**
     * Maps a class name to the model's list name; itemNameMap below holds the model's item name in
     * the same way.
     */
    protected Map<String, String> listNameMap = new HashMap<String, String>();

    protected Map<String, String> itemNameMap = new HashMap<String, String>();

    protected ApplicationContext applicationContext;

    /**
     * Maps a model class name to a bean name and is filled by afterPropertiesSet; several classes
     * can share a bean name, as AccountType and AccountTypeCreditExposure do.
     */
    protected HashMap<String, String> modelDaoMap = new HashMap<String, String>();

    protected static final String[] CONFIGURATION_IN_JSON = { "configurationData" };
    protected static Logger logger = Logger.getLogger(JsonAPIResponseGeneratorServiceImpl.class);

    private static final String GETTER_PREFIX = "get";

    /**
     * getResourceAsStream on this.getClass() resolves the file name against the package of the
     * runtime subclass, so ApiModelMapping.xml must sit beside that class.
     */
    public void afterPropertiesSet() throws Exception {
        JAXBContext jaxbContext = JAXBContext.newInstance(Models.class);
        Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
        Models models = (Models) unmarshaller.unmarshal(this.getClass().getResourceAsStream("ApiModelMapping.xml"));
        createApiMap(models);
        // Keys are fully qualified class names, so a key put twice keeps only the last bean name.
        modelDaoMap.put("com.galvedex.model.AccountBalanceChange", "accountBalanceChangeDAO");
        modelDaoMap.put("com.galvedex.model.AccountType", "accountTypeDAO");
        modelDaoMap.put("com.galvedex.model.AccountTypeCreditExposure", "accountTypeDAO");
        modelDaoMap.put("com.galvedex.model.Address", "addressDAO");
        modelDaoMap.put("com.galvedex.model.AllowedConversion", "allowedConversionDAO");
        modelDaoMap.put("com.galvedex.model.AsyncPostProcessingJob", "asyncPostProcessingJobDAO");
        modelDaoMap.put("com.galvedex.model.AuditLog", "auditLogDAO");
        modelDaoMap.put("com.galvedex.model.CampaignPromotion", "campaignPromotionsDAO");
        modelDaoMap.put("com.galvedex.model.CampaignPromotionDiscountAmount", "campaignPromotionDiscountAmountDAO");
        modelDaoMap.put("com.galvedex.model.Catalog", "catalogDAO");
        modelDaoMap.put("com.galvedex.model.CatalogProductBundle", "catalogBundleMapDAO");
        modelDaoMap.put("com.galvedex.model.Channel", "ChannelDAO");
        modelDaoMap.put("com.galvedex.model.ChargeRecurrenceFrequency", "chargeRecurrenceFrequencyDAO");
        modelDaoMap.put("com.galvedex.model.Revision", "revisionDAO");
        modelDaoMap.put("com.galvedex.model.UserHandle", "userHandleDAO");
        modelDaoMap.put("com.galvedex.model.Configuration", "configurationDAO");
        modelDaoMap.put("com.galvedex.model.Country", "countryDAO");
        modelDaoMap.put("com.galvedex.model.CreditBalanceHistory", "creditBalanceHistoryDAO");
        modelDaoMap.put("com.galvedex.model.CurrencyValue", "currencyValueDAO");
        modelDaoMap.put("com.galvedex.model.CustomField", "customFieldDAO");
        modelDaoMap.put("com.galvedex.model.DepositRecord", "depositRecordDAO");
        modelDaoMap.put("com.galvedex.model.DeviceFraudDetectionAudit", "deviceFraudDetectionAuditDAO");
        modelDaoMap.put("com.galvedex.model.EmailTemplates", "EmailTemplates");
        modelDaoMap.put("com.galvedex.model.Entitlement", "EntitlementDAO");
        modelDaoMap.put("com.galvedex.model.Event", "eventDAO");
        modelDaoMap.put("com.galvedex.model.JobStatus", "jobStatusDAO");
        modelDaoMap.put("com.galvedex.model.MediationConfiguration", "mediationConfigurationDAO");
        modelDaoMap.put("com.galvedex.model.MediationRule", "mediationRuleDAO");
        modelDaoMap.put("com.galvedex.model.PendingChange", "pendingChangeDAO");
        modelDaoMap.put("com.galvedex.model.PhoneVerificationAudit", "phoneVerificationAuditDAO");
        modelDaoMap.put("com.galvedex.model.Product", "productDAO");
        modelDaoMap.put("com.galvedex.model.ProductBundle", "productBundleDAO");
        modelDaoMap.put("com.galvedex.model.Profile", "profileDAO");
        modelDaoMap.put("com.galvedex.model.PromotionSignup", "promotionSignupsDAO");
        modelDaoMap.put("com.galvedex.model.PromotionToken", "promotionTokensDAO");
        modelDaoMap.put("com.galvedex.model.RateCard", "rateCardDAO");
        modelDaoMap.put("com.galvedex.model.RateCardComponent", "rateCardComponentDAO");
        modelDaoMap.put("com.galvedex.model.ResourceLimit", "resourceLimitDAO");
        modelDaoMap.put("com.galvedex.model.ScheduledCustomReports", "scheduledCustomReportsDAO");
        modelDaoMap.put("com.galvedex.model.SentEmail", "SentEmailDAO");
        modelDaoMap.put("com.galvedex.model.Sequence", "sequenceDao");
        modelDaoMap.put("com.galvedex.model.ServiceNotification", "serviceNotificationDAO");
        modelDaoMap.put("com.galvedex.model.SpendAlertSubscription", "spendAlertSubscriptionDAO");
        modelDaoMap.put("com.galvedex.model.Subscription", "subscriptionDAO");
        modelDaoMap.put("com.galvedex.model.SubscriptionHandle", "subscriptionHandleDAO");
        modelDaoMap.put("com.galvedex.model.Tenant", "tenantDAO");
        modelDaoMap.put("com.galvedex.model.TenantChange", "tenantChangeDAO");
        modelDaoMap.put("com.galvedex.model.TenantPromotion", "TenantDiscountDAO");
        modelDaoMap.put("com.galvedex.model.TrialAccount", "trialAccountDAO");
        modelDaoMap.put("com.galvedex.model.User", "userDAO");
        modelDaoMap.put("com.galvedex.model.UserAlertPreferences", "userAlertPreferencesDAO");
    }

    /**
     * Builds the expanded and minimal property maps and the list/item names from the model mapping.
     *
     * @param models the unmarshalled model mapping
     */
    private void createApiMap(Models models) {
        // Each model's properties go into the expanded map as given; a property also joins the
        // minimal list when its comma-separated mode holds the exact token minimal, e.g.
        // expanded,minimal qualifies but expanded alone does not.
        for (Model model : models.getModel()) {
            expandedApiResponseMap.put(model.getClazz(), model.getProperty());

            // Starts from any list already stored for the class, so a class named by two models
            // collects minimal properties from both, while its expanded entry is replaced by the
            // later model.
            List<Property> minimalProperties = minimalApiResponseMap.get(model.getClazz());
            for (Property property : model.getProperty()) {
                if (Arrays.asList(property.getMode().split(",")).contains("minimal")) {
                    if (minimalProperties == null) {
                        minimalProperties = new ArrayList<Model.Property>();
                    }
                    minimalProperties.add(property);
                }
                // These puts run once per property, so a model with an empty property list adds no
                // minimal, list or item entry at all.
                minimalApiResponseMap.put(model.getClazz(), minimalProperties);
                listNameMap.put(model.getClazz(), model.getList());
                itemNameMap.put(model.getClazz(), model.getItem());
            }
        }
    }

    /**
     * Classifies a type by the first check that matches: real primitives, boxed numbers, Boolean,
     * Character, String, BigDecimal and BigInteger all count as primitive, and the later checks
     * are enum, list, map, set, EntityBase and date. For example Integer gives primitive,
     * ArrayList gives list, and Object matches nothing and gives an empty string.
     */
    protected String getFieldTypeName(Class<?> field) {
        String fieldTypeStr = "";
        if (field.isPrimitive() || String.class.isAssignableFrom(field) || Boolean.class.isAssignableFrom(field)
                || Byte.class.isAssignableFrom(field) || Character.class.isAssignableFrom(field)
                || Short.class.isAssignableFrom(field) || Integer.class.isAssignableFrom(field)
                || Long.class.isAssignableFrom(field) || Float.class.isAssignableFrom(field)
                || Double.class.isAssignableFrom(field) || BigDecimal.class.isAssignableFrom(field)
                || BigInteger.class.isAssignableFrom(field)) {
            fieldTypeStr = "primitive";
        } else if (Enum.class.isAssignableFrom(field)) {
            fieldTypeStr = "enum";
        } else if (List.class.isAssignableFrom(field)) {
            fieldTypeStr = "list";
        } else if (Map.class.isAssignableFrom(field)) {
            fieldTypeStr = "map";
        } else if (Set.class.isAssignableFrom(field)) {
            fieldTypeStr = "set";
        } else if (EntityBase.class.isAssignableFrom(field)) {
            fieldTypeStr = "EntityBase";
        } else if (Date.class.isAssignableFrom(field)) {
            fieldTypeStr = "date";
        }
        return fieldTypeStr;
    }

    /**
     * Expands at the top level or when some access path starts with the given level.
     *
     * @param level
     * @param accessArray
     * @return
     */
    protected Steps getNextStep(String level, String[] accessArray) {
        Steps nextStep;
        // An empty level is the top and always expands, even with no paths. Otherwise the result
        // depends on a string prefix match: level account.owner with paths {account.owner.address}
        // yields EXPAND, and with {billing} it yields MINIMAL.
        if (level.length() == 0) {
            nextStep = Steps.EXPAND;
        } else {
            nextStep = Steps.MINIMAL;
            for (String access : accessArray) {
                if (access.startsWith(level)) {
                    nextStep = Steps.EXPAND;
                    break;
                }
            }
        }
        return nextStep;
    }

    protected List<Property> getPropertyList(Class clazz, boolean isExpanded) {
        // The lookup uses the canonical name, which writes nested classes with dots. A class
        // without a canonical name, such as an anonymous class, passes null on and fails the blank
        // check with IllegalArgumentException.
        if (clazz == null) {
            throw new IllegalArgumentException("Input clazz cannot be Null");
        }
        return getPropertyList(clazz.getCanonicalName(), isExpanded);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.galvedex.internal.service.APIResponseGeneratorService#getPropertyList
     * (java.lang.Object, boolean)
     */
    @Override
    public List<Property> getPropertyList(Object object, boolean isExpanded) {
        if (object == null) {
            throw new IllegalArgumentException("Input clazz cannot be Null");
        }
        Class clazz = object.getClass();
        // For a collection, the first element's class decides the properties; an empty collection
        // gives an empty property list, and a null first element throws NullPointerException.
        if (object instanceof java.util.Collection) {
            if (((java.util.Collection<?>) object).isEmpty()) {
                return new ArrayList<Property>();
            }
            if (object instanceof List) {
                List<Object> objects = (List<Object>) object;
                clazz = objects.get(0).getClass();
            } else if (object instanceof java.util.Set) {
                Set<Object> objects = (Set<Object>) object;
                clazz = objects.iterator().next().getClass();
            }
        }
        return getPropertyList(clazz, isExpanded);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.galvedex.internal.service.APIResponseGeneratorService#getPropertyList
     * (java.lang.String, boolean)
     */
    @Override
    public List<Property> getPropertyList(String fullyQualifiedClassName, boolean isExpanded) {
        if (StringUtils.isBlank(fullyQualifiedClassName)) {
            throw new IllegalArgumentException("fullyQualifiedClassName input cannot be Null/Blank");
        }
        // Returns the stored list itself, so a caller that changes it changes every later lookup.
        // The result is null when the class is not in the mapping, or, for the minimal map, when
        // the class has no minimal properties.
        if (isExpanded) {
            return expandedApiResponseMap.get(fullyQualifiedClassName);
        } else {
            return minimalApiResponseMap.get(fullyQualifiedClassName);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.springframework.context.ApplicationContextAware#setApplicationContext(org
     * .springframework.context.ApplicationContext)
     */
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;

    }

    /**
     * Invoke the property via get method.
     *
     * @param target the target object needs to be constructed
     * @param name name of the field to be invoked
     * @return object the object of the property
     */
    public static Object invokeGetterMethod(Object target, String name) {
        Assert.notNull(target, "Target object must not be null");
        Assert.notNull(name, "Method name must not be empty");

        // A name without the get prefix becomes a getter name, e.g. status becomes getStatus; a
        // name that already starts with get is used unchanged.
        String getterMethodName = name;
        if (!name.startsWith(GETTER_PREFIX)) {
            getterMethodName = GETTER_PREFIX + StringUtils.capitalize(name);
        }

        // findMethod looks for a method with no parameters on the target's class and its
        // superclasses, public or not.
        Method method = ReflectionUtils.findMethod(target.getClass(), getterMethodName);

        // If getStatus does not exist, the method falls back to a method named status; there is no
        // fallback when the name already began with get.
        if (method == null && !getterMethodName.equals(name)) {
            getterMethodName = name;
            method = ReflectionUtils.findMethod(target.getClass(), getterMethodName);
        }

        // Returns null when neither method exists, so a missing property and a getter that returns
        // null look the same; makeAccessible lets a non-public getter be invoked.
        if (method == null) {
            return null;
        } else {
            ReflectionUtils.makeAccessible(method);
            return ReflectionUtils.invokeMethod(method, target);
        }
    }

}
