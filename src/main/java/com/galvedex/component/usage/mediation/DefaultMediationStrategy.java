/*
 * Maps raw usage records to per-product usage records, using the mediation rules for each record's
 * service usage type, service instance, and the reference catalog revision of the tenant's
 * channel. mediate walks the batch and caches service instances, usage types, rules and account
 * statements for one call. getAllProducts filters the rules by catalog membership and
 * discriminators, and addProductUsageTypeObj converts the quantity and attaches subscription,
 * entitlement and billing period data. Records that match a usage type but yield no product are
 * collected in a set that preProcess clears and postProcess publishes, so a run calls preProcess,
 * then mediate, then postProcess.
 */
package com.galvedex.component.usage.mediation;

import com.pelvaro.cpbm.platform.model.ProductUsageData;
import com.pelvaro.cpbm.platform.model.UsageAttribute;
import com.pelvaro.cpbm.platform.model.UsageData;
import com.galvedex.event.MissingProductEvent;
import com.galvedex.event.PortalEvent;
import com.galvedex.internal.service.SubscriptionService;
import com.galvedex.internal.service.UsageService;
import com.galvedex.model.ChannelRevision;
import com.galvedex.model.Entitlement;
import com.galvedex.model.MediationRule;
import com.galvedex.model.MediationRuleDiscriminator;
import com.galvedex.model.Product;
import com.galvedex.model.ProductBundleRevision;
import com.galvedex.model.Revision;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceUsageType;
import com.galvedex.model.Subscription;
import com.galvedex.model.Tenant;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.persistence.ServiceInstanceDao;
import com.galvedex.portal.config.Configuration;
import com.galvedex.service.ChannelService;
import com.galvedex.service.DateTimeService;
import com.galvedex.service.MediationStrategy;
import com.galvedex.service.ProductService;
import com.galvedex.service.TenantService;
import com.galvedex.service.billing.BillingAdminService;
import com.galvedex.service.exceptions.MediationException;
import com.galvedex.service.impl.AbstractService;
import com.galvedex.utils.BillingActivityWriter;
import com.galvedex.utils.DateUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class DefaultMediationStrategy extends AbstractService implements MediationStrategy {

	private Logger logger = Logger.getLogger(getClass());

	@Autowired
	private UsageService usageService;
	@Autowired
	private TenantService tenantService;
	@Autowired
	private ChannelService channelService;
	@Autowired
	private Configuration config;
	@Autowired
	private SubscriptionService subscriptionService;
	@Autowired
	private ServiceInstanceDao serviceInstanceDao;
	@Autowired
	private BillingAdminService billingAdminService;
	@Autowired
	private DateTimeService dateTimeService;
	@Autowired
	private ProductService productService;

	/**
	 * Shared by every mediate call: it grows across calls until preProcess clears it, and
	 * postProcess passes this same set into its event.
	 */
	Set<Long> usageDataWithoutAnyProduct = new HashSet<Long>();

	/**
	 * for each usage data in List, this method will return the product usages.
	 * 
	 * @param usageData
	 *            list of usage data
	 * @return Map<UsageData, List<ProductUsageData>>
	 * @throws MediationException
	 */
	@Override
	public Map<UsageData, List<ProductUsageData>> mediate(List<UsageData> usageData) {

		// LinkedHashMap keeps the results in input order.
		Map<UsageData, List<ProductUsageData>> productUsageData = new LinkedHashMap<UsageData, List<ProductUsageData>>();

		ServiceInstance serviceInstance;
		// These caches are local, so nothing loaded here outlives one mediate call.
		Map<String, ServiceInstance> serviceInstanceIdMap = new HashMap<String, ServiceInstance>();
		Map<String, ServiceUsageType> serviceInstanceUsageTypeMap = new HashMap<String, ServiceUsageType>();
		Map<String, List<MediationRule>> revisionMediatonMap = new HashMap<String, List<MediationRule>>();
		Map<Long, Product> productMap = new HashMap<Long, Product>();
		Map<Long, AccountStatement> tenantAccountStatementMap = new HashMap<Long, AccountStatement>();
		for (UsageData currentUsageData : usageData) {
			try {
				// Null records and records without a tenant id are left out of the result without
				// error.
				if (currentUsageData != null && currentUsageData.getTenantId() != null) {
					serviceInstance = serviceInstanceIdMap.get(currentUsageData.getServiceInstanceUuid());
					if (serviceInstance == null) {
						serviceInstance = serviceInstanceDao.getServiceInstance(currentUsageData
						        .getServiceInstanceUuid());
						serviceInstanceIdMap.put(currentUsageData.getServiceInstanceUuid(), serviceInstance);
						// Usage types are keyed by the instance uuid joined to the type name, e.g.
						// uuid "abc" and type "CPU" give "abcCPU", matching the lookup below.
						for (ServiceUsageType serviceUsageType : serviceInstance.getService().getServiceUsageTypes()) {
							serviceInstanceUsageTypeMap.put(currentUsageData.getServiceInstanceUuid().toString()
							        + serviceUsageType.getUsageTypeName(), serviceUsageType);
						}
					}

					// Records whose type is not a usage type of their service are dropped silently
					// and are not counted as lacking a product.
					if (serviceInstanceUsageTypeMap.get(currentUsageData.getServiceInstanceUuid().toString()
					        + currentUsageData.getType()) != null) {
						List<ProductUsageData> individualPUD = getAllProducts(currentUsageData, serviceInstance,
						        serviceInstanceUsageTypeMap.get(currentUsageData.getServiceInstanceUuid().toString()
						                + currentUsageData.getType()), revisionMediatonMap, productMap,
						        tenantAccountStatementMap);

						// A record with no matching product still appears in the result with an
						// empty list, and its id is kept for postProcess.
						if (individualPUD == null || individualPUD.size() == 0) {
							usageDataWithoutAnyProduct.add(currentUsageData.getId());
							individualPUD = new ArrayList<ProductUsageData>();
						}
						productUsageData.put(currentUsageData, individualPUD);
					}
					

				}
			} catch (Exception e) {
				// A failure on any one record aborts the whole batch, and the results already
				// built are not returned.
				throw new MediationException("#### caught Exception While Mediation for usagedata:" + currentUsageData, e);
			}
		}

		return productUsageData;
	}

	/**
	 * Method will return the product objects and skip any that has been
	 * replaced or is not part of the tenants source catalog
	 * 
	 * @param usageData
	 * @param serviceInstance
	 * @param serviceUsageType
	 */
	private List<ProductUsageData> getAllProducts(UsageData usageData, ServiceInstance serviceInstance,
	        ServiceUsageType serviceUsageType, Map<String, List<MediationRule>> revisionMediatonMap,
	        Map<Long, Product> productMap, Map<Long, AccountStatement> tenantAccountStatementMap) {

		// Resolves the tenant and picks the statement and lookup date. It then loads the rules for
		// the channel's reference revision and turns each rule that passes the checks below into
		// one product usage record.
		logger.debug(" ### usage data reference id : " + usageData.getReferenceId());
		Tenant tenant = tenantService.getTenantByParam("id", usageData.getTenantId(), true);

		// usage tenant statement date to be previous day end time
		Date date = DateUtils.setMaxTime(DateUtils.minusOneDay(dateTimeService.getCurrentDate()));
		AccountStatement accountStatement = billingAdminService.getAccountStatement(tenant, date);
		// If yesterday has no statement, or its statement is posted, usage goes to the provisional
		// statement and the catalog is read as of now.
		if (accountStatement == null || accountStatement.getState().equals(AccountStatement.State.POSTED)) {
			accountStatement = billingAdminService.getOrCreateProvisionalAccountStatement(tenant);
			date = dateTimeService.getCurrentDate();
		}

		// The first statement found for a tenant is kept for the rest of the batch, and
		// addProductUsageTypeObj reads billing dates from it.
		if (tenantAccountStatementMap.get(usageData.getTenantId()) == null) {
			tenantAccountStatementMap.put(usageData.getTenantId(), accountStatement);
		}

		List<MediationRule> mediationStrategyRules = new ArrayList<MediationRule>();
		ChannelRevision channelRevision = channelService.getChannelRevision(tenant.getSourceChannel(), date, false);

		// Without a channel revision the rule list stays empty, so the record yields no products.
		if (channelRevision != null) {

			Revision refRevision = channelService.getChannelReferenceCatalogRevision(tenant.getSourceChannel(),
			        channelRevision.getRevision()).getReferenceCatalogRevision();
			// Rules are cached per usage type id, instance uuid and reference revision id, e.g.
			// "7:abc:12". An empty list is cached too, but a null result is queried again.
			mediationStrategyRules = revisionMediatonMap.get(serviceUsageType.getId() + ":" + serviceInstance.getUuid()
			        + ":" + refRevision.getId());
			if (mediationStrategyRules == null) {
				mediationStrategyRules = usageService.findMediationStrategyParamByUsageType(serviceUsageType,
				        serviceInstance, refRevision);
				revisionMediatonMap.put(serviceUsageType.getId() + ":" + serviceInstance.getUuid() + ":"
				        + refRevision.getId(), mediationStrategyRules);
			}
		}

		List<ProductUsageData> productUsageList = new ArrayList<ProductUsageData>();
		ProductUsageData productUsageData = null;
		if (mediationStrategyRules != null && mediationStrategyRules.size() != 0) {
			for (MediationRule rule : mediationStrategyRules) {
				logger.trace("Getting product for Rule " + rule.getId());
				// A rule counts only if its product is in the channel revision and is either not
				// replaced or replaced after the rule's revision. With removal at revision 5, a
				// rule from revision 3 passes and one from revision 5 is skipped.
				if (channelRevision != null && channelRevision.getProductRevisionsMap().get(rule.getProduct()) != null
				        && (!rule.getProduct().getIsReplaced()
				                || rule.getRevision().getId() < rule.getProduct().getRemovedInRevision().getId())) {
					if (validateMediationRule(rule, usageData)) {
						productMap.put(rule.getProduct().getId(), rule.getProduct());
						productUsageData = addProductUsageTypeObj(usageData, rule.getProduct(), rule, serviceUsageType,
						        tenantAccountStatementMap);
						productUsageList.add(productUsageData);
						// The activity line is written only when the configuration flag equals
						// "Y", ignoring case.
						if ("Y".equalsIgnoreCase(config
						        .getValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_generateBillingActivity))) {
							BillingActivityWriter.writeln("Product Usage Data - " + productUsageData.toString());
						}
					}
				}
			}
		}
		return productUsageList;
	}

	/**
	 * A rule without discriminators matches every record. Otherwise its discriminators are grouped
	 * by name, and every name must be satisfied.
	 */
	private boolean validateMediationRule(MediationRule mediationRule, UsageData usageData) {
		Set<MediationRuleDiscriminator> mediationRuleDiscriminators = mediationRule.getMediationRuleDiscriminators();
		if (mediationRuleDiscriminators != null && mediationRuleDiscriminators.size() != 0) {
			Map<String, Set<MediationRuleDiscriminator>> discMap = groupMediationRuleDiscriminatorsIntoMap(mediationRuleDiscriminators);
			return validateMediationDiscriminatorList(discMap, usageData);
		} else {
			return true;
		}
	}

	private boolean validateMediationDiscriminatorList(
	        Map<String, Set<MediationRuleDiscriminator>> mediationRuleDiscriminatorMap, UsageData usageData) {
		// Names are combined with AND. Within one name, a matching EQUAL_TO accepts at once and a
		// NOT_EQUAL_TO with an equal value rejects at once. A NOT_EQUAL_TO with a different value
		// accepts tentatively while the loop goes on.
		boolean validRule = false;

		for (String mediationDiscriminatorName : mediationRuleDiscriminatorMap.keySet()) {
			UsageAttribute usageAttribute = usageData.getAttribute(mediationDiscriminatorName);
			validRule = false;
			// A record that lacks the named attribute, or has a null value for it, fails the rule.
			if (usageAttribute != null && usageAttribute.getValue() != null) {
				for (MediationRuleDiscriminator mediationRuleDiscriminator : mediationRuleDiscriminatorMap
				        .get(mediationDiscriminatorName)) {
					if (mediationRuleDiscriminator.getOperator()
					        .equals(MediationRuleDiscriminator.Operator.EQUAL_TO)
					        && mediationRuleDiscriminator.getDiscriminatorValue().equals(usageAttribute.getValue())) {
						validRule = true;
						break;
					} else if (mediationRuleDiscriminator.getOperator().equals(
					        MediationRuleDiscriminator.Operator.NOT_EQUAL_TO)) {
						if (mediationRuleDiscriminator.getDiscriminatorValue().equals(usageAttribute.getValue())) {
							validRule = false;
							break;
						} else {
							validRule = true;
						}
					}
				}
				// Example: EQUAL_TO values "a" and "b" tested against attribute value "c" leave
				// validRule false, so the rule fails here.
				if (!validRule) {
					return validRule;
				}
			} else {
				return false;
			}
		}
		// With at least one name, getting here means every name passed.
		return validRule;
	}

	private Map<String, Set<MediationRuleDiscriminator>> groupMediationRuleDiscriminatorsIntoMap(
	        Set<MediationRuleDiscriminator> mediationRuleDiscriminators) {

		// Keys are the names of each discriminator's service discriminator, so several values for
		// one name share one set.
		Map<String, Set<MediationRuleDiscriminator>> mediationRuleDiscriminatorMap = new HashMap<String, Set<MediationRuleDiscriminator>>();
		for (MediationRuleDiscriminator mediationRuleDiscriminator : mediationRuleDiscriminators) {
			Set<MediationRuleDiscriminator> mediationRuleDiscriminatorSet = mediationRuleDiscriminatorMap
			        .get(mediationRuleDiscriminator.getServiceDiscriminator().getDiscriminatorName());
			if (mediationRuleDiscriminatorSet == null) {
				mediationRuleDiscriminatorSet = new HashSet<MediationRuleDiscriminator>();
				mediationRuleDiscriminatorSet.add(mediationRuleDiscriminator);
				mediationRuleDiscriminatorMap.put(mediationRuleDiscriminator.getServiceDiscriminator()
				        .getDiscriminatorName(),
				        mediationRuleDiscriminatorSet);
			} else {
				mediationRuleDiscriminatorSet.add(mediationRuleDiscriminator);
			}
		}

		return mediationRuleDiscriminatorMap;
	}

	/**
	 * Method will build the product usage data for the given product
	 * 
	 * @param usageData
	 * @param product
	 */
	private ProductUsageData addProductUsageTypeObj(UsageData usageData, Product product, MediationRule rule,
	        ServiceUsageType serviceUsageType, Map<Long, AccountStatement> tenantAccountStatementMap) {
		// Example: a raw number of 7200 with a conversion factor of 3600 gives a daily usage of
		// 2.0, and an EXCLUDE rule turns it into -2.0.
		ProductUsageData prodUsageData = new ProductUsageData(usageData);
		prodUsageData.setProductId(product.getId());
		prodUsageData.setUsageUnit(serviceUsageType.getServiceUsageTypeUom().getName());

		BigDecimal conversionFactor = productService.getConversionFactor(rule.getConversionFactor(), rule.isMonthly());
		prodUsageData.setDailyUsage(new Double(usageData.getRawNumber().doubleValue()) / conversionFactor.doubleValue());

		if (rule.getOperator().equals(MediationRule.Operator.EXCLUDE)) {
			prodUsageData.setDailyUsage(prodUsageData.getDailyUsage().doubleValue() * -1);
		}

		// When no subscription matches the resource handle, instance uuid and resource type, the
		// record carries no subscription id or unlimited flag.
		Subscription subscription = subscriptionService.locateSubscriptionByResourceHandle(
		        usageData.getResourceHandle(), usageData.getServiceInstanceUuid(), usageData.getResourceType());

		if (subscription != null) {
			prodUsageData.setSubscriptionId(subscription.getId());
			AccountStatement accountStatement = tenantAccountStatementMap.get(usageData.getTenantId());
			if (accountStatement != null) {
				if (hasUnlimetedEntitlement(subscription, product, accountStatement)) {
					prodUsageData.setHasUnlimitedEntitlement(true);
				}
			}
		}

		// mediate passes only records with a tenant id, and getAllProducts stores a statement for
		// that tenant first, so the billing period comes from the statement cached for the batch.
		if (usageData.getTenantId() != null) {
			AccountStatement accountStatement = tenantAccountStatementMap.get(usageData.getTenantId());
			prodUsageData.setBillingStartDate(accountStatement.getBillingPeriodStartDate());
			prodUsageData.setBillingEndDate(accountStatement.getBillingPeriodEndDate());
			prodUsageData.setBillingSeq(accountStatement.getId());
		}

		return prodUsageData;
	}

	@Override
	public void preProcess() {
		// Runs before a batch so that ids from earlier runs are not reported again.
		usageDataWithoutAnyProduct.clear();
	}

	@Override
	public void postProcess() {
		// Publishes only when some record produced no product; the event carries the id set and
		// the current actor.
		if (usageDataWithoutAnyProduct.size() > 0) {
			logger.debug("### Product were not found for usage:" + usageDataWithoutAnyProduct);
			context.publishEvent(new PortalEvent(usageDataWithoutAnyProduct, actorService.getActor(),
			        new MissingProductEvent(usageDataWithoutAnyProduct)));

		}
	}

	private boolean hasUnlimetedEntitlement(Subscription subscription, Product product, AccountStatement accountStatement) {
		boolean unlimentedEntitlement = false;
		if (subscription != null && subscription.getProductBundle() != null) {
			ChannelRevision channelRevision = null;
			Tenant tenant = subscription.getTenant();

			// To determine if an activation took place in the same period we are processing bills for
			// if yes we need to find the channel revision for the activation date
			if (subscription.getActivationDate().before(accountStatement.getBillingPeriodEndDate())
			        && subscription.getActivationDate().after(accountStatement.getBillingPeriodStartDate())) {
				channelRevision = channelService.getChannelRevision(tenant.getSourceChannel(),
				        subscription.getActivationDate(), true);
			} else {
				// An activation date on a period boundary, or outside the period, falls through to
				// the current revision.
				channelRevision = channelService.getCurrentChannelRevision(tenant.getSourceChannel(), true);
			}
			ProductBundleRevision productBundleRevision = channelRevision.getProductBundleRevisionsMap().get(
			        subscription.getProductBundle());
			// A bundle missing from that revision gives no entitlement information, so the result
			// is false.
			if (productBundleRevision == null) {
				return unlimentedEntitlement;
			} else {
				for (Entitlement entitlement : productBundleRevision.getEntitlements()) {
					if (entitlement.getProduct().equals(product)) {
						// Included units of -1 mark an unlimited entitlement, and the first one
						// found for the product ends the search.
						if (entitlement.getIncludedUnits() == -1) {
							unlimentedEntitlement = true;
							break;
						}
					}
				}
			}
		}
		return unlimentedEntitlement;
	}

}
