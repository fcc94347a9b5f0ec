/*
 * Manages product bundles in a price book that is kept in revisions. Each channel has a current
 * and a future (planned) revision, and passing a null channel or catalog reaches the reference
 * price book. Reads go through channel revisions from channelService, whose bundle revision maps
 * give a bundle's rate card charges, entitlements and provisioning constraints as of a date. Most
 * writes go into the future revision: rows already in it are edited in place, while rows of
 * earlier revisions get copies or removal rows written into it, and most writes then clear the
 * affected price book cache. The class also filters bundles for provisioning by resource type,
 * discriminators and subscription constraints, and sums a product's included units for a billing
 * period, with proration.
 */
package com.galvedex.service.impl;

import com.galvedex.internal.service.SubscriptionService;
import com.galvedex.model.Catalog;
import com.galvedex.model.CatalogProductBundle;
import com.galvedex.model.Channel;
import com.galvedex.model.ChannelRevision;
import com.galvedex.model.ChargeRecurrenceFrequency;
import com.galvedex.model.CurrencyValue;
import com.galvedex.model.Entitlement;
import com.galvedex.model.Product;
import com.galvedex.model.ProductBundle;
import com.galvedex.model.ProductBundleRevision;
import com.galvedex.model.ProductRevision;
import com.galvedex.model.ProvisioningConstraint;
import com.galvedex.model.ProvisioningConstraint.AssociationType;
import com.galvedex.model.RateCard;
import com.galvedex.model.RateCardCharge;
import com.galvedex.model.RateCardComponent;
import com.galvedex.model.Revision;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceResourceType;
import com.galvedex.model.ServiceResourceType.ResourceConstraint;
import com.galvedex.model.Subscription;
import com.galvedex.model.Subscription.State;
import com.galvedex.model.Tenant;
import com.galvedex.model.TenantHandle;
import com.galvedex.model.User;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.persistence.AccountTypeDAO;
import com.galvedex.persistence.CatalogDAO;
import com.galvedex.persistence.CatalogProductBundleDAO;
import com.galvedex.persistence.ChannelDAO;
import com.galvedex.persistence.ChargeRecurrenceFrequencyDAO;
import com.galvedex.persistence.EntitlementDAO;
import com.galvedex.persistence.ProductBundleDAO;
import com.galvedex.persistence.RateCardDAO;
import com.galvedex.persistence.RevisionDAO;
import com.galvedex.persistence.SubscriptionDAO;
import com.galvedex.portal.config.Configuration;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.service.ChannelService;
import com.galvedex.service.CurrencyValueService;
import com.galvedex.service.ProductBundleService;
import com.galvedex.service.ProductService;
import com.galvedex.service.TenantService;
import com.galvedex.service.billing.BillingService;
import com.galvedex.service.exceptions.NoSuchProductBundleException;
import com.galvedex.utils.DateUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of product bundle manipulation related methods. Supports retrieving product bundle charges
 * at any revision or future revision
 */
@Service(value = "productBundleService")
@Transactional
public class ProductBundleServiceImpl extends AbstractService implements ProductBundleService {

    /**
     * One logger for the class; it records failed bundle lookups and failed soft deletes.
     */
    private static Logger logger = Logger.getLogger(ProductBundleServiceImpl.class);

    @Autowired
    private TenantService tenantService;

    @Autowired
    private ProductService productService;

    @Autowired
    private ProductBundleDAO productBundleDAO;

    @Autowired
    private RateCardDAO rateCardDAO;

    @Autowired
    private EntitlementDAO entitlementDAO;

    @Autowired
    private CatalogDAO catalogDAO;

    @Autowired
    private ChannelDAO channelDAO;

    @Autowired
    private SubscriptionDAO subscriptionDAO;

    /**
     * Supplies the billable subscriptions that the entitlement sum iterates over.
     */
    @Autowired
    private SubscriptionService subscriptionService;

    @Autowired
    protected CurrencyValueService currencyValueService;

    @Autowired
    private ChargeRecurrenceFrequencyDAO chargeRecurrenceFrequencyDAO;

    @Autowired
    private RevisionDAO revisionDAO;

    @Autowired
    private CatalogProductBundleDAO catalogProductBundleDAO;

    /**
     * Central collaborator: it supplies current and future revisions, per channel or for the
     * reference price book when given null, and channel revisions as of a date. It also owns the
     * price book cache that the writes below clear.
     */
    @Autowired
    private ChannelService channelService;

    @Autowired
    private AccountTypeDAO accountTypeDAO;

    /**
     * Supplies the account statement whose billing period bounds both the entitlement sum and the
     * proration of entitlements.
     */
    @Autowired
    private BillingService billingService;

    /**
     * Resolves the localized name and description of the transient utility bundle.
     */
    @Resource(name = "messageSource")
    private MessageSource messageSource;

    @Autowired
    private Configuration config;

    /**
     * clear the future reference price book cache
     *
     * @param futureRevision Revision Object
     */
    private void clearReferencePriceBookCache(Revision futureRevision) {
        // With no revision given, the reference price book's future revision is looked up. When
        // there is none, nothing is cleared. The clear is keyed on the future revision's start
        // date, with a false first flag and no channel, unlike the full clears elsewhere, which
        // pass true with no channel and no date.
        if (futureRevision == null) {
            futureRevision = channelService.getFutureRevision(null);
        }
        if (futureRevision != null) {
            channelService.clearCache(false, null, futureRevision.getStartDate());
        }

    }

    /**
     * Any exception from the DAO lookup is logged and swallowed, so callers get null both for an
     * unknown id and for a failed lookup, and they must handle null.
     */
    @Override
    @Transactional
    public ProductBundle locateProductBundleById(String ID) {
        ProductBundle productBundle = null;
        try {
            productBundle = productBundleDAO.find(ID);
        } catch (Exception e) {
            logger.debug("Failed to locate the ProductBundle for ID: " + ID);
            logger.error(e);
        }
        return productBundle;
    }

    /**
     * The whole cache is cleared (true, no channel, no date) before the merge, not only the
     * reference future revision's entries.
     */
    @Transactional
    public ProductBundle updateProductBundle(ProductBundle productBundle, boolean isPublishChange) {
        channelService.clearCache(true, null, null);
        return productBundleDAO.merge(productBundle);
    }

    /**
     * Positions are 1-based and follow the order of the ids given. For ids 12, 5 and 9, the
     * bundles get sort orders 1, 2 and 3. Every id must locate a bundle. The cache is cleared
     * once, after all the merges.
     */
    @Transactional
    public void updateProductBundleSortOrder(String[] productBundleIds) {
        for (int i = 0; i < productBundleIds.length; i++) {
            String productBundleId = productBundleIds[i];
            ProductBundle productBundle = locateProductBundleById(productBundleId);
            productBundle.setSortOrder(i + 1);
            productBundleDAO.merge(productBundle);
        }
        channelService.clearCache(true, null, null);
    }

    /**
     * This is a soft delete: the row stays, but it gets a removal date, the acting user as
     * remover, and a new code. Any failure, including an id that locates nothing, is logged and
     * reported as false instead of thrown.
     */
    @Transactional
    public boolean removeProductBundleById(String ID) {
        try {
            ProductBundle productBundle = locateProductBundleById(ID);
            productBundle.setRemoved(new Date());
            productBundle.setRemovedBy(actorService.getActor());
            // For id 42 and code gold, the new code is _PB_42_gold. A result longer than 64
            // characters is replaced by its first 63 characters.
            StringBuilder productBundleCode = new StringBuilder("_PB_");
            productBundleCode.append(productBundle.getId());
            productBundleCode.append("_");
            productBundleCode.append(productBundle.getCode());
            //if product code is to long, then trim to fit the column
            if (productBundleCode.toString().length() > 64) {
                productBundle.setCode(productBundleCode.toString().substring(0, 63));
            } else {
                productBundle.setCode(productBundleCode.toString());
            }
            // use the id to prefix the code, so that if a new bundle is created
            // with the same code
            // there wont be any unique
            // constrains broken
            productBundleDAO.merge(productBundle);
            // Only the reference price book's future-revision cache is cleared here.
            clearReferencePriceBookCache(null);
            return true;
        } catch (Exception e) {
            logger.error("Failed to delete productBundle");
            return false;
        }
    }

    /**
     * Reads the bundle revision at the date in the catalog's channel, or in the reference price
     * book when no catalog is given, and keeps the charges in the given currency in stored order.
     * For example, of USD 10, EUR 9 and USD 2, asking for USD returns USD 10 and USD 2. A bundle
     * absent from that revision gives an empty list.
     */
    @Override
    @Deprecated
    public List<RateCardCharge> findProductBundleCharge(Catalog catalog, ProductBundle bundle, CurrencyValue currencyValue, Date date) {
        Channel channel = null;
        if (catalog != null) {
            channel = catalog.getChannel();
        }

        ProductBundleRevision productBundleRevision = getProductBundleRevision(bundle, date, channel);
        List<RateCardCharge> currencyCharges = new ArrayList<RateCardCharge>();
        if (productBundleRevision == null) {
            return currencyCharges;
        }
        List<RateCardCharge> rateCardCharges = productBundleRevision.getRateCardCharges();

        for (RateCardCharge charge : rateCardCharges) {
            if (charge.getCurrencyValue().equals(currencyValue)) {
                currencyCharges.add(charge);
            }
        }
        return currencyCharges;
    }

    public Catalog getCatalog(Long Id) {
        return catalogDAO.find(Id);
    }

    /**
     * Lists the bundles in the catalog channel's revision at the date and skips soft-deleted ones.
     * Bundles without a resource type are never paged: isVmBundle true skips them all and false
     * adds them all. isVmBundle must be non-null whenever such a bundle is met, because it is
     * unboxed. An empty list is returned when the channel has no revision at that date.
     */
    @Transactional
    public List<ProductBundleRevision> listProductBundlesByCatalog(Catalog catalog, Boolean isVmBundle, Integer page, Integer perPage, Date date) {

        List<ProductBundleRevision> productBundlesList = new ArrayList<ProductBundleRevision>();
        ChannelRevision channelRevision = channelService.getChannelRevision(catalog.getChannel(), date, false);
        if (channelRevision == null) {
            return productBundlesList;
        }
        List<ProductBundleRevision> productBundleRevisions = channelRevision.getProductBundleRevisions();
        int count = 0;
        for (ProductBundleRevision productBundleRevision : productBundleRevisions) {
            ProductBundle productBundle = productBundleRevision.getProductBundle();

            //avoid listing bundles which were soft deleted. Check if the removed column is set
            if (productBundle.getRemoved() != null) {
                continue;
            }

            if (productBundle.getResourceType() == null) {
                if (isVmBundle) {
                    continue;
                } else {
                    productBundlesList.add(productBundleRevision);
                }
            } else {
                // Paging applies only when page and perPage are both non-null and non-zero, and
                // only to bundles with a resource type, which count tallies. For page 2 and
                // perPage 10, toStartFrom is 10, so the first ten such bundles are passed over and
                // later ones are added.
                if (page != null && perPage != null && page != 0 && perPage != 0) {
                    int toStartFrom = (page - 1) * perPage;

                    if (count >= toStartFrom) {
                        productBundlesList.add(productBundleRevision);
                        //once put enough records, break out of loop
                        if (productBundlesList.size() == perPage || count == productBundlesList.size()) {
                            break;
                        }
                    }
                    count++;
                } else {
                    productBundlesList.add(productBundleRevision);
                }
            }
        }
        return productBundlesList;
    }

    /**
     * The acting user is stamped as both creator and updater. The reference future cache is
     * cleared before the rate card is saved, within the same transaction.
     */
    @Transactional
    public RateCard save(RateCard rateCard) {
        rateCard.setCreatedBy(actorService.getActor());
        rateCard.setUpdatedBy(actorService.getActor());
        clearReferencePriceBookCache(null);
        return rateCardDAO.save(rateCard);
    }

    /**
     * Unlike locateProductBundleById, this passes the numeric id straight to the DAO and lets any
     * failure propagate.
     */
    @Transactional
    public ProductBundle getProductBundleById(Long bundleId) {
        return productBundleDAO.find(bundleId);
    }

    /**
     * Deletion depends on the revision. An entitlement already in the future revision is marked
     * removed in place. One from an earlier revision is left untouched, and a removal row with the
     * same product, bundle and included units is written into the future revision. The entitlement
     * id must exist.
     */
    @Transactional
    public Product deleteEntitlement(String entitlementId) {
        Revision futureRevision = channelService.getFutureRevision(null);
        Entitlement entitlement = entitlementDAO.find(entitlementId);

        if (entitlement.getRevision().equals(futureRevision)) {
            entitlement.setRemovedBy(actorService.getActor());
            save(entitlement);
        } else {
            Entitlement newEntitlement = new Entitlement();
            newEntitlement.setProduct(entitlement.getProduct());
            newEntitlement.setProductBundle(entitlement.getProductBundle());
            newEntitlement.setCreatedBy(actorService.getActor());
            newEntitlement.setRemovedBy(actorService.getActor());
            newEntitlement.setIncludedUnits(entitlement.getIncludedUnits());
            newEntitlement.setRevision(futureRevision);
            newEntitlement.setUpdatedBy(actorService.getActor());
            save(newEntitlement);
        }
        // save already cleared the cache through a fresh future revision lookup; this clears it
        // again using the revision in hand. The product returned is the one on the entitlement
        // that was looked up.
        clearReferencePriceBookCache(futureRevision);
        return entitlement.getProduct();
    }

    /**
     * Example: an entitlement of the current revision with 100 units edited to 250 leaves that row
     * at 100 and saves a new 250-unit row in the future revision. The method returns the saved
     * row, which is the new copy in that case. The entitlement id must exist.
     */
    @Transactional
    public Entitlement saveEntitlement(String entitlementId, int includedUnits) {
        Revision futureRevision = channelService.getFutureRevision(null);
        Entitlement entitlement = entitlementDAO.find(entitlementId);
        // An entitlement of the future revision is edited in place. Otherwise an edited copy is
        // written into the future revision, so the current revision keeps it until then.
        if (!entitlement.getRevision().equals(futureRevision)) {
            Entitlement newEntitlement = new Entitlement();
            newEntitlement.setProduct(entitlement.getProduct());
            newEntitlement.setProductBundle(entitlement.getProductBundle());
            newEntitlement.setCreatedBy(actorService.getActor());
            newEntitlement.setUpdatedBy(actorService.getActor());
            newEntitlement.setRevision(futureRevision);
            entitlement = newEntitlement;
        }
        entitlement.setIncludedUnits(includedUnits);
        // The cache is cleared before the save here, and save clears it once more.
        clearReferencePriceBookCache(futureRevision);
        return save(entitlement);
    }

    @Transactional
    public Entitlement createEntitlement(Entitlement entitlement) {
        // Any revision the entitlement already carries is overwritten with the reference future
        // revision, so a created entitlement is always planned and never written into the current
        // revision.
        entitlement.setRevision(channelService.getFutureRevision(null));
        clearReferencePriceBookCache(null);
        return save(entitlement);
    }

    /**
     * For each subscription with a bundle, the channel revision is read at the activation date
     * when activation falls strictly between the period start and end. Otherwise the current
     * revision of the tenant's source channel is used. Subscriptions whose bundle is missing from
     * that revision add nothing. Only the first entitlement for the product counts, and -1
     * (unlimited) is skipped.
     */
    private double getIncludedUnits(Tenant tenant, Product product, Channel channel, AccountStatement accountStatement, List<Subscription> subscriptions) {
        double includedUnits = 0;
        for (Subscription subscription : subscriptions) {
            if (subscription.getProductBundle() == null) {
                continue;
            }

            ChannelRevision channelRevision = null;
            if (subscription.getActivationDate().before(accountStatement.getBillingPeriodEndDate()) && subscription.getActivationDate().after(accountStatement.getBillingPeriodStartDate())) {
                channelRevision = channelService.getChannelRevision(tenant.getSourceChannel(), subscription.getActivationDate(), true);
            } else {
                channelRevision = channelService.getCurrentChannelRevision(tenant.getSourceChannel(), true);
            }

            ProductBundleRevision productBundleRevision = channelRevision.getProductBundleRevisionsMap().get(subscription.getProductBundle());

            if (productBundleRevision == null) {
                continue;
            }
            for (Entitlement entitlement : productBundleRevision.getEntitlements()) {
                if (entitlement.getProduct().equals(product) && entitlement.getIncludedUnits() != -1) {
                    // An activation after the period start is prorated. Example: one subscription
                    // activated before the period with 50 units adds 50; another activated
                    // mid-period with 100 units and 12 of 30 days left adds 40, for a total of
                    // 90.0.
                    if (subscription.getActivationDate().after(accountStatement.getBillingPeriodStartDate())) {
                        includedUnits += getProratedEntitlement(subscription.getActivationDate(), entitlement, tenant);
                    } else {
                        includedUnits += entitlement.getIncludedUnits();
                    }
                    break;
                }
            }
        }

        return includedUnits;
    }

    /*
     * Returns the sum of the included units of the given product over the
     * billable subscriptions of the user (or of the whole tenant when the
     * tenant handle is shared). Entitlements with unlimited units (-1) are
     * skipped; subscriptions activated within the billing period get a
     * prorated share.
     */

    @Override
    @Transactional
    public double getEffectiveEntitlementByProduct(User user, Product product, Date effDate) {
        Tenant tenant = user.getTenant();

        Channel channel = tenant.getSourceChannel();
        AccountStatement accountStatement = billingService.getAccountStatement(user.getTenant(), effDate);

        // The window handed to the subscription lookup runs from one day before the period start
        // to one day after its end. The day after the end is passed first and the day before the
        // start second.
        Date theInvoiceDate = DateUtils.addOneDay(accountStatement.getBillingPeriodEndDate());
        Date prevInvoiceDay = DateUtils.minusOneDay(accountStatement.getBillingPeriodStartDate());

        String serviceInstanceUuid = product.getServiceInstance().getUuid();
        // The handle is looked up by the tenant's uuid and the uuid of the product's service
        // instance, so the product must have a service instance.
        TenantHandle tenantHandle = tenantService.getTenantHandle(user.getTenant().getUuid(), serviceInstanceUuid);
        List<Subscription> subscriptions = new ArrayList<Subscription>();

        if (tenantHandle.isShared()) {
            subscriptions = subscriptionService.getBillableSubscriptions(tenant, theInvoiceDate, prevInvoiceDay);

        } else {
            subscriptions = subscriptionService.getBillableSubscriptions(user, theInvoiceDate, prevInvoiceDay);

        }

        return getIncludedUnits(tenant, product, channel, accountStatement, subscriptions);

    }

    /**
     * A null entitlement adds nothing. Otherwise its included units, possibly null, go to the
     * numeric overload.
     */
    private double getProratedEntitlement(Date effDate, Entitlement entitlement, Tenant tenant) {
        if (entitlement != null) {
            return getProratedEntitlement(effDate, entitlement.getIncludedUnits(), tenant);
        } else {
            return 0;
        }
    }

    /**
     * Null or zero units give 0, and -1 (unlimited) is returned unchanged. Otherwise the units are
     * scaled by the share of the billing period left at effDate, using double arithmetic. For 100
     * units, a 30-day period and 12 days left, the result is 100 / 30 * 12 = 40.0. When the days
     * left are not fewer than the period's days, the full count is returned.
     */
    private double getProratedEntitlement(Date effDate, Integer entitlement, Tenant tenant) {
        double proratedIncludedUnits = 0.0;

        if (entitlement == null || (entitlement == 0.0)) {
            return 0;
        }

        int includedUnits = entitlement;
        proratedIncludedUnits = includedUnits;

        if (includedUnits != -1) {
            AccountStatement accountStatement = billingService.getAccountStatement(tenant, effDate);
            Integer subscriptionDaysDuringBillingCycle = accountStatement.getDaysLeftInBillingPeriodForDate(effDate);
            Integer daysInOneBillingCycle = accountStatement.getTotalDaysInBillingPeriod();
            if (subscriptionDaysDuringBillingCycle < daysInOneBillingCycle) {
                proratedIncludedUnits = (includedUnits / daysInOneBillingCycle.doubleValue()) * subscriptionDaysDuringBillingCycle.doubleValue();
            }
        }

        return proratedIncludedUnits;
    }

    /**
     * Unlike the id lookup, a null name or a name that matches no bundle throws
     * NoSuchProductBundleException instead of returning null.
     */
    @Transactional
    public ProductBundle locateProductBundleByName(String bundleName) throws NoSuchProductBundleException {
        ProductBundle bundle;

        if (bundleName != null) {
            bundle = productBundleDAO.findByName(bundleName);

            if (bundle != null) {
                return bundle;
            } else {
                /**
                 * Throw an exception (illegal) argument
                 */
                throw new NoSuchProductBundleException("No such bundle");
            }
        } else {
            throw new NoSuchProductBundleException("No such bundle");
        }
    }

    /**
     * Same DAO lookup as locateProductBundleByCode; whatever the DAO returns, null included, is
     * passed on.
     */
    public ProductBundle findProductBundleByCode(String code) {
        return productBundleDAO.findProductBundleByCode(code);
    }

    public ChargeRecurrenceFrequency getChargeRecurrencyFrequencyByName(String name) {
        return chargeRecurrenceFrequencyDAO.findByName(name);
    }

    public List<ChargeRecurrenceFrequency> getChargeRecurrenceFrequencyList() {
        return chargeRecurrenceFrequencyDAO.findAll(null);
    }

    // TODO: Why the same is repeated here ?
    @Transactional
    public List<ProductBundle> listProductBundles(Integer page, Integer perPage) {
        // Delegates with no name pattern, so all bundles that are not soft-deleted are paged in
        // ascending sort order.
        return listProductBundles(page, perPage, null);
    }

    @Transactional
    public List<ProductBundle> listProductBundles(Integer page, Integer perPage, 
    		                                      String bundleNamePattern) {
        Map<String, Object> conditions = new HashMap<String, Object>();
        // The pattern is passed to a case-insensitive like condition exactly as given, so any
        // wildcards must already be in it. An empty or null pattern adds no condition.
        if (StringUtils.isNotEmpty(bundleNamePattern)) {
            conditions.put("name_ilike", bundleNamePattern);
        }
        SearchParams params = new SearchParams();
        if (perPage != null) {
            params.setMaxResults(perPage);
        }
        // The start offset uses the max results already held by params, so when perPage is null it
        // depends on the SearchParams default. Page 3 with perPage 20 starts at 40. A page of 0 or
        // null sets no start.
        if (page != null && page > 0) {
            params.setStart((page - 1) * params.getMaxResults());
        }
        // Ascending sortOrder matches the 1-based positions written by
        // updateProductBundleSortOrder and createBundle.
        params.setOrderBy("sortOrder", SearchParams.Order.ASC);

        return productBundleDAO.findByCriteriaExcludingSoftDeleted(params, conditions);
    }

    /**
     * The HQL counts bundles with no remover. Soft delete sets the remover, so removed bundles are
     * left out. The long count is narrowed to int.
     */
    public int getBundlesCount() {
        Map<String, Object> parameters = new HashMap<String, Object>();

        // exclude deleted products
        String query = "select count(*) from ProductBundle where removed_by is null";
        return (int) productBundleDAO.findCountByQuery(query, parameters);
    }

    /**
     * New bundles go last. The sort order is one more than the size of the list returned for page
     * 0 and page size 0, which sets no start offset and max results of 0 on the search params; for
     * example, 5 when 4 are returned. The acting user is stamped as creator and updater.
     */
    @Transactional
    public ProductBundle createBundle(ProductBundle bundle) {
        bundle.setCreatedBy(actorService.getActor());
        bundle.setUpdatedBy(actorService.getActor());
        List<ProductBundle> productBundleList = listProductBundles(0, 0);
        bundle.setSortOrder(productBundleList.size() + 1);
        clearReferencePriceBookCache(null);
        return productBundleDAO.save(bundle);
    }

    /**
     * Reads from the future revision of the catalog's channel, or of the reference price book
     * without a catalog. It has three outcomes: an empty list when that channel has no future
     * revision, the bundle's charges when the bundle is in it, and null when the bundle is not.
     */
    @Transactional
    public List<RateCardCharge> getCatalogProductBundlePlannedCharges(Catalog catalog, ProductBundle bundle) {
        Channel channel = null;
        if (catalog != null) {
            channel = catalog.getChannel();
        }
        ChannelRevision channelRevision = channelService.getFutureChannelRevision(channel, false);
        if (channelRevision == null) {
            return new ArrayList<RateCardCharge>();
        }
        ProductBundleRevision productBundleRevision = channelRevision.getProductBundleRevisionsMap().get(bundle);
        if (productBundleRevision != null) {
            return productBundleRevision.getRateCardCharges();
        }
        return null;
    }

    @Transactional
    public Map<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> getChargesForAllBundles(Date date) {
        // The LinkedHashMap keeps bundles in the order listProductBundles returns them, which is
        // ascending sort order. Page null and page size 0 leave the start unset and set max
        // results to 0.
        Map<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> bundleChargesMap = new LinkedHashMap<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>>();
        List<ProductBundle> bundlesList = listProductBundles(null, 0);

        for (ProductBundle bundle : bundlesList) {
            bundleChargesMap.put(bundle, getReferencePriceBookBundleCharges(bundle, date));
        }
        return bundleChargesMap;
    }

    @Transactional
    public Map<RateCardComponent, List<RateCardCharge>> getReferencePriceBookBundleCharges(ProductBundle bundle, Date date) {
        // The reference price book is read by passing no catalog.
        return getProductBundleChargesForTheCatalogAndDateGiven(null, bundle, date);
    }

    public ProductBundle locateProductBundleByCode(String code) {
        return productBundleDAO.findProductBundleByCode(code);
    }

    /**
     * The bundle, page and page size are not read here. The history is keyed on the reference
     * current revision's start date, or on now when that revision has no start date.
     */
    public List<Revision> getProductBundleChargeRevisionsHistory(ProductBundle productBundle, Integer page, Integer perPage) {
        /**
         * Use the revisions now .. to see which are the different revisions
         * that are present.
         */

        Revision revision = revisionDAO.getCurrentRevision(null);

        /**
         * Get the set of history revisions that are done on the reference price
         * book.
         */
        return revisionDAO.getHistoryRevisions(null, (revision.getStartDate() != null) ? revision.getStartDate() : new Date(), null);
    }

    /**
     * Charges go into the reference current revision, or into the future one when no current
     * revision exists. A component with id 0 counts as new: it is stamped, given the description
     * "Inital version", tied to the bundle's rate card and added to its components before its
     * charges are saved. Each charge is pointed at its component and revision and then saved, and
     * every save clears the cache.
     */
    @Transactional
    public void addBundleRateCardComponentsCharge(ProductBundle bundle, Map<RateCardComponent, List<RateCardCharge>> rateCardcomponentChargesMap) {
        RateCardComponent rcc;
        RateCardCharge charge;
        RateCard rc = bundle.getRateCard();

        Revision revision = channelService.getCurrentRevision(null);
        if (revision == null) {
            revision = channelService.getFutureRevision(null);
        }

        Set<Entry<RateCardComponent, List<RateCardCharge>>> entrySet = rateCardcomponentChargesMap.entrySet();

        for (Entry<RateCardComponent, List<RateCardCharge>> entry : entrySet) {
            rcc = entry.getKey();
            if (rcc.getId() == 0) {
                rcc.setCreatedBy(actorService.getActor());
                rcc.setUpdatedBy(actorService.getActor());
                rcc.setDescription("Inital version");
                rcc.setRateCard(rc);
                rc.getRateCardComponents().add(rcc);
            }
            for (RateCardCharge rateCardCharge : entry.getValue()) {
                charge = rateCardCharge;
                charge.setRevision(revision);
                charge.setRateCardComponent(rcc);
                saveRateCardCharge(charge);
            }
        }
        clearReferencePriceBookCache(null);
    }

    /**
     * Returns an empty map when the channel has no revision at the date, or when the bundle is
     * absent from it. Otherwise it groups the bundle's charges by component. For example, setup
     * USD 5, monthly USD 10 and monthly EUR 9 become {setup: [USD 5], monthly: [USD 10, EUR 9]}.
     * Within a component, charges keep their stored order, but the HashMap keeps no order among
     * components.
     */
    @Transactional
    public Map<RateCardComponent, List<RateCardCharge>> getProductBundleChargesForTheCatalogAndDateGiven(Catalog catalog, ProductBundle bundle, Date date) {
        Channel channel = null;
        if (catalog != null) {
            channel = catalog.getChannel();
        }
        Map<RateCardComponent, List<RateCardCharge>> rateCardComponentChargesMap = new HashMap<RateCardComponent, List<RateCardCharge>>();
        ChannelRevision channelRevision = channelService.getChannelRevision(channel, date, false);
        if (channelRevision == null) {
            return rateCardComponentChargesMap;
        }
        ProductBundleRevision selectedBundleRevision = channelRevision.getProductBundleRevisionsMap().get(bundle);
        if (selectedBundleRevision != null) {
            List<RateCardCharge> charges = selectedBundleRevision.getRateCardCharges();
            for (RateCardCharge charge : charges) {
                if (rateCardComponentChargesMap.get(charge.getRateCardComponent()) == null) {
                    rateCardComponentChargesMap.put(charge.getRateCardComponent(), new ArrayList<RateCardCharge>());
                }
                rateCardComponentChargesMap.get(charge.getRateCardComponent()).add(charge);
            }
        }

        return rateCardComponentChargesMap;
    }

    /**
     * Compares proposed charges with current ones and writes only the differences into the
     * reference future revision. currentBundleChargesMap is expected to hold a component map for
     * every bundle in newBundleChargesMap. Charges with an unchanged price are not saved.
     * startDate is not consulted; the revision decides when the charges apply.
     */
    @Transactional
    public void planProductBundleCharges(Map<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> currentBundleChargesMap, Map<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> newBundleChargesMap, Date startDate) {
        Revision futureRevision = channelService.getFutureRevision(null);
        RateCardComponent newRcc;
        RateCardCharge newCharge;
        RateCardCharge currentCharge;
        ProductBundle bundle;
        Map<RateCardComponent, List<RateCardCharge>> currentRateCardComponentsMap;
        Map<RateCardComponent, List<RateCardCharge>> newRateCardComponentsMap;

        List<RateCardCharge> newChargesList;
        List<RateCardCharge> currentChargesList;
        Set<Entry<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>>> newChargesentrySet = newBundleChargesMap.entrySet();

        for (Entry<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> newChargesEntry : newChargesentrySet) {
            bundle = newChargesEntry.getKey();
            newRateCardComponentsMap = newChargesEntry.getValue();
            Set<Entry<RateCardComponent, List<RateCardCharge>>> newRateCardComponentsentrySet = newRateCardComponentsMap.entrySet();

            for (Entry<RateCardComponent, List<RateCardCharge>> newRateCardComponentsEntry : newRateCardComponentsentrySet) {
                newRcc = newRateCardComponentsEntry.getKey();
                newChargesList = newRateCardComponentsEntry.getValue();
                currentRateCardComponentsMap = currentBundleChargesMap.get(bundle);
                currentChargesList = currentRateCardComponentsMap.get(newRcc);

                // A component with no current charges is treated as new. It is stamped, added to
                // the bundle's rate card components, and all its proposed charges are saved into
                // the future revision under it.
                if (currentChargesList == null || currentChargesList.size() <= 0) {
                    newRcc.setCreatedBy(actorService.getActor());
                    newRcc.setUpdatedBy(actorService.getActor());
                    bundle.getRateCard().getRateCardComponents().add(newRcc);
                    for (RateCardCharge newRateCardCharge : newChargesList) {
                        newCharge = newRateCardCharge;
                        newCharge.setRevision(futureRevision);
                        newCharge.setRateCardComponent(newRcc);
                        saveRateCardCharge(newCharge);
                    }
                } else {
                    // Each proposed charge is matched with current charges by currency. Example:
                    // with current monthly USD 10, proposed USD 12 and EUR 9 are both saved into
                    // the future revision, USD 12 because its price differs and EUR 9 because no
                    // current charge has that currency. A proposed USD 10 would not be saved.
                    for (RateCardCharge newRateCardCharge : newChargesList) {
                        newCharge = newRateCardCharge;
                        boolean isOld = false;
                        for (RateCardCharge rateCardCharge : currentChargesList) {
                            currentCharge = rateCardCharge;
                            if (newCharge.getCurrencyValue().equals(currentCharge.getCurrencyValue())) {
                                isOld = true;
                                // Price equality uses BigDecimal.equals, which also compares
                                // scale, so 10.0 and 10.00 count as different prices.
                                if (!newCharge.getPrice().equals(currentCharge.getPrice())) {
                                    newCharge.setRevision(futureRevision);
                                    saveRateCardCharge(newCharge);
                                }
                            }
                        }
                        if (!isOld) {
                            newCharge.setRevision(futureRevision);
                            newCharge.setRateCardComponent(newRcc);
                            saveRateCardCharge(newCharge);
                        }
                    }
                }
            }
        }

        clearReferencePriceBookCache(futureRevision);       
    }

    @Transactional
    public Date hasPlanndedBundleRevisions() {
        return revisionDAO.getReferencePriceBookPlanndedRevisionDate();
    }

    @Transactional
    public Map<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> getPlannedChargesForAllBundles(Date date) {
        Map<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> bundleChargesMap = new LinkedHashMap<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>>();
        List<ProductBundle> bundlesList = listProductBundles(null, 0);

        for (ProductBundle bundle : bundlesList) {
            Map<RateCardComponent, List<RateCardCharge>> rateCardCharges = getReferencePriceBookPlannedBundleCharges(bundle, date);
            bundleChargesMap.put(bundle, rateCardCharges);
        }

        return bundleChargesMap;
    }

    @Transactional
    public Map<RateCardComponent, List<RateCardCharge>> getReferencePriceBookPlannedBundleCharges(ProductBundle bundle, Date date) {
        return getProductBundleChargesForTheCatalogAndDateGiven(null, bundle, date);
    }

    /**
     * Like planProductBundleCharges, but compared against charges already planned, and it can
     * reprice a planned row in place. With no revision given, the reference future revision is
     * used. The cache is cleared once at the end, in addition to the clears made by each save.
     */
    @Transactional
    public void editPlannedProductBundleCharges(Map<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> plannedBundleChargesMap, Map<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> newBundleChargesMap, Revision futureRevision) {
        if(futureRevision == null) {
            futureRevision = channelService.getFutureRevision(null);
        }
        RateCardComponent newRcc;
        RateCardCharge newCharge;
        RateCardCharge plannedCharge;
        ProductBundle bundle;
        Map<RateCardComponent, List<RateCardCharge>> plannedRateCardComponentsMap;
        Map<RateCardComponent, List<RateCardCharge>> newRateCardComponentsMap;

        List<RateCardCharge> newChargesList;
        List<RateCardCharge> plannedChargesList;
        Set<Entry<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>>> newChargesentrySet = newBundleChargesMap.entrySet();

        for (Entry<ProductBundle, Map<RateCardComponent, List<RateCardCharge>>> newChargesEntry : newChargesentrySet) {
            bundle = newChargesEntry.getKey();
            newRateCardComponentsMap = newChargesEntry.getValue();
            plannedRateCardComponentsMap = plannedBundleChargesMap.get(bundle);

            Set<Entry<RateCardComponent, List<RateCardCharge>>> newRateCardComponentsentrySet = newRateCardComponentsMap.entrySet();


            // With nothing planned for the bundle, every proposed component is added to the
            // bundle's rate card and all its charges are saved into the future revision, so
            // plannedChargesList is always null in this branch.
            if(plannedRateCardComponentsMap == null || plannedRateCardComponentsMap.size() == 0){
                for (Entry<RateCardComponent, List<RateCardCharge>> newRateCardComponentsEntry : newRateCardComponentsentrySet) {
                    newRcc = newRateCardComponentsEntry.getKey();
                    newChargesList = newRateCardComponentsEntry.getValue();
                    plannedChargesList = plannedRateCardComponentsMap != null ? plannedRateCardComponentsMap.get(newRcc) : null;
                    if(plannedChargesList == null || plannedChargesList.size() == 0) {
                        newRcc.setCreatedBy(actorService.getActor());
                        newRcc.setUpdatedBy(actorService.getActor());
                        bundle.getRateCard().getRateCardComponents().add(newRcc);
                        for (RateCardCharge newRateCardCharge : newChargesList) {
                            newCharge = newRateCardCharge;
                            newCharge.setRevision(futureRevision);
                            newCharge.setRateCardComponent(newRcc);
                            saveRateCardCharge(newCharge);
                        }
                    }
                }
            }
            else {
                for (Entry<RateCardComponent, List<RateCardCharge>> newRateCardComponentsEntry : newRateCardComponentsentrySet) {
                    newRcc = newRateCardComponentsEntry.getKey();
                    newChargesList = newRateCardComponentsEntry.getValue();
                    plannedChargesList = plannedRateCardComponentsMap.get(newRcc);

                    // Example: planned USD 10, already in the future revision, proposed as USD 12
                    // is repriced in place. If the planned USD 10 came from an earlier revision,
                    // it stays, and the proposed USD 12 is saved as a new row of the future
                    // revision. A proposed currency with no planned match is always saved as new.
                    if(plannedChargesList != null && plannedChargesList.size() != 0) {
                        for (RateCardCharge newRateCardCharge : newChargesList) {
                            newCharge = newRateCardCharge;
                            boolean isOld = false;

                            for (RateCardCharge rateCardCharge : plannedChargesList) {
                                plannedCharge = rateCardCharge;

                                if (newCharge.getCurrencyValue().equals(plannedCharge.getCurrencyValue())) {
                                    isOld = true;

                                    if (!newCharge.getPrice().equals(plannedCharge.getPrice())) {
                                        if (plannedCharge.getRevision().getId().equals(futureRevision.getId())) {
                                            plannedCharge.setPrice(newCharge.getPrice());
                                            saveRateCardCharge(plannedCharge);
                                        } else {
                                            newCharge.setRateCardComponent(newRcc);
                                            newCharge.setRevision(futureRevision);
                                            saveRateCardCharge(newCharge);
                                        }
                                    }
                                }
                            }
                            if (!isOld) {
                                newCharge.setRateCardComponent(newRcc);
                                newCharge.setRevision(futureRevision);
                                saveRateCardCharge(newCharge);
                            }
                        }
                    } else {
                        // A component that has no planned charges, within a bundle that has other
                        // planned components, has all its proposed charges saved into the future
                        // revision under it.
                        for (RateCardCharge newRateCardCharge : newChargesList) {
                            newCharge = newRateCardCharge;
                            newCharge.setRevision(futureRevision);
                            newCharge.setRateCardComponent(newRcc);
                            saveRateCardCharge(newCharge);
                        }
                    }
                }
            }
        }
        clearReferencePriceBookCache(null);
    }

    public CatalogProductBundle getCatalogProductBundle(Catalog catalog, ProductBundle bundle) {
        return catalogProductBundleDAO.findByBundleAndCatalog(catalog, bundle);
    }

    public List<Date> getEntitlementsHistoryDates(ProductBundle bundle) {
        return revisionDAO.getRevisionHistoryForEntitlements(bundle);
    }

    /**
     * The two kinds of miss look different: no channel revision at the date gives a new, empty
     * ProductBundleRevision, while a channel revision that lacks the bundle gives null. Callers
     * such as addBundleToChannel check for both.
     */
    @Override
    @Transactional
    public ProductBundleRevision getProductBundleRevision(ProductBundle productBundle, Date date, Channel channel) {
        ChannelRevision channelRevision = channelService.getChannelRevision(channel, date, false);
        if (channelRevision == null) {
            return new ProductBundleRevision();
        }
        return channelRevision.getProductBundleRevisionsMap().get(productBundle);
    }

    /**
     * Uses the tenant's source channel, the current revision of that channel and the tenant's
     * currency, with no filter discriminators. Future revisions are not included.
     */
    @Transactional
    public List<ProductBundleRevision> getProductBundleRevisions(ServiceInstance serviceInstance, ServiceResourceType serviceResourceType, Map<String, Set<String>> serviceDiscriminatorMap, Map<String, Set<String>> filterDiscriminatorMap, User user, Locale locale) {
        Tenant tenant = user.getTenant();
        Revision revision = channelService.getCurrentRevision(tenant.getSourceChannel());
        return getProductBundleRevisions(serviceInstance, serviceResourceType, serviceDiscriminatorMap, filterDiscriminatorMap, user, locale, tenant.getSourceChannel(), tenant.getCurrency(), revision, false);
    }

    /**
     * Returns nothing when the channel revision is missing or, unless future bundles are included,
     * when its revision has no start date or starts after now. Bundles are first filtered by
     * resource type and service instance, then by discriminators.
     */
    @Transactional
    public List<ProductBundleRevision> getProductBundleRevisions(ServiceInstance serviceInstance, ServiceResourceType serviceResourceType, Map<String, Set<String>> serviceDiscriminatorMap, Map<String, Set<String>> filterDiscriminatorMap, User user, Locale locale, Channel channel, CurrencyValue currency, Revision revision, Boolean includeFutureBundle) {
        List<ProductBundleRevision> filteredProductBundleRevisions = new ArrayList<ProductBundleRevision>();

        ChannelRevision channelRevision = channelService.getChannelRevision(revision, currency, channel);
        if (channelRevision == null) {
            return filteredProductBundleRevisions;
        }
        else {
            if (!includeFutureBundle) {
                if (channelRevision.getRevision().getStartDate() == null || channelRevision.getRevision().getStartDate().after(new Date())) {
                    return filteredProductBundleRevisions;
                }
            }
        }

        List<ProductBundleRevision> productBundleRevisions = channelRevision.getProductBundleRevisions();
        for (ProductBundleRevision productBundleRevision : productBundleRevisions) {
            // Without a resource type, only bundles that also lack one and belong to the service
            // instance are kept; discriminators and business constraints are not checked in this
            // first pass.
            if (serviceResourceType == null) {
                if (productBundleRevision.getProductBundle().getResourceType() == null) {
                    if (serviceInstance.equals(productBundleRevision.getProductBundle().getServiceInstanceId())) {
                        filteredProductBundleRevisions.add(productBundleRevision);
                    }
                }
            } else {
                if (productBundleRevision.getProductBundle().getResourceType() == null) {
                    continue;
                }
                if (!(serviceResourceType.getResourceTypeName().equals(productBundleRevision.getProductBundle().getResourceType().getResourceTypeName()) && serviceInstance.equals(productBundleRevision.getProductBundle().getServiceInstanceId()))) {
                    continue;
                }
                // The service discriminators are checked before the business constraints, so the
                // subscription queries run only for bundles that pass them.
                if (isValidBundleForGivenDiscriminators(productBundleRevision, serviceDiscriminatorMap)) {
                    if (validateBundleBusinessConstraints(productBundleRevision.getProductBundle(), user.getTenant(), user, serviceResourceType)) {
                        filteredProductBundleRevisions.add(productBundleRevision);
                    }
                }
            }
        }

        // Combine both service discriminators and filter discriminators into one map
        Map<String, Set<String>> filterAndComponentMap = new HashMap<String, Set<String>>();
        // The two maps are merged with putAll, so a filter discriminator replaces a service
        // discriminator of the same name. serviceDiscriminatorMap must be non-null. Every bundle
        // kept so far, including those without a resource type, is checked again against the
        // merged map.
        filterAndComponentMap.putAll(serviceDiscriminatorMap);
        if (filterDiscriminatorMap != null) {
            filterAndComponentMap.putAll(filterDiscriminatorMap);
        }
        List<ProductBundleRevision> matchingProductBundleRevisions = new ArrayList<ProductBundleRevision>();
        for (ProductBundleRevision productBundleRevision : filteredProductBundleRevisions) {
            if (isValidBundleForGivenDiscriminators(productBundleRevision, filterAndComponentMap)) {
                matchingProductBundleRevisions.add(productBundleRevision);
            }
        }
        return matchingProductBundleRevisions;
    }

    /**
     * A name/value pair with a null value is ignored. For each other pair, an EXCLUDES constraint
     * with that name and value rejects the bundle at once. If INCLUDES constraints exist for the
     * name, the value must be one of them. Example: with os INCLUDES linux and os INCLUDES bsd,
     * {os: windows} gives false and {os: linux} true, and {zone: a} gives true because no
     * constraint names zone.
     */
    @Override
    @Transactional
    public boolean isValidBundleForGivenDiscriminators(List<ProvisioningConstraint> provisioningConstraints, Map<String, String> serviceDiscriminatorMap) {
        if (serviceDiscriminatorMap == null || serviceDiscriminatorMap.size() == 0) {
            return true;
        }
        if (provisioningConstraints == null || provisioningConstraints.size() == 0) {
            return true;
        }
        boolean isvalid = true;

        for (Entry<String, String> entry : serviceDiscriminatorMap.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            if (value == null) {
                continue;
            }
            List<String> includeConstraintValsForName = new LinkedList<String>();
            List<String> excludeConstraintValsForName = new LinkedList<String>();
            for (ProvisioningConstraint provisioningConstraint : provisioningConstraints) {
                // Matching is exact and case-sensitive on both the component name and the value.
                if (provisioningConstraint.getComponentName().equals(name) && provisioningConstraint.getValue().equals(value) && provisioningConstraint.getAssociation() == AssociationType.EXCLUDES) {
                    return false;
                }
                if (provisioningConstraint.getComponentName().equals(name)) {
                    if (provisioningConstraint.getAssociation() == AssociationType.INCLUDES)
                     {
                        includeConstraintValsForName.add(provisioningConstraint.getValue());
                    } else if (provisioningConstraint.getAssociation() == AssociationType.EXCLUDES) {
                        excludeConstraintValsForName.add(provisioningConstraint.getValue());
                    }
                }
            }
            if ((includeConstraintValsForName.size() > 0 && !includeConstraintValsForName.contains(value)) || (excludeConstraintValsForName.size() > 0 && excludeConstraintValsForName.contains(value))) {
                isvalid &= false;
            } else {
                isvalid &= true;
            }

        }

        return isvalid;
    }

    /**
     * Charges without a catalog belong to the reference price book and clear its future cache.
     * Charges of a catalog clear the cache of that catalog's channel at the channel's future
     * revision start, and nothing when the channel has no future revision. Creator and updater are
     * overwritten with the acting user on every save, edits included.
     */
    @Transactional
    public RateCardCharge saveRateCardCharge(RateCardCharge rateCardCharge) {
        rateCardCharge.setCreatedBy(actorService.getActor());
        rateCardCharge.setUpdatedBy(actorService.getActor());
        if (rateCardCharge.getCatalog() == null) {
            clearReferencePriceBookCache(null);
        } else {
            Revision futureRevision = channelService.getFutureRevision(rateCardCharge.getCatalog().getChannel());
            if (futureRevision != null) {
                channelService.clearCache(false, rateCardCharge.getCatalog().getChannel(), futureRevision.getStartDate());
            }
        }
        return (RateCardCharge) channelDAO.saveGenericEntity(rateCardCharge);
    }

    /**
     * The cache is cleared before the constraint is saved.
     */
    @Transactional
    public ProvisioningConstraint save(ProvisioningConstraint provisioningConstraint) {
        clearReferencePriceBookCache(null);
        return (ProvisioningConstraint) channelDAO.saveGenericEntity(provisioningConstraint);
    }

    /**
     * The cache is cleared before the entitlement is saved. deleteEntitlement, saveEntitlement and
     * createEntitlement all save through here.
     */
    @Transactional
    public Entitlement save(Entitlement entitlement) {
        clearReferencePriceBookCache(null);
        return (Entitlement) channelDAO.saveGenericEntity(entitlement);
    }

    /**
     * Components are picked by their recurring flag; if the rate card holds several of a kind, the
     * last one wins. Charges of a kind are saved only when a component of that kind exists, so
     * they are dropped otherwise. The seven-argument createBundle adds the needed components
     * before calling this. All charges go into the reference future revision.
     */
    @Transactional
    public void saveProductBundleChargesOnCreate(ProductBundle bundle, List<RateCardCharge> recurringCharges, List<RateCardCharge> oneTimeCharges) {
        RateCardComponent oneTimeComponent = null;
        RateCardComponent recurringComponent = null;

        for (RateCardComponent rcc : bundle.getRateCard().getRateCardComponents()) {
            if (rcc.isRecurring()) {
                recurringComponent = rcc;
            } else {
                oneTimeComponent = rcc;
            }
        }
        Revision futureRevision = channelService.getFutureRevision(null);
        if (oneTimeComponent != null) {
            for (RateCardCharge charge : oneTimeCharges) {
                charge.setRateCardComponent(oneTimeComponent);
                charge.setRevision(futureRevision);
                saveRateCardCharge(charge);
            }
        }
        if (recurringComponent != null) {
            for (RateCardCharge charge : recurringCharges) {
                charge.setRateCardComponent(recurringComponent);
                charge.setRevision(futureRevision);
                saveRateCardCharge(charge);
            }
        }

        clearReferencePriceBookCache(futureRevision);
    }

    /**
     * Decides whether the user may subscribe to the bundle under the stricter of the bundle's and
     * the resource type's constraints. NONE or no constraint allows it. ACCOUNT allows only the
     * tenant owner. SINGLETON allows the owner when the tenant has no active or new subscription
     * in scope. PER_USER allows a user with no active or new subscription in scope. Any other
     * constraint value gives false.
     */
    @Override
    @Transactional
    public boolean validateBundleBusinessConstraints(ProductBundle productBundle, Tenant tenant, User user, ServiceResourceType resourceType) {
        ResourceConstraint resourceConstraint = productBundle.getBusinessConstraint();
        boolean isValid = false;
        boolean isPerUserInResource = false;
        boolean isSingletonInResource = false;

        // If a SPECIFIC ServiceResourceType was passed in
        if (resourceType != null) {
            // When a resource type is given, its constraint replaces the bundle's as the starting
            // point, and it must be non-null.
            resourceConstraint = resourceType.getConstraint();
            // Short-circuit: disallow if the parent service resource constraint
            // is NOT "none" AND the Bundle has coverage constraint of "none" (user)
            if (!resourceConstraint.equals(ResourceConstraint.NONE)
                    && (productBundle.getBusinessConstraint() == null || productBundle.getBusinessConstraint()
                            .equals(ResourceConstraint.NONE))) {
                return false;
            }

            isPerUserInResource = resourceConstraint.equals(ResourceConstraint.PER_USER);
            isSingletonInResource = resourceConstraint.equals(ResourceConstraint.SINGLETON);

            // If the resource type has none, then the bundle constraint rules
            if (resourceConstraint.equals(ResourceConstraint.NONE)) {
                resourceConstraint = productBundle.getBusinessConstraint();
            } else if (resourceConstraint.equals(ResourceConstraint.PER_USER)
                    && (productBundle.getBusinessConstraint().equals(ResourceConstraint.ACCOUNT) || productBundle
                            .getBusinessConstraint().equals(ResourceConstraint.SINGLETON))) {
                // If More strict than resourceServiceType requirements
                // (resourceServiceType is more lenient .. constraint should not
                // apply)
                resourceConstraint = productBundle.getBusinessConstraint();
            } else if (resourceConstraint.equals(ResourceConstraint.ACCOUNT)
                    && productBundle.getBusinessConstraint().equals(ResourceConstraint.SINGLETON)) {
                // If More strict than resourceServiceType requirements
                // (resourceServiceType is more lenient .. constraint should not
                // apply)
                resourceConstraint = productBundle.getBusinessConstraint();
            }
        }

        if (resourceConstraint == null || resourceConstraint.equals(ResourceConstraint.NONE)) {
            isValid = true;
        } else {
            // The scope counts the tenant's active and new subscriptions of this bundle. It also
            // counts those of the whole resource type when the resource type itself is SINGLETON.
            // A non-owner is refused whatever the count.
            if (resourceConstraint.equals(ResourceConstraint.SINGLETON)) {
                // 1. Subscriptions of this bundle.
                List<Subscription> subscriptions = subscriptionDAO.getSubscriptionsByState(tenant, null, productBundle, null, null, State.ACTIVE, null);
                subscriptions.addAll(subscriptionDAO.getSubscriptionsByState(tenant, null, productBundle, null, null, State.NEW, null));

                // 1b. The bundles by resource type
                if (isSingletonInResource) {
                    subscriptions.addAll(subscriptionDAO.getSubscriptionsByState(tenant, null, null, null, null, State.ACTIVE, resourceType));
                    subscriptions.addAll(subscriptionDAO.getSubscriptionsByState(tenant, null, null, null, null, State.NEW, resourceType));
                }

                if (user.equals(tenant.getOwner())) {
                    if (subscriptions == null || subscriptions.size() == 0) {
                        isValid = true;
                    }
                }
            } else if (resourceConstraint.equals(ResourceConstraint.ACCOUNT)) {
                if (user.equals(tenant.getOwner())) {
                    isValid = true;
                }
            } else if (resourceConstraint.equals(ResourceConstraint.PER_USER)) {
                List<Subscription> subscriptions = subscriptionDAO.getSubscriptionsByState(null, user, productBundle, null, null, State.ACTIVE, null);
                subscriptions.addAll(subscriptionDAO.getSubscriptionsByState(null, user, productBundle, null, null, State.NEW, null));

                if (isPerUserInResource) {
                    subscriptions.addAll(subscriptionDAO.getSubscriptionsByState(null, user, null, null, null, State.NEW, resourceType));
                    subscriptions.addAll(subscriptionDAO.getSubscriptionsByState(null, user, null, null, null, State.ACTIVE, resourceType));
                }

                if (subscriptions == null || subscriptions.size() == 0) {
                    isValid = true;
                }
            }
        }
        return isValid;
    }

    @Transactional
    public ProvisioningConstraint findProvisioningConstraint(String id) {
        // The id must be numeric; otherwise Long.parseLong throws NumberFormatException.
        return productBundleDAO.findProvisioningConstraint(Long.parseLong(id));
    }

    public List<ProductBundleRevision> getProductBundleRevisions(ServiceInstance serviceInstance, ServiceResourceType serviceResourceType, Map<String, Set<String>> serviceDiscriminatorMap, Tenant tenant, Date date) {
        // The tenant's owner stands in as the user, with no locale and no filter discriminators.
        // The date is not passed on, so the current revision is read.
        return getProductBundleRevisions(serviceInstance, serviceResourceType, serviceDiscriminatorMap, null, tenant.getOwner(), null);
    }

    /**
     * Reads the bundle revision as of now in the tenant's source channel and returns a new
     * revision object. That object shares the entitlement and constraint lists but holds only
     * charges in the tenant's currency.
     */
    public ProductBundleRevision getCurrentProductBundleRevisionForTenant(ProductBundle productBundle, Tenant tenant) {
        ProductBundleRevision productBundleRevision = getProductBundleRevision(productBundle, new Date(), tenant.getSourceChannel());
        ProductBundleRevision productBundleRevisionForTenantCurrency = new ProductBundleRevision();
        productBundleRevisionForTenantCurrency.setEntitlements(productBundleRevision.getEntitlements());
        productBundleRevisionForTenantCurrency.setProductBundle(productBundleRevision.getProductBundle());
        productBundleRevisionForTenantCurrency.setProvisioningConstraints(productBundleRevision.getProvisioningConstraints());
        productBundleRevisionForTenantCurrency.setRevision(productBundleRevision.getRevision());

        List<RateCardCharge> rateCardCharges = new ArrayList<RateCardCharge>();
        for (RateCardCharge charge : productBundleRevision.getRateCardCharges()) {
            if (charge.getCurrencyValue().equals(tenant.getCurrency())) {
                // Prices are rounded HALF_UP to the currency's default fraction digits. For
                // example, 10.125 in a two-digit currency becomes 10.13. The rounded price is set
                // on a copy, so the stored charge keeps its price.
                BigDecimal price = charge.getPrice().setScale(tenant.getCurrency().getCurrency().getDefaultFractionDigits(), RoundingMode.HALF_UP);
                RateCardCharge roundedCharge = new RateCardCharge();
                BeanUtils.copyProperties(charge, roundedCharge);
                roundedCharge.setPrice(price);
                rateCardCharges.add(roundedCharge);
            }
        }
        productBundleRevisionForTenantCurrency.setRateCardCharges(rateCardCharges);
        return productBundleRevisionForTenantCurrency;
    }

    /**
     * Builds a transient bundle revision that is never saved. It has empty entitlement, constraint
     * and charge lists, no revision, and a name and description localized from message keys. Its
     * rate card's charge type is named NONE with the display name Hours.
     */
    public ProductBundleRevision getUtilityBundle(ServiceInstance serviceInstance, Locale locale) {
        ProductBundleRevision productBundleRevision = new ProductBundleRevision();
        productBundleRevision.setEntitlements(new ArrayList<Entitlement>());
        productBundleRevision.setProvisioningConstraints(new ArrayList<ProvisioningConstraint>());
        productBundleRevision.setRateCardCharges(new ArrayList<RateCardCharge>());
        productBundleRevision.setRevision(null);

        ProductBundle utilityBundle = new ProductBundle();
        utilityBundle.setServiceInstanceId(serviceInstance);
        utilityBundle.setDescription(messageSource.getMessage("launchvm.utility.bundle.description", null, locale));
        utilityBundle.setName(messageSource.getMessage("launchvm.utility.bundle.name", null, locale));
        RateCard rateCard = new RateCard();
        ChargeRecurrenceFrequency chargeType = new ChargeRecurrenceFrequency();
        chargeType.setName("NONE");
        chargeType.setDisplayName("Hours");
        rateCard.setChargeType(chargeType);
        utilityBundle.setRateCard(rateCard);

        productBundleRevision.setProductBundle(utilityBundle);

        return productBundleRevision;
    }

    /**
     * Sets the display name, description and code, and treats null charge lists as empty.
     */
    @Transactional
    public ProductBundle createBundle(ProductBundle productBundle, String displayName, String description, String code, List<ProvisioningConstraint> provisioningConstraints, List<RateCardCharge> recurringCharges, List<RateCardCharge> oneTimeCharges) {
        productBundle.setName(displayName);
        productBundle.setDescription(description);
        productBundle.setCode(code);
        if (recurringCharges == null) {
            recurringCharges = new ArrayList<RateCardCharge>();
        }
        if (oneTimeCharges == null) {
            oneTimeCharges = new ArrayList<RateCardCharge>();
        }

        // The rate card and its components are saved with the bundle. A component is added for
        // each kind of charge given that the rate card lacks, so that those charges are saved too.
        RateCard rateCard = productBundle.getRateCard();
        if (rateCard == null) {
            rateCard = new RateCard();
            productBundle.setRateCard(rateCard);
        }
        boolean hasRecurringComponent = false;
        boolean hasOneTimeComponent = false;
        for (RateCardComponent rcc : rateCard.getRateCardComponents()) {
            if (rcc.isRecurring()) {
                hasRecurringComponent = true;
            } else {
                hasOneTimeComponent = true;
            }
        }
        if (!hasRecurringComponent && recurringCharges.size() > 0) {
            rateCard.getRateCardComponents().add(newRateCardComponent(rateCard, true));
        }
        if (!hasOneTimeComponent && oneTimeCharges.size() > 0) {
            rateCard.getRateCardComponents().add(newRateCardComponent(rateCard, false));
        }
        // Every component is tied back to this rate card. A component keeps its creator if it has
        // one, but the updater is always the acting user.
        rateCard.setProductBundle(productBundle);
        rateCard.setCreatedBy(actorService.getActor());
        rateCard.setUpdatedBy(actorService.getActor());
        for (RateCardComponent rcc : rateCard.getRateCardComponents()) {
            rcc.setRateCard(rateCard);
            if (rcc.getCreatedBy() == null) {
                rcc.setCreatedBy(actorService.getActor());
            }
            rcc.setUpdatedBy(actorService.getActor());
        }

        // The bundle is saved before the constraints and charges, which both point at the saved
        // bundle. createBundle also stamps the bundle and gives it the last sort order.
        ProductBundle bundle = createBundle(productBundle);

        // Like the charges, the constraints of a new bundle go into the future revision of the
        // reference price book.
        Revision futureRevision = channelService.getFutureRevision(null);
        if (provisioningConstraints != null) {
            for (ProvisioningConstraint provisioningConstraint : provisioningConstraints) {
                provisioningConstraint.setProductBundle(bundle);
                provisioningConstraint.setRevision(futureRevision);
                save(provisioningConstraint);
            }
        }
        saveProductBundleChargesOnCreate(bundle, recurringCharges, oneTimeCharges);
        return bundle;
    }

    /**
     * Builds an unsaved component of the given kind, attributed to the acting user, with the
     * description "Inital version" that is also used for new components elsewhere.
     */
    private RateCardComponent newRateCardComponent(RateCard rateCard, boolean recurring) {
        RateCardComponent rcc = new RateCardComponent();
        rcc.setRateCard(rateCard);
        rcc.setRecurring(recurring);
        rcc.setDescription("Inital version");
        rcc.setCreatedBy(actorService.getActor());
        rcc.setUpdatedBy(actorService.getActor());
        return rcc;
    }

    /**
     * Example: for {os: {linux, windows}} against a bundle holding only os INCLUDES windows, linux
     * fails and windows passes, so the bundle is valid. Adding {zone: {a}}, which no constraint
     * names, changes nothing.
     */
    @Override
    @Transactional
    public boolean isValidBundleForGivenDiscriminators(ProductBundleRevision bundleRevision, Map<String, Set<String>> discriminators) {
        if (discriminators == null || discriminators.size() == 0) {
            return true;
        }
        List<ProvisioningConstraint> provisioningConstraints = bundleRevision.getProvisioningConstraints();
        // Each discriminator is valid when one of its values passes the single value check; the
        // bundle is valid when every discriminator is. A discriminator without values is not
        // checked.
        for (Entry<String, Set<String>> entry : discriminators.entrySet()) {
            if (entry.getValue() == null || entry.getValue().size() == 0) {
                continue;
            }
            boolean isValidValue = false;
            for (String value : entry.getValue()) {
                Map<String, String> discriminator = new HashMap<String, String>();
                discriminator.put(entry.getKey(), value);
                if (isValidBundleForGivenDiscriminators(provisioningConstraints, discriminator)) {
                    isValidValue = true;
                    break;
                }
            }
            if (!isValidValue) {
                return false;
            }
        }
        return true;
    }

    @Transactional
    public void addBundleToChannel(Channel channel, ProductBundle productBundle) {
        Catalog catalog = channel.getCatalog();
        // The catalog entry and copied charges go into the channel's own future revision, so it
        // must have one.
        Revision futureRevision = channelService.getFutureRevision(channel);

        // A bundle appears at most once in a catalog: a removed entry is taken up again, and a
        // bundle already in the catalog is left as it is.
        CatalogProductBundle catalogProductBundle = catalogProductBundleDAO.findByBundleAndCatalog(catalog, productBundle);
        if (catalogProductBundle == null) {
            catalogProductBundle = new CatalogProductBundle();
            catalogProductBundle.setCatalog(catalog);
            catalogProductBundle.setProductBundle(productBundle);
        } else if (catalogProductBundle.getRemovedBy() == null && catalogProductBundle.getRemoved() == null) {
            return;
        }
        catalogProductBundle.setRevision(futureRevision);
        catalogProductBundle.setStartDate(new Date());
        catalogProductBundle.setRemoved(null);
        catalogProductBundle.setRemovedBy(null);
        channelService.save(catalogProductBundle);

        // The channel is offered the bundle at the reference price book's prices, in the currencies
        // its catalog supports, unless it already holds charges for the bundle.
        ChannelRevision channelRevision = channelService.getChannelRevision(channel, futureRevision.getStartDate(), true);
        // A bundle already priced in the channel's future revision keeps its charges.
        if (channelRevision != null && channelRevision.getProductBundleRevisionsMap().get(productBundle) != null) {
            return;
        }
        // The reference prices are read at the start of the reference current revision. When that
        // gives a miss or no charges, they are read at the start of the reference future revision
        // instead.
        ProductBundleRevision referenceBundleRevision = getProductBundleRevision(productBundle, channelService.getCurrentRevision(null).getStartDate(), null);
        if (referenceBundleRevision == null || referenceBundleRevision.getRateCardCharges().size() == 0) {
            referenceBundleRevision = getProductBundleRevision(productBundle, channelService.getFutureRevision(null).getStartDate(), null);
        }
        if (referenceBundleRevision == null) {
            return;
        }
        // Only currencies the catalog supports are copied, each with the reference component and
        // price. Example: reference USD 10, EUR 9 and JPY 1000 in a catalog supporting USD and EUR
        // become two catalog charges, USD 10 and EUR 9.
        List<CurrencyValue> channelCurrencyValues = catalog.getSupportedCurrencyValuesByOrder();
        for (RateCardCharge referenceCharge : referenceBundleRevision.getRateCardCharges()) {
            if (channelCurrencyValues.contains(referenceCharge.getCurrencyValue())) {
                RateCardCharge charge = new RateCardCharge();
                charge.setCatalog(catalog);
                charge.setRateCardComponent(referenceCharge.getRateCardComponent());
                charge.setCurrencyValue(referenceCharge.getCurrencyValue());
                charge.setPrice(referenceCharge.getPrice());
                charge.setRevision(futureRevision);
                saveRateCardCharge(charge);
            }
        }
    }

    @Transactional
    public void addBundlesToChannel(Channel channel, List<ProductBundle> productBundles) {
        // Bundles are added one at a time in list order; each one is skipped or re-added as
        // addBundleToChannel decides.
        for (ProductBundle productBundle : productBundles) {
            addBundleToChannel(channel, productBundle);
        }
    }

    @Transactional
    public void updatePriceForBundle(ProductBundle bundle, Channel channel, CurrencyValue currencyValue, BigDecimal price, Revision originalRevision, boolean isOneTimeCharge) {
        // Not a planned change, so the price goes into the given revision, or the channel's
        // current one when none is given.
        updatePriceForBundle(bundle, channel, currencyValue, price, originalRevision, isOneTimeCharge, false);
    }

    @Transactional
    public void updatePriceForBundle(ProductBundle bundle, Channel channel, CurrencyValue currencyValue, BigDecimal price, Revision originalRevision, boolean isOneTimeCharge, boolean isPlanningProductBundleRevision) {
        // A planned price goes into the future revision of the channel (of the reference price
        // book when no channel is given); otherwise into the given revision, by default the
        // current one.
        Revision revision = originalRevision;
        if (isPlanningProductBundleRevision) {
            revision = channelService.getFutureRevision(channel);
        } else if (revision == null) {
            revision = channelService.getCurrentRevision(channel);
        }

        RateCard rateCard = bundle.getRateCard();
        RateCardComponent component = null;
        // A one-time charge takes a non-recurring component and any other charge a recurring one.
        // If several match, the last one wins.
        for (RateCardComponent rcc : rateCard.getRateCardComponents()) {
            if (rcc.isRecurring() != isOneTimeCharge) {
                component = rcc;
            }
        }
        if (component == null) {
            // A missing component is created and saved directly, before any charge refers to it.
            component = newRateCardComponent(rateCard, !isOneTimeCharge);
            rateCard.getRateCardComponents().add(component);
            channelDAO.saveGenericEntity(component);
        }

        // The charge of the component in that currency is repriced when it belongs to the revision
        // itself; a charge of an earlier revision stays, and a new charge is written into the
        // revision.
        RateCardCharge existingCharge = null;
        // The existing charge is looked up in the channel revision at the target revision's start.
        // If several charges of the component share the currency, the last one counts.
        ChannelRevision channelRevision = channelService.getChannelRevision(channel, revision.getStartDate(), true);
        ProductBundleRevision productBundleRevision = channelRevision == null ? null : channelRevision.getProductBundleRevisionsMap().get(bundle);
        if (productBundleRevision != null) {
            for (RateCardCharge charge : productBundleRevision.getRateCardCharges()) {
                if (charge.getRateCardComponent().equals(component) && charge.getCurrencyValue().equals(currencyValue)) {
                    existingCharge = charge;
                }
            }
        }
        // An equal price returns before any write or cache clear. BigDecimal.equals compares
        // scale, so 10.00 replacing 10.0 is treated as a change.
        if (existingCharge != null && existingCharge.getPrice().equals(price)) {
            return;
        }
        if (existingCharge != null && existingCharge.getRevision().getId().equals(revision.getId())) {
            existingCharge.setPrice(price);
            saveRateCardCharge(existingCharge);
        } else {
            RateCardCharge charge = new RateCardCharge();
            charge.setCatalog(channel == null ? null : channel.getCatalog());
            charge.setRateCardComponent(component);
            charge.setCurrencyValue(currencyValue);
            charge.setPrice(price);
            charge.setRevision(revision);
            saveRateCardCharge(charge);
        }
        // A price of the current revision is cached under the dates it was asked for, so the whole
        // cache is cleared.
        channelService.clearCache(true, null, null);
    }

    /**
     * Every change is written into the reference future revision.
     */
    @Transactional
    public void updateProvisioningConstraints(ProductBundle bundle, String path, AssociationType associationType, String value, String command, String id) {
        Revision futureRevision = channelService.getFutureRevision(null);
        // The command "delete" (or "remove") removes the constraint with the given id; with an id
        // and any other command that constraint is replaced by the one given; without an id the
        // constraint given is added.
        if (StringUtils.isNotBlank(id)) {
            // The constraint's siblings in the same component are carried forward without it, and
            // then the constraint itself is removed, in place or through a removal row.
            ProvisioningConstraint provisioningConstraint = findProvisioningConstraint(id);
            List<Long> removedIds = new ArrayList<Long>();
            removedIds.add(provisioningConstraint.getId());
            carryConstraintsToFutureRevision(bundle, provisioningConstraint.getComponentName(), futureRevision, removedIds);
            removeProvisioningConstraint(provisioningConstraint, futureRevision);
            if ("delete".equalsIgnoreCase(command) || "remove".equalsIgnoreCase(command)) {
                return;
            }
        }
        // Before the new constraint is added, the other constraints of its component are carried
        // into the future revision. The carry skips constraints that already belong to that
        // revision.
        carryConstraintsToFutureRevision(bundle, path, futureRevision, new ArrayList<Long>());
        ProvisioningConstraint provisioningConstraint = new ProvisioningConstraint();
        provisioningConstraint.setProductBundle(bundle);
        provisioningConstraint.setComponentName(path);
        provisioningConstraint.setAssociation(associationType);
        provisioningConstraint.setValue(value);
        provisioningConstraint.setRevision(futureRevision);
        save(provisioningConstraint);
    }

    /**
     * Only constraints whose id, as a string, appears in idsTobeDeleted are removed. Each affected
     * component is carried forward once, before any removal, with all removed ids excluded.
     * Example: removing ids 3 and 5 of component os, alongside kept constraint 4 of os, copies 4
     * into the future revision and removes 3 and 5.
     */
    @Transactional
    public void removeProvisioningConstraints(List<ProvisioningConstraint> provisioningConstraints, List<String> idsTobeDeleted, ProductBundle productBundle) {
        Revision futureRevision = channelService.getFutureRevision(null);
        List<ProvisioningConstraint> removedConstraints = new ArrayList<ProvisioningConstraint>();
        List<Long> removedIds = new ArrayList<Long>();
        for (ProvisioningConstraint provisioningConstraint : provisioningConstraints) {
            if (idsTobeDeleted.contains(String.valueOf(provisioningConstraint.getId()))) {
                removedConstraints.add(provisioningConstraint);
                removedIds.add(provisioningConstraint.getId());
            }
        }
        List<String> componentNames = new ArrayList<String>();
        for (ProvisioningConstraint provisioningConstraint : removedConstraints) {
            if (!componentNames.contains(provisioningConstraint.getComponentName())) {
                componentNames.add(provisioningConstraint.getComponentName());
                carryConstraintsToFutureRevision(productBundle, provisioningConstraint.getComponentName(), futureRevision, removedIds);
            }
        }
        for (ProvisioningConstraint provisioningConstraint : removedConstraints) {
            removeProvisioningConstraint(provisioningConstraint, futureRevision);
        }
    }

    /**
     * The latest revision holding constraints of a component stands for all the bundle's
     * constraints of that component. Before one of them changes in the future revision, the others
     * of earlier revisions (but those whose ids are given) are copied into it.
     */
    private void carryConstraintsToFutureRevision(ProductBundle bundle, String componentName, Revision futureRevision, List<Long> excludedIds) {
        // The bundle is read from the reference price book at the future revision's start. A null
        // result ends the carry.
        ProductBundleRevision productBundleRevision = getProductBundleRevision(bundle, futureRevision.getStartDate(), null);
        if (productBundleRevision == null) {
            return;
        }
        for (ProvisioningConstraint provisioningConstraint : new ArrayList<ProvisioningConstraint>(productBundleRevision.getProvisioningConstraints())) {
            // A constraint is copied only when it is of the named component, is not excluded, and
            // is not already in the future revision. Copies get the acting user through the save
            // path, not the original's creator.
            if (!provisioningConstraint.getComponentName().equals(componentName) || excludedIds.contains(provisioningConstraint.getId())
                    || provisioningConstraint.getRevision().getId().equals(futureRevision.getId())) {
                continue;
            }
            ProvisioningConstraint newProvisioningConstraint = new ProvisioningConstraint();
            newProvisioningConstraint.setProductBundle(bundle);
            newProvisioningConstraint.setComponentName(provisioningConstraint.getComponentName());
            newProvisioningConstraint.setAssociation(provisioningConstraint.getAssociation());
            newProvisioningConstraint.setValue(provisioningConstraint.getValue());
            newProvisioningConstraint.setRevision(futureRevision);
            save(newProvisioningConstraint);
        }
    }

    /**
     * As with entitlements: a constraint of the future revision is marked removed in place, one of
     * an earlier revision gets a removal copy in the future revision.
     */
    private void removeProvisioningConstraint(ProvisioningConstraint provisioningConstraint, Revision futureRevision) {
        // Revisions are compared by id. The removal row copies the component, association and
        // value, so readers can match it with the row it removes.
        if (provisioningConstraint.getRevision().getId().equals(futureRevision.getId())) {
            provisioningConstraint.setRemovedBy(actorService.getActor());
            save(provisioningConstraint);
        } else {
            ProvisioningConstraint newProvisioningConstraint = new ProvisioningConstraint();
            newProvisioningConstraint.setProductBundle(provisioningConstraint.getProductBundle());
            newProvisioningConstraint.setComponentName(provisioningConstraint.getComponentName());
            newProvisioningConstraint.setAssociation(provisioningConstraint.getAssociation());
            newProvisioningConstraint.setValue(provisioningConstraint.getValue());
            newProvisioningConstraint.setRevision(futureRevision);
            newProvisioningConstraint.setRemovedBy(actorService.getActor());
            save(newProvisioningConstraint);
        }
    }

    @Transactional
    public List<ProductBundleRevision> listAnonymousProductBundleRevisions(ServiceInstance serviceInstance, ServiceResourceType resourceType, Map<String, Set<String>> attributes, Map<String, Set<String>> discriminators, User user, Locale locale, Channel channel, CurrencyValue currencyValue) {
        // Uses the given channel's current revision and currency. attributes act as service
        // discriminators and discriminators as filters, and future revisions are not included.
        Revision revision = channelService.getCurrentRevision(channel);
        return getProductBundleRevisions(serviceInstance, resourceType, attributes, discriminators, user, locale, channel, currencyValue, revision, false);
    }

    @Transactional
    public Map<Subscription, ProductBundleRevision> getSubscriptionProductBundleRevisionByServiceInstance(String serviceInstanceUuid, String channelUuid, Tenant currentTenant, User currentUser) {
        Map<Subscription, ProductBundleRevision> subscriptionBundleRevisions = new LinkedHashMap<Subscription, ProductBundleRevision>();
        Channel channel = channelService.getChannel(channelUuid);
        ChannelRevision channelRevision = channelService.getCurrentChannelRevision(channel, true);

        // The tenant owner sees all the tenant's subscriptions, any other user only his own.
        User subscriber = null;
        // With no current user, the subscriber stays null as well, so the whole tenant's
        // subscriptions are listed.
        if (currentUser != null && !currentUser.equals(currentTenant.getOwner())) {
            subscriber = currentUser;
        }
        // All states are requested. Subscriptions without a bundle or service instance, or of
        // another service instance, are dropped. The map keeps the DAO's order, and a bundle
        // missing from the channel's current revision maps to null.
        List<Subscription> subscriptions = subscriptionDAO.getSubscriptionsByState(currentTenant, subscriber, null, null, null, null, null);
        for (Subscription subscription : subscriptions) {
            if (subscription.getProductBundle() == null || subscription.getServiceInstance() == null
                    || !subscription.getServiceInstance().getUuid().equals(serviceInstanceUuid)) {
                continue;
            }
            ProductBundleRevision productBundleRevision = null;
            if (channelRevision != null) {
                productBundleRevision = channelRevision.getProductBundleRevisionsMap().get(subscription.getProductBundle());
            }
            subscriptionBundleRevisions.put(subscription, productBundleRevision);
        }
        return subscriptionBundleRevisions;
    }

    /**
     * Returns an empty list when the channel has no revision at the date or the bundle is absent
     * from it.
     */
    @Transactional
    public List<Entitlement> listEntitlements(ProductBundle productBundle, Date catalogRevisionDate, Channel channel, Integer page, Integer perPage) {
        List<Entitlement> entitlements = new ArrayList<Entitlement>();
        ChannelRevision channelRevision = channelService.getChannelRevision(channel, catalogRevisionDate, true);
        if (channelRevision == null || channelRevision.getProductBundleRevisionsMap().get(productBundle) == null) {
            return entitlements;
        }
        entitlements.addAll(channelRevision.getProductBundleRevisionsMap().get(productBundle).getEntitlements());
        // Paged as the bundles are: page numbers start at 1, and no page size lists them all.
        if (perPage != null && perPage > 0) {
            // Example: with 25 entitlements and perPage 10, page 3 returns the five from index 20,
            // and page 4 (index 30) returns an empty list. A page that is null or below 1 is read
            // as the first page.
            int fromIndex = (page != null && page > 0) ? (page - 1) * perPage : 0;
            if (fromIndex >= entitlements.size()) {
                return new ArrayList<Entitlement>();
            }
            return new ArrayList<Entitlement>(entitlements.subList(fromIndex, Math.min(fromIndex + perPage, entitlements.size())));
        }
        return entitlements;
    }

    /**
     * Returns the products priced in the channel revision at the date that are not removed, not
     * already entitled in the bundle, and of the bundle's service instance. A bundle with no
     * service instance id allows products of any service instance. An empty list is returned when
     * the channel has no revision at that date.
     */
    @Transactional
    public List<Product> getAllowedProductsForEntitlementsInProductBundle(ProductBundle productBundle, Date catalogRevisionDate, Channel channel) {
        List<Product> allowedProducts = new ArrayList<Product>();
        ChannelRevision channelRevision = channelService.getChannelRevision(channel, catalogRevisionDate, true);
        if (channelRevision == null) {
            return allowedProducts;
        }
        List<Product> entitledProducts = new ArrayList<Product>();
        ProductBundleRevision productBundleRevision = channelRevision.getProductBundleRevisionsMap().get(productBundle);
        if (productBundleRevision != null) {
            for (Entitlement entitlement : productBundleRevision.getEntitlements()) {
                entitledProducts.add(entitlement.getProduct());
            }
        }
        // Products of the bundle's service instance that are priced at that revision, not removed
        // and not yet entitled in the bundle.
        for (ProductRevision productRevision : channelRevision.getProductRevisions()) {
            Product product = productRevision.getProduct();
            if (product.getRemoved() != null || entitledProducts.contains(product)) {
                continue;
            }
            if (productBundle.getServiceInstanceId() != null && !productBundle.getServiceInstanceId().equals(product.getServiceInstance())) {
                continue;
            }
            allowedProducts.add(product);
        }
        return allowedProducts;
    }
}
