package com.galvedex.persistence.hibernate;

import com.galvedex.model.CatalogProductBundle;
import com.galvedex.model.Channel;
import com.galvedex.model.ChannelReferenceCatalogRevision;
import com.galvedex.model.ChannelRevision;
import com.galvedex.model.Entitlement;
import com.galvedex.model.MediationRule;
import com.galvedex.model.Product;
import com.galvedex.model.ProductBundle;
import com.galvedex.model.ProductBundleRevision;
import com.galvedex.model.ProductCharge;
import com.galvedex.model.ProductRevision;
import com.galvedex.model.ProvisioningConstraint;
import com.galvedex.model.RateCardCharge;
import com.galvedex.model.Revision;
import com.galvedex.persistence.ChannelDAO;
import com.galvedex.persistence.ProductBundleDAO;
import com.galvedex.persistence.ProductDAO;
import com.galvedex.persistence.RevisionDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of {@link ChannelDAO} to do database dependent operations for the entity
 * {@link Channel}.
 */
@Repository("channelDAO")
public class ChannelDAOImpl extends GenericHibernateDAO<Channel> implements ChannelDAO {

    @Autowired
    private ProductDAO pdao;

    @Autowired
    private ProductBundleDAO pbdao;

    @Autowired
    private RevisionDAO revisionDAO;

    /**
     * Looks up a channel by its uuid and leaves soft-deleted channels out of the match.
     */
    @Override
    public Channel findByParam(String param) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("uuid", param);
        return findDistinctByCriteriaExcludingSoftDeleted(conditions);
    }

    /**
     * Matches the name case-insensitively through the "_ilike" suffix, so "Retail" and "retail"
     * resolve to the same channel.
     */
    @Override
    public Channel findByName(String name) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("name_ilike", name);
        return findDistinctByCriteriaExcludingSoftDeleted(conditions);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Channel> findByProductBundle(SearchParams params, ProductBundle bundle) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        // A channel qualifies when its catalog holds the bundle through a link that has not been
        // removed, and the channel itself is not removed.
        String query = "FROM Channel WHERE catalog IN (SELECT catalog FROM CatalogProductBundle WHERE  productBundle = :bundle and removedBy is null) and removed is null";
        parameters.put("bundle", bundle);
        return findByQuery(query, parameters, params);
    }

    /**
     * To get all the catalogProductBundle linked to the channel given as on the revision given.
     * 
     * @param channel
     *            channel for which the catalogProductBundle linked to it needs to be returned
     * @param revision
     *            revision of the channel at which the catalogProductBundles needs to be returned.
     * @return list of catalog product bundles for the channel given as on the revision given.
     */
    private List<CatalogProductBundle> getCatalogProductBundles(Channel channel, Revision revision) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        StringBuffer query = new StringBuffer();
        parameters.put("revisionId", revision.getId());
        parameters.put("catalog", channel.getCatalog());
        // For each bundle in the catalog, keeps only the link row with the highest revision id at
        // or below the given revision. Links whose latest row is removed drop out, so an earlier
        // live row does not come back.
        query.append("from CatalogProductBundle cpb where (cpb.productBundle, cpb.catalog, cpb.revision.id) in ( "
                + "select productBundle, catalog,  max(revision.id) from CatalogProductBundle where catalog = :catalog and "
                + " revision.id <= :revisionId group by productBundle, catalog) and cpb.removedBy is null");
        List<CatalogProductBundle> catalogProductBundles = (List<CatalogProductBundle>) findGenericObjectsByQuery(
                query.toString(), parameters, null);
        return catalogProductBundles;
    }

    /**
     * To get all the {@link Entitlement} for the product bundle and revision given.
     * 
     * @param productBundle
     *            product bundle for which entitlements needs to be found
     * @param revision
     *            revision at which the entitlement needs to be found
     * @return list of entitlements for the product bundle and revision given.
     */
    private List<Entitlement> getEntitlementsForTheProductBundleAndRevisionGiven(ProductBundle productBundle,
            Revision revision, List<Entitlement> entitlements) {
        List<Entitlement> bundleEntitlements = new ArrayList<Entitlement>();
        // Filters the preloaded list in memory, so a query is not needed per bundle. The revision
        // argument plays no part in the match.
        for (Entitlement entitlement : entitlements) {
            if (entitlement.getProductBundle().equals(productBundle)) {
                bundleEntitlements.add(entitlement);
            }
        }
        return bundleEntitlements;
    }

    /**
     * To find all the {@link Entitlement} for the revision given.
     * 
     * @param revision
     *            revision at which the entitlements needs to be found.
     * @return list of all the available entitlements in the system for the revision given.
     */
    private List<Entitlement> findAllEntitlementsForRevision(Revision revision) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        StringBuffer query = new StringBuffer();
        parameters.put("revisionId", revision.getId());
        query
                .append("from Entitlement ent where (ent.productBundle, ent.product, ent.revision.id) in "
                        + " (select productBundle, product, max(revision.id) from Entitlement where product=ent.product and revision.id <=:revisionId group by productBundle, product) and "
                        + " ent.removedBy is null");
        List<Entitlement> entitlements = (List<Entitlement>) findGenericObjectsByQuery(query.toString(),
                parameters, null);
        return entitlements;
    }

    /**
     * To get all the productbundle charges for the product bundle and revision given.
     * 
     * @param productBundle
     *            product bundle for which the {@link RateCardCharge} needs to be found.
     * @param revision
     *            revision at which the charge needs to be found.
     * @return list of product bundle charges for the product bundle and revision given.
     */
    private List<RateCardCharge> getProductBundleChargesForTheProductBundleAndRevisionGiven(
            ProductBundle productBundle, Revision revision, Channel channel, List<RateCardCharge> charges) {
        List<RateCardCharge> rateCardCharges = new ArrayList<RateCardCharge>();
        // Without a rate card or with no rate card components, the bundle gets an empty list, and
        // the caller then drops the bundle.
        if (productBundle.getRateCard() != null && productBundle.getRateCard().getRateCardComponents() != null
                && productBundle.getRateCard().getRateCardComponents().size() != 0) {
            for (RateCardCharge rateCardCharge : charges) {
                if (rateCardCharge.getRateCardComponent().getRateCard().getProductBundle().equals(productBundle)) {
                    rateCardCharges.add(rateCardCharge);
                }
            }
            return rateCardCharges;

        } else {
            return rateCardCharges;
        }
    }

    /**
     * For the revision give, to get all the RateCardChargeCharge for that revision.
     * 
     * @param revision
     *            revision for which the RateCardCharge needs to be found.
     * @return list of all the RateCardCharges at the revision given.
     */
    private List<RateCardCharge> getAllProductBundleChargesForRevisionGiven(Revision revision, Channel channel) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        StringBuffer query = new StringBuffer();
        parameters.put("revisionId", revision.getId());
        // With no channel, only rows whose catalog is null are read. With a channel, only that
        // catalog's rows are read, so the two never mix.
        if (channel == null) {
            // The latest row is taken per component and currency, so a component priced in two
            // currencies gives two charges.
            query.append("from RateCardCharge rcc where (rcc.rateCardComponent, rcc.revision.id, rcc.currencyValue )  in (select rateCardComponent, max(revision.id), currencyValue from RateCardCharge where  revision.id <= :revisionId and catalog is null  group by catalog, rateCardComponent, currencyValue) and rcc.catalog is null ");
        } else {
            parameters.put("catalog", channel.getCatalog());
            query.append("from RateCardCharge rcc where (rcc.rateCardComponent, rcc.revision.id, rcc.currencyValue)  in (select rateCardComponent, max(revision.id), currencyValue from RateCardCharge where  revision.id <= :revisionId and catalog = :catalog  group by catalog, rateCardComponent, currencyValue) and rcc.catalog = :catalog");
        }
        return (List<RateCardCharge>) findGenericObjectsByQuery(query.toString(), parameters, null);
    }

    /**
     * To get all the {@link ProvisioningConstraint} for the product bundle and revision given.
     * 
     * @param productBundle
     *            product bundle for which the ProvisioningConstraint need to be found.
     * @param revision
     *            revision at which the ProvisioningConstraint needs to be found.
     * @return list of provisioning constraint for the product bundle and revision given.
     */
    private List<ProvisioningConstraint> getProvisioningConstraintsForTheProductBundleAndRevisionGiven(
            ProductBundle productBundle, Revision revision,
            List<ProvisioningConstraint> provisioningConstraints) {
        List<ProvisioningConstraint> bundleProvisioningConstraint = new ArrayList<ProvisioningConstraint>();
        for (ProvisioningConstraint provisioningConstraint : provisioningConstraints) {
            if (provisioningConstraint.getProductBundle().equals(productBundle)) {
                bundleProvisioningConstraint.add(provisioningConstraint);
            }
        }
        return bundleProvisioningConstraint;
    }

    /**
     * For the revision give, to get all the multiple {@link ProvisioningConstraint} for that
     * revision.
     * 
     * @param revision
     *            revision for which the ProvisioningConstraint needs to be found.
     * @return list of all the ProvisioningConstraint at the revision given.
     */
    private List<ProvisioningConstraint> getAllProvisioningConstraintsForTheRevisionGiven(Revision revision) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        StringBuffer query = new StringBuffer();
        parameters.put("revisionId", revision.getId());
        // The latest row is taken per bundle and component name, and it is kept only when it is
        // not removed.
        query.append("from ProvisioningConstraint provcon where (provcon.productBundle, provcon.revision.id, provcon.componentName) in "
                + "(select productBundle, max(revision.id), componentName from  ProvisioningConstraint where revision.id <= :revisionId and "
                + " componentName=provcon.componentName group by productBundle, componentName) and provcon.removedBy is null");
        List<ProvisioningConstraint> provisioningConstraint = (List<ProvisioningConstraint>) findGenericObjectsByQuery(
                query.toString(), parameters, null);
        return provisioningConstraint;
    }

    /**
     * To get all the {@link MediationRule} for the product and revision given.
     * 
     * @param product
     *            product for which the mediation rules needs to be found.
     * @param revision
     *            revision at which the mediation rules needs to be found
     * @return list of all the mediation rule for the product and revision given.
     */
    private List<MediationRule> getMediationRulesForTheProductAndRevisionGiven(Product product,
            Revision revision, List<MediationRule> mediationRules) {
        List<MediationRule> productMediationRules = new ArrayList<MediationRule>();
        for (MediationRule mediationRule : mediationRules) {
            if (mediationRule.getProduct().equals(product)) {
                productMediationRules.add(mediationRule);
            }
        }
        return productMediationRules;
    }

    /**
     * To find all the {@link MediationRule} for the revision given.
     * 
     * @param revision
     *            for which the mediation rules needs to be found.
     * @return list fo all the mediation rules for the revision given.
     */
    private List<MediationRule> getAllMediationRulesForTheRevisionGiven(Revision revision) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        StringBuffer query = new StringBuffer();
        parameters.put("revisionId", revision.getId());
        query
                .append("from MediationRule mr where (mr.product, mr.revision.id) in "
                        + " (select product, max(revision.id) from MediationRule where  revision.id <= :revisionId and serviceUsageType = mr.serviceUsageType "
                        + " and (serviceInstance = mr.serviceInstance or (serviceInstance is null and mr.serviceInstance is null)) "
                        + " group by product, serviceUsageType, serviceInstance)  and mr.removedBy is null");
        List<MediationRule> mediationRules = (List<MediationRule>) findGenericObjectsByQuery(query.toString(),
                parameters, null);
        return mediationRules;
    }

    /**
     * To get all the {@link ProductCharge} associated with the product and revision given.
     * 
     * @param product
     *            product for which the charge needs to be found.
     * @param revision
     *            revision at which the product charge needs to be found.
     * @return list of product charges for the product and revision given.
     */
    private List<ProductCharge> getProductChargesForTheProductAndRevisionGiven(Product product,
            Revision revision, Channel channel, List<ProductCharge> charges) {
        List<ProductCharge> productCharges = new ArrayList<ProductCharge>();
        for (ProductCharge charge : charges) {
            if (charge.getProduct().equals(product)) {
                productCharges.add(charge);
            }
        }
        return productCharges;
    }

    /**
     * For the Revision given , finds all the productCharges present in that revision.
     * 
     * @param revision
     *            revision for which product charges needs to be found.
     * @return list of all the productCharges at the revision given.
     */
    private List<ProductCharge> getAllProductChargesRevisionGiven(Revision revision, Channel channel) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        StringBuffer query = new StringBuffer();
        parameters.put("revisionId", revision.getId());
        if (channel == null) {
            query
                    .append("from ProductCharge pc where (pc.product, pc.revision.id, pc.currencyValue) in "
                            + " (select product, max(revision.id), currencyValue from ProductCharge where  revision.id <= :revisionId and catalog is null"
                            + " group by catalog, product, currencyValue) and pc.catalog is null");

        } else {
            parameters.put("catalog", channel.getCatalog());
            query
                    .append("from ProductCharge pc where (pc.product, pc.revision.id, pc.currencyValue) in "
                            + " (select product, max(revision.id) , currencyValue from ProductCharge where  revision.id <= :revisionId and catalog = :catalog "
                            + " group by catalog, product, currencyValue)  and pc.catalog = :catalog");
        }
        List<ProductCharge> productCharges = (List<ProductCharge>) findGenericObjectsByQuery(query.toString(),
                parameters, null);
        return productCharges;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ChannelRevision getChannelRevision(Channel channel, Date date) {
        ChannelRevision channelRevision = new ChannelRevision();
        channelRevision.setChannel(channel);
        List<ProductBundleRevision> productBundleRevisions = new ArrayList<ProductBundleRevision>();
        List<ProductRevision> productRevisions = new ArrayList<ProductRevision>();
        // Resolves the channel's revision in effect at the date. With neither a dated nor a
        // current revision, it falls back to the future revision, and it returns null when none
        // exists.
        Revision channelSpecificRevision = revisionDAO.getRevisionForTheDateGiven(date, channel);

        if (channelSpecificRevision == null && revisionDAO.getCurrentRevision(channel) == null) {
            channelSpecificRevision = revisionDAO.getFutureRevision(channel);
        }

        if (channelSpecificRevision == null) {
            return null;
        }

        channelRevision.setRevision(channelSpecificRevision);
        Revision channelReferenceCatalogSpecificRevision = channelSpecificRevision;

        // Entitlements, constraints, mediation rules and the product list are read at the
        // reference catalog revision. Charges are read at the channel's own revision. A null
        // channel uses the same revision for both.
        if (channel != null) {
            // Throws NullPointerException if no reference catalog mapping exists for this channel
            // and revision.
            channelReferenceCatalogSpecificRevision = getChannelReferenceCatalogRevision(channel,
                    channelSpecificRevision).getReferenceCatalogRevision();
        }

        // Every candidate is loaded once up front and then filtered per bundle or product, to
        // avoid a query for each item.
        List<Entitlement> entitlements = findAllEntitlementsForRevision(channelReferenceCatalogSpecificRevision);
        List<ProvisioningConstraint> provisioningConstraints = getAllProvisioningConstraintsForTheRevisionGiven(channelReferenceCatalogSpecificRevision);
        List<RateCardCharge> rateCardCharges = getAllProductBundleChargesForRevisionGiven(
                channelSpecificRevision, channel);
        if (channel != null) {
            for (CatalogProductBundle cpb : getCatalogProductBundles(channel, channelSpecificRevision)) {
                ProductBundleRevision productBundleRevision = getProductBundleRevision(cpb.getProductBundle(),
                        channelReferenceCatalogSpecificRevision, channelSpecificRevision, channel, entitlements,
                        provisioningConstraints, rateCardCharges);

                if (productBundleRevision != null) {
                    productBundleRevisions.add(productBundleRevision);
                    channelRevision.getProductBundleRevisionsMap().put(
                            productBundleRevision.getProductBundle(), productBundleRevision);
                }
            }
        } else {
            // With no channel, all bundles that are not soft-deleted are considered, not just one
            // catalog's bundles.
            for (ProductBundle productBundle : pbdao.findByCriteriaExcludingSoftDeleted(new SearchParams(),
                    new HashMap<String, Object>())) {

                ProductBundleRevision productBundleRevision = getProductBundleRevision(productBundle,
                        channelReferenceCatalogSpecificRevision, channelSpecificRevision, channel, entitlements,
                        provisioningConstraints, rateCardCharges);

                if (productBundleRevision != null) {
                    productBundleRevisions.add(productBundleRevision);
                    channelRevision.getProductBundleRevisionsMap().put(
                            productBundleRevision.getProductBundle(), productBundleRevision);
                }

            }
        }
        channelRevision.setProductBundleRevisions(productBundleRevisions);
        List<MediationRule> mediationRules = getAllMediationRulesForTheRevisionGiven(channelReferenceCatalogSpecificRevision);
        List<ProductCharge> productCharges = getAllProductChargesRevisionGiven(channelSpecificRevision, channel);
        // Products with no charge at the revision are left out of both the list and the map.
        for (Product product : pdao.listProductsForTheRevisionGiven(new SearchParams(),
                new HashMap<String, Object>(), channelReferenceCatalogSpecificRevision, null, null)) {
            ProductRevision productRevision = getProductRevision(product,
                    channelReferenceCatalogSpecificRevision, channelSpecificRevision, channel, mediationRules,
                    productCharges);
            if (productRevision != null) {
                productRevisions.add(productRevision);
                channelRevision.getProductRevisionsMap().put(productRevision.getProduct(), productRevision);
            }
        }
        channelRevision.setProductRevisions(productRevisions);
        return channelRevision;
    }

    private ProductBundleRevision getProductBundleRevision(ProductBundle productBundle,
            Revision channelReferenceCatalogSpecificRevision, Revision channelSpecificRevision,
            Channel channel, List<Entitlement> entitlements,
            List<ProvisioningConstraint> provisioningConstraints, List<RateCardCharge> rateCardCharges) {
        ProductBundleRevision productBundleRevision = new ProductBundleRevision();
        productBundleRevision.setProductBundle(productBundle);
        productBundleRevision.setRevision(channelSpecificRevision);
        productBundleRevision.setEntitlements(getEntitlementsForTheProductBundleAndRevisionGiven(productBundle,
                channelReferenceCatalogSpecificRevision, entitlements));
        productBundleRevision
                .setProvisioningConstraints(getProvisioningConstraintsForTheProductBundleAndRevisionGiven(
                        productBundle, channelReferenceCatalogSpecificRevision, provisioningConstraints));

        List<RateCardCharge> charges = getProductBundleChargesForTheProductBundleAndRevisionGiven(
                productBundle, channelSpecificRevision, channel, rateCardCharges);
        // A bundle with no rate card charge is not offered at this revision, so null is returned
        // instead of a half-filled revision.
        if (charges == null || charges.size() <= 0) {
            return null;
        } else {
            productBundleRevision.setRateCardCharges(charges);

        }
        return productBundleRevision;
    }

    private ProductRevision getProductRevision(Product product,
            Revision channelReferenceCatalogSpecificRevision, Revision channelSpecificRevision,
            Channel channel, List<MediationRule> mediationRules, List<ProductCharge> productCharges) {
        ProductRevision productRevision = new ProductRevision();
        productRevision.setProduct(product);
        productRevision.setRevision(channelSpecificRevision);
        productRevision.setMediationRules(getMediationRulesForTheProductAndRevisionGiven(product,
                channelReferenceCatalogSpecificRevision, mediationRules));
        List<ProductCharge> charges = getProductChargesForTheProductAndRevisionGiven(product,
                channelSpecificRevision, channel, productCharges);
        // As with bundles, a product without charges produces no revision.
        if (charges == null || charges.size() <= 0) {
            return null;
        } else {
            productRevision.setProductCharges(charges);

        }
        return productRevision;
    }

    @Override
    @Transactional
    public Object saveGenericEntity(Object object) {
        return save(object);
    }

    @Override
    public ChannelReferenceCatalogRevision getChannelReferenceCatalogRevision(Channel channel, Revision revision) {
        ChannelReferenceCatalogRevision channelReferenceCatalogRevision = null;
        Map<String, Object> parameters = new HashMap<String, Object>();
        StringBuffer query = new StringBuffer();
        parameters.put("revision", revision);
        parameters.put("channel", channel);
        query.append("from ChannelReferenceCatalogRevision where channel =:channel and channelRevision =:revision");
        List<ChannelReferenceCatalogRevision> channelReferenceCatalogRevisions = (List<ChannelReferenceCatalogRevision>) findGenericObjectsByQuery(
                query.toString(), parameters, null);
        // Only the first row is used if there are several. The result is null when there are none.
        if (channelReferenceCatalogRevisions.size() > 0) {
            channelReferenceCatalogRevision = channelReferenceCatalogRevisions.get(0);
        }
        return channelReferenceCatalogRevision;
    }

    @Override
    public ChannelReferenceCatalogRevision getCurrentChannelReferenceCatalogRevision(Channel channel) {
        ChannelReferenceCatalogRevision channelReferenceCatalogRevision = null;
        Map<String, Object> parameters = new HashMap<String, Object>();
        StringBuffer query = new StringBuffer();
        parameters.put("channel", channel);
        // The newest mapping for the channel is the one with the highest channel revision id.
        query
                .append("FROM ChannelReferenceCatalogRevision WHERE channel = :channel ORDER BY channelRevision.id DESC LIMIT 1 ");
        List<ChannelReferenceCatalogRevision> channelReferenceCatalogRevisions = (List<ChannelReferenceCatalogRevision>) findGenericObjectsByQuery(
                query.toString(), parameters, null);
        if (channelReferenceCatalogRevisions.size() > 0) {
            channelReferenceCatalogRevision = channelReferenceCatalogRevisions.get(0);
        }
        return channelReferenceCatalogRevision;
    }

}
