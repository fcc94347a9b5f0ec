package com.galvedex.internal.service;

import com.pelvaro.cpbm.platform.model.UsageData;
import com.galvedex.model.MediationConfiguration;
import com.galvedex.model.MediationRule;
import com.galvedex.model.Revision;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceInstanceUsageMarker;
import com.galvedex.model.ServiceUsageType;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.service.exceptions.UsageServiceException;
import com.galvedex.usage.model.ProductUsageWrapper;
import com.galvedex.usage.model.TenantDailyUsage;
import com.galvedex.usage.model.TenantUsage;
import com.galvedex.usage.model.UserDailyUsage;
import com.galvedex.usage.model.UserUsage;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Proxy interface for managing all aspects of billing-related usage.
 */
public interface UsageService {   
    /**
     * 1024 as a BigDecimal, so it can be used in exact decimal arithmetic without a double
     * conversion.
     */
    public final static BigDecimal MB_SIZE = new BigDecimal(1024);
    /**
     * 1024^3 = 1073741824.0; the trailing .0 makes the product a double, and the value is boxed
     * into a Double.
     */
    public final static Double bytesInOneGB = 1024 * 1024 * 1024.0;
    /**
     * 1024^2 = 1048576.0.
     */
    public final static Double bytesInOneMB = 1024 * 1024.0;
    /**
     * Megabytes in one gigabyte, so GB = MB / 1024.0.
     */
    public final static Double mbsInOneGB = 1024.0;

    /**
     * Returns tenant usage records of the billing period that contains billingPeriodDate.
     */
    public List<TenantUsage> getTenantUsagesForBilling(Tenant tenant, Calendar billingPeriodDate);
    
    /**
     * Paged form of the method above, using page (numbered from 1) and length.
     */
    public List<TenantUsage> getTenantUsagesForBilling(Tenant tenant, Calendar billingPeriodDate, Integer page, Integer length);

    /**
     * Same as the tenant version above, for a single user.
     */
    public List<UserUsage> getUserUsagesForBilling(User user, Calendar billingPeriodDate);
    
    /**
     * Paged form of the user version.
     */
    public List<UserUsage> getUserUsagesForBilling(User user, Calendar billingPeriodDate, Integer page, Integer length);
    
    /**
     * Retrieve the entire usage list for a tenant.     
     */
    public List<TenantUsage> getTenantUsages(Tenant tenant);
    /**
     * Retrieve the usage list starting with first. typically usages are sorted by update date, newest one first.
     */    
    public List<TenantUsage> getTenantUsages(Tenant tenant, Integer first, Integer max);
    
    /**
     * Deprecated. Use save(TenantUsage) to record both user and tenant usages.
     * @deprecated
     */   
    @Deprecated
    public void save(UserUsage usage);

    /**
     * Save/record a tenant usage record. As long as the user is set in the tenant subrecord, the
     * user usage record will automatically be updated as well.
     * 
     * @param usage
     */
    public void save(TenantUsage usage);

    /**
     * Accepts raw usage records and persists it to the db
     * 
     * @param usageDataList
     */
    public void save(List<UsageData> usageDataList);

    /**
     * Accepts raw usage record and persists to the db
     * 
     * @param usageData
     */
    public void save(UsageData usageData);

    /**
     * Returns every raw usage row with no paging, so its size is not bounded.
     */
    public List<UsageData> getAllUsageData();

    /**
     * Unpaged; use the overload below for large sets.
     */
    public List<MediationConfiguration> getAllMediationConfigurations();
    
    /**
     * Paged with firstResult and maxResults.
     */
    public List<MediationConfiguration> getAllMediationConfigurations(Integer firstResult, Integer maxResults);
    
    /**
     * Looks up a single global mediation property by its enum name.
     */
    public MediationConfiguration getGlobalMediationPropertyByName(MediationConfiguration.MediationProperty name);
    
    /**
     * Mediation configurations grouped into lists, keyed by the id of their config set.
     */
    public Map<Long, List<MediationConfiguration>> getAllMediationConfigurationsByConfigSets();
    
    /**
     * Looks up the named property within one config set, such as one list from the grouped map
     * above.
     */
    public String getPropertyValueForConfigSet(List<MediationConfiguration> configSet, MediationConfiguration.MediationProperty name);
    
    /**
     * Returns Tenant daily usage for billing
     * 
     * @param tenant
     * @param billDate
     */
    public List<TenantDailyUsage> getTenantDailyUsagesForBilling(Tenant tenant, Calendar billDate);
    
    /**
     * Paged with first and size.
     */
    public List<TenantDailyUsage> getTenantDailyUsagesForBilling(Tenant tenant, Calendar billDate, Integer first, Integer size);
    
    /* Get all TenantUsage entries that are not marked as rated */
    public List<TenantUsage> getUnratedUsages(Tenant tenant);
    /**
     * Paged form of the unrated tenant usage query above.
     */
    public List<TenantUsage> getUnratedUsages(Tenant tenant, Integer first, Integer max);
    
    /**
     * Same as the tenant version, for a single user.
     */
    public List<UserUsage> getUnratedUsages(User user);
    /**
     * Paged form of the user version.
     */
    public List<UserUsage> getUnratedUsages(User user, Integer first, Integer max);
    
    /**
     * Returns the property's value as a String.
     */
    public String getValueOfMediationPropertyForTenant(Tenant tenant, MediationConfiguration.MediationProperty property);
    
    /* Reset the usage to 0 for the tenant */
    public void resetUsage(Tenant tenant, Calendar billingPeriodDate);
    /**
     * Looks up a single tenant usage record by id with no security annotation.
     */
    public TenantUsage getTenantUsageById(Long id);
    
    /**
     * Total spend as a BigDecimal for the given start and end dates.
     */
    public BigDecimal getSpendForDateRange(Tenant tenant, Calendar start, Calendar end);
    
    /**
     * Matching needs the usage type, service instance and revision all together.
     */
    List<MediationRule> findMediationStrategyParamByUsageType(ServiceUsageType serviceUsageType, ServiceInstance serviceInstance, Revision revision);
    
    /**
     * Unpaged list of all mediation rules.
     */
    List<MediationRule> findAllMediationRules();
    
    /**
     * Returns the daily usage rows for the user that can still be updated.
     */
    public List<UserDailyUsage> getUpdatableUserDailyUsage(User user);
    
    /**
     * Gets aggregated product usage of a tenant grouped by plan, product.
     * @param tenant {@link Tenant} whose product usage is to be fetched.
     * @param date {@link Date} for which the request is received.
     * @param orderBy {@link String} field the results are ordered by.
     * @param ascendingOrder whether the results are in ascending order.
     * @param firstResult {@link Integer} defines the offset for pagination.
     * @param maxResults {@link Integer} specifies the limit for the rows to be returned for pagination.
     * @param serviceInstanceUuid {@link String} uuid of the service instance the usage is limited to.
     * @return {@link ProductUsageWrapper} containing the product usage information.
     */
    @PreAuthorize("(hasRole('ROLE_ACCOUNT_BILLING_ADMIN') and hasPermission(#tenant,'write')) or hasRole('ROLE_ACCOUNT_CRUD')")
    public ProductUsageWrapper getAggregatedProductUsageForTenant(Tenant tenant, Date date, String orderBy,
                                        boolean ascendingOrder, Integer firstResult, Integer maxResults, String serviceInstanceUuid) throws UsageServiceException;
                                        
    /**
     * Gets aggregated product usage of a user grouped by plan, product.
     * @param tenant {@link Tenant} whose product usage is to be fetched.
     * @param user {@link User} whose product usage is to be fetched.
     * @param date {@link Date} for which the request is received.
     * @param orderBy {@link String} field the results are ordered by.
     * @param ascendingOrder whether the results are in ascending order.
     * @param firstResult {@link Integer} defines the offset for pagination.
     * @param maxResults {@link Integer} specifies the limit for the rows to be returned for pagination.
     * @param serviceInstanceUuid {@link String} uuid of the service instance the usage is limited to.
     * @return {@link ProductUsageWrapper} containing the product usage information.
     */
    @PreAuthorize("hasPermission(#user,'read')")
    public ProductUsageWrapper getAggregatedProductUsageForUser(Tenant tenant, User user, Date date,
                                           String orderBy, boolean ascendingOrder, Integer firstResult, Integer maxResults, String serviceInstanceUuid) throws UsageServiceException;
                                        
    /**
     * Gets aggregated product usage grouped by plan, product.
     * @param date {@link Date} for which the request is received.
     * @param orderBy {@link String} field the results are ordered by.
     * @param ascendingOrder whether the results are in ascending order.
     * @param firstResult {@link Integer} defines the offset for pagination.
     * @param maxResults {@link Integer} specifies the limit for the rows to be returned for pagination.
     * @param serviceInstanceUuid {@link String} uuid of the service instance the usage is limited to.
     * @return {@link ProductUsageWrapper} containing the product usage information.
     */
    public ProductUsageWrapper getAggregatedProductUsage(Date date, String orderBy, boolean ascendingOrder, Integer firstResult, Integer maxResults, String serviceInstanceUuid) throws UsageServiceException;
    
    /**
     * Returns the stored usage marker for the given id.
     */
    public ServiceInstanceUsageMarker getMarker(Long markerId);
    
    /**
     * A marker is identified by a service instance together with a tenant.
     */
    public ServiceInstanceUsageMarker getMarker(ServiceInstance serviceInstance, Tenant tenant);
    
    /**
     * Writes the new marker string into the given marker and returns the updated marker.
     */
    public ServiceInstanceUsageMarker updateMarker(ServiceInstanceUsageMarker markerDetails, String newMarker);
}
