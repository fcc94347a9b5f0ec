/*
 * Spring service that stores and queries usage records: tenant, user and daily usage, raw usage
 * data, mediation configuration and rules, per-service-instance usage markers, and per-channel
 * usage. Most methods pass straight through to a DAO, and the paged variants first build
 * SearchParams with setParamsPaginationVlaue. The product-usage path runs from three public entry
 * points into one private method that checks its inputs, fetches aggregated rows from
 * userDailyUsageDAO, and hands them to getProductUsagesForaggregatedProductUsages, which merges
 * them per product code. Channel usage goes the same way: rows from userDailyUsageDAO are filtered
 * by filterProduct and joined to channels in filterUDU.
 */
package com.galvedex.internal.service.impl;

import com.pelvaro.cpbm.platform.admin.service.ConnectorConfigurationManager;
import com.pelvaro.cpbm.platform.model.UsageData;
import com.pelvaro.cpbm.platform.persistence.UsageDataDAO;
import com.galvedex.internal.service.ActorService;
import com.galvedex.internal.service.UsageService;
import com.galvedex.model.BillingGroup;
import com.galvedex.model.Category;
import com.galvedex.model.Channel;
import com.galvedex.model.MediationConfiguration;
import com.galvedex.model.MediationRule;
import com.galvedex.model.Product;
import com.galvedex.model.Revision;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceInstanceUsageMarker;
import com.galvedex.model.ServiceUsageType;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.persistence.MediationConfigurationDAO;
import com.galvedex.persistence.MediationRuleDAO;
import com.galvedex.persistence.RevisionDAO;
import com.galvedex.persistence.ServiceInstanceUsageMarkerDAO;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.service.ChannelService;
import com.galvedex.service.DateTimeService;
import com.galvedex.service.ProductService;
import com.galvedex.service.UserService;
import com.galvedex.service.exceptions.UsageServiceException;
import com.galvedex.usage.model.ChannelUsage;
import com.galvedex.usage.model.ProductUsage;
import com.galvedex.usage.model.ProductUsageWrapper;
import com.galvedex.usage.model.TenantDailyUsage;
import com.galvedex.usage.model.TenantUsage;
import com.galvedex.usage.model.UsageFetchLevel;
import com.galvedex.usage.model.UserDailyUsage;
import com.galvedex.usage.model.UserUsage;
import com.galvedex.usage.persistence.TenantDailyUsageDAO;
import com.galvedex.usage.persistence.TenantUsageDAO;
import com.galvedex.usage.persistence.UserDailyUsageDAO;
import com.galvedex.usage.persistence.UserUsageDAO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service Implementation for Usage related services
 */

@Service("usageService")
public class UsageServiceImpl implements UsageService {

    /**
     * Used only to log ignored duplicate usage data in save(List) and to warn about daily-usage
     * rows whose product id has no matching product in filterUDU.
     */
    private static Logger logger = Logger.getLogger(UsageServiceImpl.class);

    public final BigDecimal       	MB_SIZE  = new BigDecimal(1024);

    @Autowired
    private TenantUsageDAO 			tenantUsageDAO;
    
    @Autowired
    private TenantDailyUsageDAO 	tenantDailyUsageDAO;
    
    @Autowired
    private UsageDataDAO 			usageDataDAO;

    @Autowired
    private ServiceInstanceUsageMarkerDAO usageMarkerDAO;
    
    @Autowired
    private UserUsageDAO 			userUsageDAO; 
    
    @Autowired
    private RevisionDAO revisionDAO;
    
    @Autowired
    MediationConfigurationDAO       mediationConfigurationDAO;

    @Autowired
    private MediationRuleDAO mediationRuleDAO;
    
    @Autowired 
    private UserService userService;
    
    @Autowired
    private ProductService productService;
    
    @Autowired
    private UserDailyUsageDAO userDailyUsageDAO;
    
    @Autowired 
    private ConnectorConfigurationManager connectorConfigurationManager;
    
    @Autowired
    private ChannelService channelService;

    @Autowired
    private ActorService actorService;

	@Autowired
	private DateTimeService dateTimeService;
    
    /**
     * {@inheritDoc}
     */
    @Transactional
    public List<TenantUsage> getTenantUsagesForBilling(Tenant tenant, Calendar billingPeriodDate) {
        return tenantUsageDAO.findAllMonthToDateBillingUsageByTenant(tenant, billingPeriodDate);
    }
    
    /**
     * {@inheritDoc}
     */
    @Transactional
    public List<TenantUsage> getTenantUsagesForBilling(Tenant tenant,
            Calendar billingPeriodDate, Integer page, Integer perPage) {
        // Pagination comes first, then the default order by productId ascending, so that
        // successive pages of month-to-date usage follow one fixed order.
        SearchParams params = setParamsPaginationVlaue(page, perPage);
        // Set Default Orderby
        params.setOrderBy("productId", SearchParams.Order.ASC);
        return tenantUsageDAO.findAllMonthToDateBillingUsageByTenant(tenant, billingPeriodDate, params);
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    public List<TenantUsage> getUnratedUsages(Tenant tenant){
        return tenantUsageDAO.findUnratedUsageForTenant(tenant);
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    public List<TenantUsage> getUnratedUsages(Tenant tenant, Integer page, Integer perPage){
        SearchParams params = setParamsPaginationVlaue(page, perPage);
        // Set Default Orderby
        params.setOrderBy("productId", SearchParams.Order.ASC);
        return tenantUsageDAO.findUnratedUsageForTenant(tenant, params);
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    public List<TenantDailyUsage> getTenantDailyUsagesForBilling(Tenant tenant, Calendar day) {
        return tenantDailyUsageDAO.findAllDailyUsage(tenant, day);
    }
    
	public List<TenantDailyUsage> getTenantDailyUsagesForBilling(Tenant tenant,
			Calendar billDate, Integer page, Integer perPage) {
		SearchParams params = setParamsPaginationVlaue(page, perPage);
		return tenantDailyUsageDAO.findAllDailyUsage(tenant, 
				billDate, params);
	}

    /**
     * {@inheritDoc}
     */
    @Transactional
    public BigDecimal getSpendForDateRange(Tenant tenant, Calendar startDate, Calendar endDate) {
        BigDecimal spend = BigDecimal.ZERO;
        // Uses a bare SearchParams with max results set to 0 rather than the pagination helper,
        // and sums every returned day's usageOfDate.
        SearchParams params = new SearchParams();
        params.setMaxResults(0);
        List<TenantDailyUsage> usageList = tenantDailyUsageDAO.findAllDailyUsageInRange(tenant, startDate, endDate, params);
        // Each daily record adds its usageOfDate to the running total; for example, days of 2.50
        // and 1.25 give 3.75, and a range with no records returns BigDecimal.ZERO.
        for (TenantDailyUsage usage : usageList) {
            spend = spend.add(usage.getUsageOfDate());
        }
        return spend;
    }
    
    /**
     * {@inheritDoc}
     */
    @Transactional
    public void save(UserUsage usage){
    }
    
    /**
     * {@inheritDoc}
     */
    @Transactional
    public void save(TenantUsage usage){
        tenantUsageDAO.save(usage);
    }
    
    /**
     * {@inheritDoc}
     */
    @Transactional
    public void save(List<UsageData> usageDataList) {
        // Each entry is saved on its own. A DataIntegrityViolationException is treated as a
        // duplicate: it is logged at debug level and the loop moves on, so one duplicate does not
        // stop the remaining entries from being saved. An empty list saves nothing.
        for(UsageData usageData: usageDataList){
            try {
                usageDataDAO.save(usageData);
            } catch (DataIntegrityViolationException e) {
                logger.debug("Duplicate usage data received in processing. Ignoring the entry and proceeding");
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void save(UsageData usageData){
        // REQUIRES_NEW suspends any caller transaction and commits this single save in its own
        // transaction, so its outcome does not depend on whether the caller's work commits or
        // rolls back.
        usageDataDAO.save(usageData);
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    public List<UsageData> getAllUsageData() {
        return usageDataDAO.findAll(null);
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    public List<TenantUsage> getTenantUsages(Tenant tenant){
        return tenantUsageDAO.findAllUsageByTenant(tenant);
    }
    
    /**
     * {@inheritDoc}
     */
    @Transactional
    public List<TenantUsage> getTenantUsages(Tenant tenant, Integer page, Integer perPage){
        SearchParams params = setParamsPaginationVlaue(page, perPage);
        // Set Default Orderby
        params.setOrderBy("productId", SearchParams.Order.ASC);
        return tenantUsageDAO.findAllUsageByTenant(tenant, params);
    }
    
    @Transactional
    public List<UserUsage> getUserUsagesForBilling(User user, Calendar billingPeriodDate) {
        return userUsageDAO.findAllMonthToDateBillingUsageByUser(user, billingPeriodDate);
    }
    
    @Transactional
    public List<UserUsage> getUserUsagesForBilling(User user, Calendar billingPeriodDate, Integer page, Integer perPage) {
        SearchParams params = setParamsPaginationVlaue(page, perPage);
        // Set Default Orderby
        params.setOrderBy("productId", SearchParams.Order.ASC);
        return userUsageDAO.findAllMonthToDateBillingUsageByUser(user, billingPeriodDate, params);
    }
    
    /**
     * {@inheritDoc}
     */
    public List<UserUsage> getUnratedUsages(User user){
        return userUsageDAO.findAllUnratedUsageForUser(user);
    }
    
    /**
     * {@inheritDoc}
     */
    public List<UserUsage> getUnratedUsages(User user, Integer page, Integer perPage){
        SearchParams params = setParamsPaginationVlaue(page, perPage);
        // Set Default Orderby
        params.setOrderBy("productId", SearchParams.Order.ASC);
        return userUsageDAO.findAllUnratedUsageForUser(user, params);
    }
    
    /**
     *{@inheritDoc}
     */
    @Transactional
    public List<MediationConfiguration> getAllMediationConfigurations() {
        return mediationConfigurationDAO.findAll(null);
    }


    /**
     * {@inheritDoc}
     */
    @Transactional
	public List<MediationConfiguration> getAllMediationConfigurations(
			Integer page, Integer perPage) {
        SearchParams params = setParamsPaginationVlaue(page, perPage);
		return mediationConfigurationDAO.findAll(params);
	}
    
    /**
     *{@inheritDoc}
     */
    @Transactional
    public Map<Long, List<MediationConfiguration>> getAllMediationConfigurationsByConfigSets(){
        // Groups every mediation configuration by its configSet value, keeping the DAO's order
        // within each group; for example, configs with sets 1, 1, 2 become {1=[first, second],
        // 2=[third]}. A null configSet becomes a null key, which HashMap accepts.
        List<MediationConfiguration> allMedConfigs=getAllMediationConfigurations();
        Map<Long, List<MediationConfiguration>> medConfigByConfigSet= new HashMap<Long, List<MediationConfiguration>>();
        for(MediationConfiguration config:allMedConfigs){
            if(medConfigByConfigSet.get(config.getConfigSet())==null){
                List<MediationConfiguration> configList=new ArrayList<MediationConfiguration>();
                configList.add(config);
                medConfigByConfigSet.put(config.getConfigSet(), configList);
            } else {
                List<MediationConfiguration> configList=medConfigByConfigSet.get(config.getConfigSet());
                configList.add(config);
                medConfigByConfigSet.put(config.getConfigSet(), configList);
            }
        }
        return medConfigByConfigSet;
    }
    
    @SuppressWarnings("deprecation")
    public String getPropertyValueForConfigSet(List<MediationConfiguration> configSet, MediationConfiguration.MediationProperty property){
        String propertyValue=null;
        for(MediationConfiguration config:configSet){
          if(config.getPropertyName().equals(property.toString()))
              propertyValue=config.getPropertyValue();
        }
        return propertyValue;
    }

    /**
     *{@inheritDoc}
     */
    @Transactional
    public MediationConfiguration getGlobalMediationPropertyByName(MediationConfiguration.MediationProperty name) {
        return mediationConfigurationDAO.getGlobalMediationPropertyByName(name);
    }


    /**
     *{@inheritDoc}
     */
    @Transactional
    @SuppressWarnings("deprecation")
    public String getValueOfMediationPropertyForTenant(Tenant tenant,
            MediationConfiguration.MediationProperty property) {
        return mediationConfigurationDAO.getValueOfMediationPropertyForTenant(tenant, property);
    }


    /**
     * Resets usage to date for the given tenant and its users
     */
    @Override
    @Transactional
	public void resetUsage(Tenant tenant, Calendar billingPeriodDate) {
        // Reset Tenant-level usage for the billing period date
        List<TenantUsage> tenantUsageRecords
            = getTenantUsagesForBilling(tenant, billingPeriodDate);
        // Every record is zeroed and saved one by one through save(TenantUsage), which delegates
        // to tenantUsageDAO.
        for (TenantUsage usage : tenantUsageRecords) {
            usage.setUsageToDate(BigDecimal.ZERO);
            // reset MTD spend data
            usage.setSpendToDate(BigDecimal.ZERO);
            save(usage);
        }
        
        // Reset User-level usage for the billing period date
        List<User> users = userService.list(0, 0, null, null,
                false, null, tenant.getId().toString(), null);
        for (User user : users) {
            List<UserUsage> userUsageRecords
                = getUserUsagesForBilling(user, billingPeriodDate);
            // The same zeroing is applied to each user's month-to-date records for the same
            // billing period date.
            for (UserUsage usage : userUsageRecords) {
                usage.setUsageToDate(BigDecimal.ZERO);
                // reset MTD spend data
                usage.setSpendToDate(BigDecimal.ZERO);
                save(usage);
            }
        }
        
    }

    @Override
    @Transactional
    public List<MediationRule> findMediationStrategyParamByUsageType(ServiceUsageType serviceUsageType,
            ServiceInstance serviceInstance, Revision revision) {
        // Rules are matched on all three arguments together: usage type, service instance and
        // revision.
        return mediationRuleDAO.findAllMediationRules(serviceUsageType, serviceInstance, revision);
    }

    @Transactional
    public List<MediationRule> findAllMediationRules() {
        return mediationRuleDAO.findAllMediationRules();
    }
    

    /**
     * set search params value for pagination
     * 
     * @param page - page number
     * @param perPage - no. of records per page
     * @return search params with pagination applied
     */
    private SearchParams setParamsPaginationVlaue(Integer page,
            Integer perPage) {
        // Builds the paging window from 1-based page numbers. perPage sets max results only when
        // it is non-null; otherwise SearchParams keeps its own default. Start is (page - 1) times
        // max results; for example, page 3 with perPage 20 gives start 40. A null, zero or
        // negative page leaves start unset.
        SearchParams params = new SearchParams();
        if (perPage != null)
            params.setMaxResults(perPage);
        if (page != null && page>0)
            params.setStart((page-1)*params.getMaxResults());
        return params;
    }
    
    /**
     * {@inheritDoc}
     */
    @Transactional
    public TenantUsage getTenantUsageById(Long id){
        return tenantUsageDAO.find(id);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public List<UserDailyUsage> getUpdatableUserDailyUsage(User user) {
        // Has no @Transactional, so it relies on the caller's transaction, if any.
        return userDailyUsageDAO.getUpdatableUserDailyUsage(user);
    }
    
    /**
     * {@inheritDoc}
     * fetch product usage at tenant level 
     * @throws UsageServiceException 
     */
    public ProductUsageWrapper getAggregatedProductUsageForTenant(
            Tenant tenant, Date date, String orderBy, boolean ascendingOrder,
            Integer page, Integer pagesize, String serviceInstanceUuid) throws UsageServiceException {
        // Tenant level: the user is passed as null, so the DAO aggregates over the whole tenant.
        return getAggregatedProductUsage(tenant, null, date, orderBy, ascendingOrder, page, pagesize,
                serviceInstanceUuid, UsageFetchLevel.TENANT);
    }

    /**
     * {@inheritDoc}
     * fetch product usage at user level 
     * @throws UsageServiceException 
     */
    public ProductUsageWrapper getAggregatedProductUsageForUser(Tenant tenant,
            User user, Date date, String orderBy, boolean ascendingOrder,
            Integer page, Integer pagesize, String serviceInstanceUuid) throws UsageServiceException {
        return getAggregatedProductUsage(tenant, user, date, orderBy, ascendingOrder, page, pagesize,
                serviceInstanceUuid, UsageFetchLevel.USER);
    }

    /**
     * {@inheritDoc}
     * fetch aggregated product usage across all tenants for users with account CRUD authority,
     * otherwise for the current user
     * @throws UsageServiceException 
     */
    public ProductUsageWrapper getAggregatedProductUsage(Date date,
            String orderBy, boolean ascendingOrder, Integer page,
            Integer pagesize, String serviceInstanceUuid) throws UsageServiceException {
        // The acting user decides the scope. Holders of ROLE_ACCOUNT_CRUD get usage across all
        // tenants, with tenant and user passed as null. Everyone else gets only their own usage
        // within their own tenant, at USER level.
        User currentUser= actorService.getActor();
        if(userService.hasAuthority(currentUser, "ROLE_ACCOUNT_CRUD")){ //managed portal
            return getAggregatedProductUsage(null ,null, date, orderBy, ascendingOrder, page, pagesize,
                    serviceInstanceUuid, UsageFetchLevel.ALL);
        }else{  // tenant and user portal
            return getAggregatedProductUsage(currentUser.getTenant(), currentUser, date, orderBy, ascendingOrder, page, 
                    pagesize, serviceInstanceUuid, UsageFetchLevel.USER);
        }
        
    }

    /**
     * it will fetch product usage at tenant, user or at all level
     * @throws UsageServiceException 
     */
    private ProductUsageWrapper getAggregatedProductUsage(Tenant tenant, User user, Date date,
            String orderBy, boolean ascendingOrder, Integer page,
            Integer pagesize, String serviceInstanceUuid, UsageFetchLevel usageFetchLevel) throws UsageServiceException {

        // A date later than the current instant is rejected with IllegalArgumentException, and a
        // null date means now. Past dates pass through unchanged.
        if (date != null) {
            int result = date.compareTo(new Date());
            if (result > 0) {
                // date is future date
                throw new IllegalArgumentException("Date must not be in future");
            }
        } else {
            date = new Date();
        }
        // verify orderBy clause
        String orderByDbColumn = null;
        // orderBy is a caller-facing name that ProductUsage maps to a database column. A blank
        // value leaves no explicit order, and an unknown name is rejected rather than passed on to
        // the query.
        if (StringUtils.isNotBlank(orderBy)) {
            orderByDbColumn = ProductUsage.getDbColumnName(orderBy);
            if (orderByDbColumn == null) {
                throw new IllegalArgumentException("invalid value for orderBy");
            }
        }
        
        // get service instance from serviceInstanceUuid
        ServiceInstance serviceInstance = null;
        // The uuid is resolved through the connector configuration manager. A blank uuid means no
        // restriction by instance, and an unresolvable one is rejected.
        if (StringUtils.isNotBlank(serviceInstanceUuid)) {
            serviceInstance = connectorConfigurationManager.getInstance(serviceInstanceUuid);
            if (serviceInstance == null) {
                throw new IllegalArgumentException("Invalid value for serviceinstanceuuid");
            }
        }

        List<Product> products = null;
        // When an instance is given, the query is limited to that instance's products, and an
        // instance with no products ends the call with the checked UsageServiceException. Without
        // an instance, products stays null and is passed to the DAO as such.
        if (serviceInstance != null) {
            // get all the products associated with the service instance
            products = productService.listProductsByServiceInstance(serviceInstance, 0, 0);
            if (products == null || products.isEmpty()) {
                throw new UsageServiceException("Given ServiceInstance doesn't have any products");
            }
        }
        
        List<Object[]> aggregatedProductUsagesToBeReturned = new ArrayList<Object[]>();
        
        // The three branches call the same DAO method and differ only in scope: TENANT passes the
        // tenant with a null user, USER passes both, and ALL passes neither. A null DAO result is
        // treated as no rows.
        if(usageFetchLevel == UsageFetchLevel.TENANT){
            List<Object[]> aggregatedProductUsages = userDailyUsageDAO.getAggregatedProductUsage(tenant, null, date, 
                    usageFetchLevel, orderByDbColumn, ascendingOrder, products);
            if(aggregatedProductUsages != null){
                aggregatedProductUsagesToBeReturned.addAll(aggregatedProductUsages);
            }
        }else if(usageFetchLevel == UsageFetchLevel.USER){
            List<Object[]> aggregatedProductUsages = userDailyUsageDAO.getAggregatedProductUsage(tenant, user, date, 
                    usageFetchLevel, orderByDbColumn, ascendingOrder, products);
            if(aggregatedProductUsages != null){
                aggregatedProductUsagesToBeReturned.addAll(aggregatedProductUsages);
            }
        }else if(usageFetchLevel == UsageFetchLevel.ALL){
            List<Object[]> aggregatedProductUsages = userDailyUsageDAO.getAggregatedProductUsage(null, null, date, 
                    usageFetchLevel, orderByDbColumn, ascendingOrder, products);
            if(aggregatedProductUsages != null){
                aggregatedProductUsagesToBeReturned.addAll(aggregatedProductUsages);
            }
        }
       
        // Rows are handed to the merge step together with the level, because the level decides
        // both the currency conversion and where the currency code comes from.
        return getProductUsagesForaggregatedProductUsages(aggregatedProductUsagesToBeReturned, usageFetchLevel);
    }

    /**
     * return product usage for given aggregated product usage
     * @param aggregatedProductUsages
     * @param usageFetchLevel 
     */
    private ProductUsageWrapper getProductUsagesForaggregatedProductUsages(
            List<Object[]> aggregatedProductUsages, UsageFetchLevel usageFetchLevel) {
        // Each row is read by position: 2 is raw usage, 3 rated usage, 4 entitlement, 5 usage
        // unit, 8 conversion factor, 9 subscription uuid, 10 product code, and 11 currency code
        // (read only below ALL level). Rows are merged per product code in a LinkedHashMap, so the
        // output keeps the order in which each product first appears in the DAO's ordered results.
        String currenyCode=null;
        List<ProductUsage> productUsageToBeReturned = new ArrayList<ProductUsage>();
        Map<String, Map<String, Object>> productUsageMap = new LinkedHashMap<String, Map<String, Object>>();
        
        for (Object[] productUsage : aggregatedProductUsages) {
            String productCode = (String) productUsage[10];
            BigDecimal conversionFactor = (BigDecimal)productUsage[8];
            BigDecimal rawUsage = (BigDecimal)productUsage[2];    
            BigDecimal entitlement = (BigDecimal)productUsage[4];  
            BigDecimal ratedUsage = (BigDecimal)productUsage[3];
            String usageUnit = (String)productUsage[5];
            String subscriptionUuid = (String)productUsage[9];
            // An entitlement whose intValue is -1 is treated as unlimited and gives zero overage.
            // Otherwise overage is raw minus entitlement when raw is larger; for example, raw 150
            // with entitlement 100 gives 50, while raw 80 gives zero at scale 10.
            BigDecimal usageAfterEntitlement = (entitlement.intValue() != -1) && (rawUsage.compareTo(entitlement) > 0) ? rawUsage.subtract(entitlement) : BigDecimal.ZERO.setScale(10);
            
            if(usageFetchLevel.equals(UsageFetchLevel.ALL)){
               // At ALL level, rows can span tenants, so each row's rated usage is multiplied by
               // its conversion factor before summing; for example, 10 times 0.8 adds 8. The
               // reported currency is set after the loop instead.
               ratedUsage = ratedUsage.multiply(conversionFactor);
            }
            
            if(!usageFetchLevel.equals(UsageFetchLevel.ALL)){
               // Below ALL level, the currency code is taken from each row in turn, so the last
               // row's value is the one reported, and no rows leaves it null.
               currenyCode=(String)productUsage[11];
            }
            
            // An existing product entry accumulates raw usage, rated usage and overage by
            // addition. Worked example for one product: subscription A has entitlement 100 and raw
            // 150, and subscription B is unlimited with raw 40. The result is raw 190, entitlement
            // 100, unlimited [B] and overage 50.
            if (productUsageMap.get(productCode) != null) {
                Map<String, Object> existingProductUsage = productUsageMap.get(productCode);
                existingProductUsage.put("raw_usage",
                        ((BigDecimal) existingProductUsage.get("raw_usage"))
                                .add(rawUsage));
                existingProductUsage.put("rated_usage",
                        ((BigDecimal) existingProductUsage.get("rated_usage"))
                        .add(ratedUsage));
                // An unlimited subscription contributes its uuid to the unlimited list instead of
                // its entitlement. The first finite entitlement is stored as is, and later finite
                // ones are added to it.
                if (entitlement.intValue() == -1) {
                    ((List<String>) existingProductUsage.get("subscriptions_with_unlimited_entitlement"))
                            .add(subscriptionUuid);
                } else if (existingProductUsage.get("entitlement") == null) {
                    existingProductUsage.put("entitlement", entitlement);
                } else {
                    existingProductUsage.put("entitlement",
                                    ((BigDecimal) existingProductUsage
                                            .get("entitlement"))
                                            .add(entitlement));
                }
                existingProductUsage.put("usage_after_entitlement",
                        ((BigDecimal) existingProductUsage
                                .get("usage_after_entitlement"))
                                .add(usageAfterEntitlement));
                productUsageMap.put(productCode, existingProductUsage);
            } else {
                // A new entry omits the entitlement key when its first row is unlimited, which is
                // why a later finite row can find it null and set it.
                Map<String, Object> newProductUsage = new LinkedHashMap<String, Object>();
                List<String> subscriptionsWithUnlimitedEntitlement = new ArrayList<String>();
                newProductUsage.put("raw_usage", rawUsage);
                newProductUsage.put("rated_usage", ratedUsage);
                newProductUsage.put("usage_unit", usageUnit);
                // The unlimited-subscription list is created for every product, even when empty,
                // so the merge branch above can always append to it without a null check.
                if (entitlement.intValue() == -1) {
                    subscriptionsWithUnlimitedEntitlement
                            .add(subscriptionUuid);
                } else {
                    newProductUsage.put("entitlement", entitlement);
                }
                newProductUsage.put("subscriptions_with_unlimited_entitlement",
                        subscriptionsWithUnlimitedEntitlement);
                newProductUsage.put("usage_after_entitlement",
                        usageAfterEntitlement);
                productUsageMap.put(productCode, newProductUsage);
            }
        }

        // populate productUsageToBeReturned
        for (String product : productUsageMap.keySet()) {
            // Each merged product becomes one ProductUsage. Its entitlement is null when every row
            // for that product was unlimited.
            Map<String, Object> currentProductUsage = productUsageMap
                    .get(product);
            BigDecimal rawUsage = (BigDecimal) currentProductUsage
                    .get("raw_usage");
            String usageUnit = (String)currentProductUsage
                    .get("usage_unit");
            BigDecimal entitlement = (BigDecimal) currentProductUsage
                    .get("entitlement");
            List<String> subscriptionsWithUnlimitedEntitlement = (List<String>) currentProductUsage
                    .get("subscriptions_with_unlimited_entitlement");
            BigDecimal usageAfterEntitlement = (BigDecimal) currentProductUsage
                    .get("usage_after_entitlement");
            BigDecimal ratedUsage = (BigDecimal) currentProductUsage
                    .get("rated_usage");
            ProductUsage productUsage = new ProductUsage(product, rawUsage,
                    entitlement, usageAfterEntitlement,
                    subscriptionsWithUnlimitedEntitlement, ratedUsage, usageUnit);
            productUsageToBeReturned.add(productUsage);
        }
        
        if(usageFetchLevel.equals(UsageFetchLevel.ALL)){
            // For ALL level, the currency is the one of the tenant that owns the portal system
            // user, matching the rated usage converted above.
            currenyCode=userService.getSystemUser(UserService.Handle.PORTAL).getTenant().getCurrency().getCurrencyCode();
        }
        return new ProductUsageWrapper(currenyCode, productUsageToBeReturned);
    }
  
    /**
     * {@inheritDoc}
     */
    @Transactional
    public ServiceInstanceUsageMarker getMarker(ServiceInstance instance, Tenant tenant) {
        return usageMarkerDAO.find(instance,tenant);
    }

    /**
     * {@inheritDoc}
     * @see UsageService#updateMarker(ServiceInstanceUsageMarker, String)
     */
    @Transactional(isolation = Isolation.SERIALIZABLE, propagation = Propagation.REQUIRES_NEW)
    @Override
    public ServiceInstanceUsageMarker updateMarker(ServiceInstanceUsageMarker markerObj, String marker){
        // A positive id means the marker is already stored, so it is reloaded inside this new
        // serializable transaction and the caller's possibly stale copy is discarded. Any other id
        // saves the given object as it is.
        if (markerObj.getId() > 0) {
            markerObj = usageMarkerDAO.find(markerObj.getId());
        }
        
        // The new marker value and an updated timestamp from dateTimeService are written together.
        // REQUIRES_NEW commits them independently of the caller's transaction.
        markerObj.setMarker(marker);
        markerObj.setUpdatedAt(dateTimeService.getCurrentDate());
        
        return usageMarkerDAO.save(markerObj);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true)
	public ServiceInstanceUsageMarker getMarker(Long id) {
    	return usageMarkerDAO.find(id);
    }

    /**
     * {@inheritDoc}
     */
	public List<ChannelUsage> getAggregatedUsage(Channel channel, Date startDate, Date endDate, Category productCategory) {
        // Aggregated rows for the single channel are joined against the products of the revision
        // with id 1, filtered by the optional category.
        List<Object[]> lstObject = userDailyUsageDAO.getAggregatedUsage(channel, startDate, endDate);
        List<Product> lstProduct = productService.listProducts(revisionDAO.find( new Long(1) ) );

        Map<Long, Product> productMap = filterProduct(lstProduct,productCategory);
        // The channel map holds only the requested channel, since the aggregated rows were fetched
        // for that channel alone.
        Map<Long, Channel> channelMap = new HashMap<Long, Channel>();
        channelMap.put(channel.getId(), channel);
        return filterUDU(lstObject, productMap, channelMap, startDate, endDate);
	}

    public List<ChannelUsage> getAggregatedUsage(BillingGroup billingGroup, Date startDate, Date endDate, Category productCategory) {
        // Channels are fetched for the billing group's id as a string, or with a null filter when
        // no billing group is given. When no channels are found, the method returns null rather
        // than an empty list.
        List<Channel> lstChannels = channelService.getChannels(null,null,null, (billingGroup != null ? billingGroup.getId().toString() : null));
        if(CollectionUtils.isEmpty(lstChannels)){
            return null;
        }
        List<Object[]> lstObject = userDailyUsageDAO.getAggregatedUsage(lstChannels, startDate, endDate);
        List<Product> lstProduct = productService.listProducts(revisionDAO.find( new Long(1) ) );

        Map<Long, Product> productMap = filterProduct(lstProduct,productCategory);
        // The same channel query is run a second time with the same arguments to build the
        // id-to-channel map used when rows are joined in filterUDU.
        List<Channel> lstChannel = channelService.getChannels(null,null,null, (billingGroup != null ? billingGroup.getId().toString() : null));
        Map<Long, Channel> channelMap = new HashMap<Long, Channel>();
        for (Channel channel : lstChannel) {
        	channelMap.put(channel.getId(), channel);
		}       

        return filterUDU(lstObject, productMap, channelMap, startDate, endDate);
    }
 
    /**
     * With a null category, every product is kept; otherwise only products whose category id
     * equals the given category's id are kept. A null or empty product list yields a null map, not
     * an empty one.
     */
    private Map<Long, Product> filterProduct(List<Product> lstProduct, Category productCategory) {
    	Map<Long, Product> productMap = null;
    	if(CollectionUtils.isNotEmpty(lstProduct)){
           productMap = new HashMap<Long, Product>();
	        for (Product product : lstProduct) {
	        	 if(productCategory == null){
	        		 productMap.put(product.getId(), product);
	        	 } else if(product.getCategory().getId().equals(productCategory.getId())){
	        		 productMap.put(product.getId(), product);            		 
	            }
			}
    	}
    	return productMap;
    }
    
    /**
     * Each row is read by position: 0 is channel id, 1 is product id, and 2 is usage, where null
     * counts as zero. Ids are parsed through toString, so any numeric column type works.
     */
    private List<ChannelUsage> filterUDU(List<Object[]> lstObject, Map<Long, Product> productMap, Map<Long, Channel> channelMap, Date startDate, Date endDate) {

        List<ChannelUsage> lstChannelUsage = new ArrayList<ChannelUsage>();
        for (Object[] objArr : lstObject) {
            // Rows whose product id is not in the map are skipped with a warning. This covers ids
            // absent from the listed products as well as products excluded by the category filter.
            if(productMap.containsKey(Long.valueOf(objArr[1].toString()))){
                BigDecimal usageBD = objArr[2] != null ?(BigDecimal) objArr[2]: BigDecimal.ZERO;
            	Product product = productMap.get(Long.valueOf(objArr[1].toString()));
                Channel channel = channelMap.get(Long.valueOf(objArr[0].toString()));
                // The billing group comes from the channel itself, and each ChannelUsage carries
                // the requested start and end dates, not dates taken from the row.
                ChannelUsage channelUsage = new ChannelUsage(channel, product, channel.getBillingGroup(), usageBD, startDate, endDate );
                lstChannelUsage.add(channelUsage);
            } else {
                logger.warn("Product Id "+ objArr[1] +" in UDU is missing from products table");
            }
        }

        return lstChannelUsage;
    }
}
