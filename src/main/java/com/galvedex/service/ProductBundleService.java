/*
 * Declares the product bundle contract: bundle lookup, creation, update, ordering and removal;
 * rate cards, charges and entitlements; charge planning for future revisions; and revision views
 * per catalog, channel or tenant. It also declares provisioning constraints that decide whether a
 * bundle fits given discriminators. Some writers carry ROLE_PRODUCT_CRUD checks, while others such
 * as createBundle, the save methods and updatePriceForBundle carry none. Charges travel as nested
 * maps from bundle to rate card component to charge list, so the planning methods take the
 * original map and the planning map side by side.
 */
package com.galvedex.service;

import com.galvedex.model.Catalog;
import com.galvedex.model.CatalogProductBundle;
import com.galvedex.model.Channel;
import com.galvedex.model.ChargeRecurrenceFrequency;
import com.galvedex.model.CurrencyValue;
import com.galvedex.model.Entitlement;
import com.galvedex.model.Product;
import com.galvedex.model.ProductBundle;
import com.galvedex.model.ProductBundleRevision;
import com.galvedex.model.ProvisioningConstraint;
import com.galvedex.model.RateCard;
import com.galvedex.model.RateCardCharge;
import com.galvedex.model.RateCardComponent;
import com.galvedex.model.Revision;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceResourceType;
import com.galvedex.model.Subscription;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.security.access.prepost.PreAuthorize;

public interface ProductBundleService {
	
	/**
	 * Takes a date along with catalog, bundle and currency, so the same bundle can yield different
	 * charge lists at different dates.
	 */
	public List<RateCardCharge> findProductBundleCharge(Catalog catalog,ProductBundle bundle,CurrencyValue currencyValue, Date now);

	public List<ProductBundleRevision> listProductBundlesByCatalog(Catalog catalog, Boolean isVmBundle, Integer firstResult,
			Integer maxResults, Date catalogEffectiveDate);

	public ProductBundle locateProductBundleById(String ID);

	ProductBundle locateProductBundleByCode(String code);
	
	@PreAuthorize("hasRole('ROLE_PRODUCT_CRUD')")
	public ProductBundle updateProductBundle(ProductBundle productBundle,
			boolean isEditing);

	/**
	 * Receives the bundle ids as an ordered array, which is the only ordering input this method
	 * has.
	 */
	@PreAuthorize("hasRole('ROLE_PRODUCT_CRUD')")
	public void updateProductBundleSortOrder(String[] productBundleIds);
	
	/**
	 * Reports its outcome as a boolean rather than by an exception.
	 */
	@PreAuthorize("hasRole('ROLE_PRODUCT_CRUD')")
	public boolean removeProductBundleById(String productBundleId);

	public Catalog getCatalog(Long id);

	@PreAuthorize("hasRole('ROLE_PRODUCT_CRUD')")
	public RateCard save(RateCard rateCard);

	/**
	 * Takes a numeric Long id, whereas locateProductBundleById takes a String.
	 */
	public ProductBundle getProductBundleById(Long productBundleId);

	/**
	 * Returns the Product rather than the removed entitlement, and is keyed by a String id.
	 */
	@PreAuthorize("hasRole('ROLE_PRODUCT_CRUD')")
	public Product deleteEntitlement(String id);

	/**
	 * Sets an int quantity on the entitlement named by the String id.
	 */
	@PreAuthorize("hasRole('ROLE_PRODUCT_CRUD')")
	public Entitlement saveEntitlement(String id,int quantity);

	@PreAuthorize("hasRole('ROLE_PRODUCT_CRUD')")
	public Entitlement createEntitlement(Entitlement entitlement);

	public ProductBundle locateProductBundleByName(String name);

	/**
	 * Has the same String-in, bundle-out shape as locateProductBundleByCode.
	 */
	public ProductBundle findProductBundleByCode(String productBundleCode);

	/**
	 * Returns a double amount for a user and product at the given date.
	 */
	public double getEffectiveEntitlementByProduct(User user, Product product, Date currentDate);

	public ChargeRecurrenceFrequency getChargeRecurrencyFrequencyByName(String name);

	public List<ChargeRecurrenceFrequency> getChargeRecurrenceFrequencyList();

	public List<ProductBundle> listProductBundles(Integer firstResult,Integer maxResults);
	
	public List<ProductBundle> listProductBundles(Integer firstResult,Integer maxResults,String bundleNamePattern);

	public int getBundlesCount();

	public ProductBundle createBundle(ProductBundle productBundle);
	
	/**
	 * This creation overload takes display name, description, code, constraints, and recurring and
	 * one-time charges. saveProductBundleChargesOnCreate takes the same two charge lists for a
	 * bundle already created.
	 */
	public ProductBundle createBundle(ProductBundle productBundle,String displayName,String description,String code,List<ProvisioningConstraint> provisioningConstraint,List<RateCardCharge> recurringCharge,List<RateCardCharge> oneTimeCharge);

	/**
	 * The result nests per bundle a map from rate card component to that component's charges as of
	 * the plan revision date.
	 */
	public Map<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> getChargesForAllBundles(Date planRevisionDate);
	
	public Map<RateCardComponent, List<RateCardCharge>> getReferencePriceBookBundleCharges(ProductBundle productBundle, Date planRevisionDate);
	
    /**
     * Writes a component-to-charges map of the same shape getReferencePriceBookBundleCharges
     * returns, and carries no role check.
     */
    public void addBundleRateCardComponentsCharge(ProductBundle productBundle,Map<RateCardComponent, List<RateCardCharge>> rateCardComponentWithRateCardCharge);


    @PreAuthorize("hasRole('ROLE_PRODUCT_CRUD')")
    public List<Revision> getProductBundleChargeRevisionsHistory(ProductBundle productBundle, Integer firstresult, Integer maxResult);

	
	public Map<RateCardComponent, List<RateCardCharge>> getProductBundleChargesForTheCatalogAndDateGiven(Catalog currentCatalog,ProductBundle bundle, Date date);
	
	/**
	 * The original and planning maps share the bundle-to-component-to-charges shape, and
	 * plannedDate fixes when the plan applies.
	 */
	public void planProductBundleCharges(Map<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> originalBundleChargesMap,Map<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> planningBundleChargesMap,Date plannedDate);
	
	/**
	 * Returns a Date rather than a boolean.
	 */
	public Date hasPlanndedBundleRevisions();
	
	public Map<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> getPlannedChargesForAllBundles(Date planRevisionDate);
	
	public Map<RateCardComponent, List<RateCardCharge>> getReferencePriceBookPlannedBundleCharges(ProductBundle productBundle, Date plannedDate);

	/**
	 * Takes the same map pair as planProductBundleCharges, but is keyed to an existing Revision
	 * instead of a date.
	 */
	public void editPlannedProductBundleCharges(Map<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> originalBundleChargesMap, Map<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> planningBundleChargesMap, Revision currentRevision);
	
	public CatalogProductBundle getCatalogProductBundle(Catalog catalog, ProductBundle productBundle);
	
	public List<Date> getEntitlementsHistoryDates(ProductBundle productBundle);

	public List<RateCardCharge> getCatalogProductBundlePlannedCharges(Catalog plannedCatalog, ProductBundle productBundle);
	
	/**
	 * Views a bundle through a channel at a date; the tenant variant below takes a tenant with the
	 * date implied.
	 */
	public ProductBundleRevision getProductBundleRevision(ProductBundle bundle,Date revisionDate,Channel channel);
	
	public ProductBundleRevision getCurrentProductBundleRevisionForTenant(ProductBundle productBundle, Tenant tenant);

	/**
	 * The non-deprecated overload below takes discriminators, user and locale in place of tenant
	 * and revision date.
	 */
	@Deprecated
    public List<ProductBundleRevision> getProductBundleRevisions(ServiceInstance serviceInstance, ServiceResourceType resourceType, Map<String, Set<String>> attributes, Tenant tenant, Date revisionDate);

    public List<ProductBundleRevision> getProductBundleRevisions(ServiceInstance serviceInstance,ServiceResourceType resourceType, Map<String, Set<String>> attributes,
            Map<String, Set<String>> discriminators, User user, Locale locale);
	
	@Deprecated
	public RateCardCharge saveRateCardCharge(
			RateCardCharge rateCardCharge);

	public ProvisioningConstraint save(
			ProvisioningConstraint provisioningConstraint);
	
	public Entitlement save(Entitlement entitlement);
	
	public void saveProductBundleChargesOnCreate(ProductBundle newBundle,List<RateCardCharge> recurringCharge,List<RateCardCharge> oneTimeCharge);
	
    /**
     * Reports whether the bundle passes for the tenant, user and resource type as a boolean.
     */
    boolean validateBundleBusinessConstraints(ProductBundle bundle, Tenant tenant, User user, ServiceResourceType resourceType);

    /**
     * Checks a constraint list against single-valued discriminators; the next overload checks a
     * bundle revision against discriminators mapped to value sets.
     */
    boolean isValidBundleForGivenDiscriminators(List<ProvisioningConstraint> consraints, Map<String, String> discriminators);

    boolean isValidBundleForGivenDiscriminators(ProductBundleRevision bundleRevision, Map<String, Set<String>> discriminators);

	ProvisioningConstraint findProvisioningConstraint(String id);

	/**
	 * Looks up the utility bundle revision per service instance and locale.
	 */
	public ProductBundleRevision getUtilityBundle(ServiceInstance serviceInstance, Locale locale);

	/**
	 * Adds channel, currency and revision filters, leaves out a revision not yet in effect unless
	 * includeFutureBundle is true, and needs ROLE_PRODUCT_CRUD.
	 */
	@PreAuthorize("hasRole('ROLE_PRODUCT_CRUD')")
    public List<ProductBundleRevision> getProductBundleRevisions(ServiceInstance serviceInstance, ServiceResourceType resourceType,
            Map<String, Set<String>> attributes, Map<String, Set<String>> discriminators, User user, Locale locale, Channel channel,
            CurrencyValue currencyValue, Revision revision, Boolean includeFutureBundle);

    /**
     * Adding one bundle needs the product role; addBundlesToChannel below is the list form.
     */
    @PreAuthorize("hasRole('ROLE_PRODUCT_CRUD')")
	public void addBundleToChannel(Channel channel, ProductBundle productBundle);

	/**
	 * The seven-argument overload adds the isPlanningProductBundleRevision flag. Both take the
	 * price as a BigDecimal, the channel, the currency and the original revision.
	 */
	public void updatePriceForBundle(ProductBundle bundle, Channel galveDex, CurrencyValue currencyValue, BigDecimal price, Revision originalRevision, boolean isOneTimeCharge);
	
	public void updatePriceForBundle(ProductBundle bundle, Channel galveDex, CurrencyValue currencyValue, BigDecimal price, Revision originalRevision, boolean isOneTimeCharge, boolean isPlanningProductBundleRevision);

	/**
	 * The change arrives as path, value, command and id strings plus an association type.
	 */
	public void updateProvisioningConstraints(ProductBundle bundle, String path,
			ProvisioningConstraint.AssociationType associationType, String value, String command, String id);

	/**
	 * Takes the bundle's existing constraints and, separately, the ids to delete.
	 */
	public void removeProvisioningConstraints(
			List<ProvisioningConstraint> provisioningConstraints, List<String> idsTobeDeleted,ProductBundle productBundle);

    /**
     * Takes the same arguments as the role-checked ten-argument getProductBundleRevisions, minus
     * revision and includeFutureBundle, and carries no role check.
     */
    List<ProductBundleRevision> listAnonymousProductBundleRevisions(ServiceInstance serviceInstance, ServiceResourceType resourceType,
            Map<String, Set<String>> attributes, Map<String, Set<String>> discriminators, User user, Locale locale, Channel channel, CurrencyValue currencyValue);

	/**
	 * Returns a map from each Subscription to its ProductBundleRevision, with the service instance
	 * and channel given as UUID strings.
	 */
	public Map<Subscription, ProductBundleRevision> getSubscriptionProductBundleRevisionByServiceInstance(
			String serviceInstanceUuid, String channelUuid,
			Tenant currentTenant, User currentUser);

	/**
	 * Pages the entitlements of a bundle as of a catalog revision date within a channel.
	 */
	public List<Entitlement> listEntitlements(ProductBundle productBundle, Date catalogRevisionDate, Channel channel, Integer firstResult, Integer maxResults);

	public List<Product> getAllowedProductsForEntitlementsInProductBundle(ProductBundle productBundle,
			Date catalogRevisionDate, Channel channel);

	/**
	 * Adds a list of bundles to a channel under the same role as addBundleToChannel.
	 */
	@PreAuthorize("hasRole('ROLE_PRODUCT_CRUD')")
	public void addBundlesToChannel(Channel galveDex, List<ProductBundle> productBundles);



}
