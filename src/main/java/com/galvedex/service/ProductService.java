package com.galvedex.service;

import com.galvedex.model.Catalog;
import com.galvedex.model.Category;
import com.galvedex.model.Channel;
import com.galvedex.model.CurrencyValue;
import com.galvedex.model.MediationRule;
import com.galvedex.model.MediationRuleDiscriminator;
import com.galvedex.model.Product;
import com.galvedex.model.ProductCharge;
import com.galvedex.model.ProductRevision;
import com.galvedex.model.Revision;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceResourceType;
import com.galvedex.model.ServiceUsageType;
import com.galvedex.model.User;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jettison.json.JSONArray;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.multipart.MultipartFile;

/**
 * Service gateway between controller and rating engine.<br/>
 * Provides the ability to perform essential CRUD operations on catalogs, as well as rating, mediation
 * and other related services.
 */
public interface ProductService {

    /**
     * Looks up the list of current products included in the reference Catalog that have the same Product
     * Offering as the one in the one supplied.
     * 
     * Note: Since 'all' products is a lot to return, use paged query.
     * 
     * @return the list of results or empty list if none
     */
    List<Product> listProducts(final Revision catalogRevision);

    /**
     * Looks up the list of current products included in the reference Catalog that have the same Product
     * Offering as the one in the one supplied.
     * 
     * Note: Since 'all' products is a lot to return, use paged query.
     * 
     * @return the list of results or empty list if none
     */
    List<Product> listProducts(final Integer firstResult, final Integer maxResults, final Revision catalogRevision);

    /**
     * Looks up the list of current products included in the reference Catalog using match terms.
     * 
     * @return the generated list
     */
    List<Product> listProducts(String matchTerm, Integer firstResult, Integer maxResults, Revision catalogRevision);

    /**
     * Returns the list of Product Items that the supplied Service Instance is linked to.
     */
    List<Product> listProductsByServiceInstance(final ServiceInstance serviceInstance, final Integer firstResult,
            final Integer maxResults);

    /**
     * Saves a product and return an saved product(or recent product) Before executing the task, this function verifies
     * rights permitted to the user outside of declared roles for this function.
     */
    @PreAuthorize("hasRole('ROLE_PRODUCT_CRUD')")
    Product save(Product product);

    /**
     * Locates a Product by its unique identifier.
     */
    Product locateProductById(String id);

    /**
     * Locates a complete Product by its unique identifier. This method eagerly loads all fetchable properties.
     */
    Product locateProduct(String id, boolean includeDeleted);

    /**
     * Update a product.Before executing the task, this function verifies rights permitted to the user outside of
     * declared roles for this function.
     */
    @PreAuthorize("hasRole('ROLE_PRODUCT_CRUD')")
    Product updateProduct(Product product);

    /**
     * Updating the produt sort order. Before executing the task, this function verifies rights permitted to the user
     * outside of declared roles for this function.
     * 
     * @param ids product Ids
     */
    @PreAuthorize("hasRole('ROLE_PRODUCT_CRUD')")
    void updateProductsSortOrder(final String[] ids);

    /**
     * Removes an existing product.Before executing the task, this function verifies rights permitted to the user
     * outside of declared roles for this function.
     */
    @PreAuthorize("hasRole('ROLE_PRODUCT_CRUD')")
    boolean removeProductById(String id, boolean isReplaced);

    /**
     * Locates a Product by its unique product code.
     */
    Product locateProductByCode(String code);

    /**
     * Verifies if the supplied Product code is unique
     * 
     * @param code the code to verify uniqueness
     * @return true if the code is unique and false otherwise.
     */
    boolean isCodeUnique(String code);

    /**
     * Return count of overall products defined on this service.
     */
    int getProductsCount();

    /**
     * Return number of products matching user defined catalog using match term
     */
    int getProductsCount(String matchTerm);

    /**
     * Gets all the effective product-channel charges i.e. list of revisioned product-charge maps which are
     * effective-dated (effectiveDate) to be the latest after that of other product revisions
     * 
     * @param product the product for which the charges are to be retrieved
     * @param channel the channel for which the charges are to be retrieved
     * @param effectiveDate cut-off date used to identify product revision
     */
    @PreAuthorize("hasRole('ROLE_PRODUCT_CRUD')")
    List<ProductCharge> getProductChannelCharges(Product product, Channel channel,
            Date effectiveDate);

    /**
     * Needs only ROLE_USER, unlike the list overload above, which needs ROLE_PRODUCT_CRUD. It
     * returns the single charge for one currency rather than every charge of the product in the
     * channel. Any caller with a user session can therefore read a product price through this
     * method without catalog edit rights. Tightening the role here would cut off ordinary users
     * who only need to see prices.
     */
    @PreAuthorize("hasRole('ROLE_USER')")
    ProductCharge getProductChannelCharges(Product product, Channel channel, CurrencyValue currencyValue,
            Date effectiveDate);

    /**
     * Get the price of a product for current channel.
     */
    ProductCharge getProductChannelChargesAnonymously(Product product,
                                                      Channel channel,
                                                      CurrencyValue currencyValue,
                                                      Date effectiveDate);

    /**
     * Gets all the effective charges for a product effective-dated (effectiveDate) to be the latest after that of other
     * product revisions and on top of the existing reference catalog revision.
     * 
     * @param product the product for which the charges are to be retrieved
     * @param effectiveDate the cutoff date used to identify product revision
     */
    @PreAuthorize("hasRole('ROLE_PRODUCT_CRUD')")
    List<ProductCharge> getProductCharges(Product product, Date effectiveDate);

    /**
     * Gets the next scheduled reference catalog revision that is sometime in the future.
     * 
     * @return the future-dated revision of reference catalog, if any and null otherwise.
     */
    @PreAuthorize("hasRole('ROLE_PRODUCT_CRUD')")
    Date hasPlanndedProductRevisions();

    /**
     * Get the list of revision dates of the Reference catalog associated with the account
     * 
     * @return list of Catalog Revisions.If a reference History for the current date, exist returns the list of revision
     *         dates else returns the list of revision dates along the current date.
     */
    @PreAuthorize("hasRole('ROLE_PRODUCT_CRUD')")
    List<Revision> getReferencePriceBookHistoryRevisions();

    /**
     * Plan charges for products and services provided in the lists supplied. This API takes two maps to help it with
     * patching products that exist in both maps, services that belong to subscriptions and a revision to tie all
     * together
     * 
     * @deprecated
     */
    @Deprecated
    void planCharges(Map<Product, List<ProductCharge>> paramProductChargeListMap,
            Map<Product, List<ProductCharge>> paramProductChargeListMap2, Revision revision);

    /**
     * Edit the charges for Products.
     * 
     * @param paramProductChargeListMap
     * @param paramProductChargeListMap2
     * @param revision
     */
    void editPlannedCharges(Map<Product, List<ProductCharge>> paramProductChargeListMap,
            Map<Product, List<ProductCharge>> paramProductChargeListMap2, Revision revision);

    /**
     * Get the history dates of the Reference catalog associated with the account
     * 
     * @return list of Catalog Revisions.If a reference History for the current date, exist returns the list of revision
     *         dates else returns the list of revision dates along the current date.
     */
    List<Date> getHistoryDates(Catalog catalog);

    /**
     * Sets a future date that marks the revision to SM.
     * 
     * @param futureRevisionDate sets the Future Revision Date of Reference Catalog
     */
    void setReferencePriceBookFutureRevisionDate(Date futureRevisionDate);

    /**
     * Edit Catalog revision dates.
     * 
     * @param futureRevisionDate date
     */
    void editReferencePriceBookFutureRevisionDate(Date futureRevisionDate);

    /**
     * Remove product charges that were for future pricing.
     */
    void removePlannedChargesDate();

    /**
     * Gets all product-charges associated with an Account's Reference catalog i.e. products marked <em>Effective</em>
     * along with their most recent effectively-dated charges at a given point in time.
     * 
     * @param catalog
     * @param currencyValue
     * @param effectiveDate, the cutoff date used to identify the effective utility charge at a given point in time.
     *            This effective date is typically identified based on user date or usage date.
     */
    List<ProductCharge> getEffectiveProductUtilityCharges(Catalog catalog, CurrencyValue currencyValue,
            Date effectiveDate);

    /**
     * Gets the current Reference Catalog
     * 
     * @return null if none, otherwise latest catalog object
     */
    Revision getCurrentRevision(Catalog catalog);

    /**
     * Whether this catalog has any historical revisions.
     * 
     * @return true/false whether current catalog has any historical revisions.
     */
    boolean doesReferencePriceBookHaveHistoricalRevisions();

    /**
     * Get all product-charges which are marked planned (differed) in the next revision of the Account's Reference
     * catalog
     */
    List<ProductCharge> getCatalogPlannedChargesForAllProducts(Catalog catalog);

    /**
     * Get the entire list of Catalog's Revisions, correct ordering
     * 
     * @return - list of all catalog revisions
     */
    List<Revision> getAllRevisions(Catalog catalog);

    /**
     * Using a set of Rating Rules, create a product entry in the catalog
     * 
     * @param prod the product object to create
     * @param rules the set of matching rules that this mediation filter will run
     * @deprecated
     */
    @Deprecated
    void createProduct(Product prod, Set<MediationRule> rules);

    /**
     * Get all the products relevant to the revision, grouped by the usage type
     * 
     * @return usage type => products list mapping
     */
    Map<ServiceUsageType, List<Product>> getProductsByUsageType(Revision revision);

    /**
     * list eligible Products for this transaction. catalog - will link to current service instance eventually
     * 
     * @return product list, grouped by usage type
     */
    Map<ServiceUsageType, List<Product>> getProductsByUsageType(Revision correctPriceBookRevion,
            ServiceInstance serviceInstance);

    /**
     * Fetches a ProductRevision that is effective on the given date.
     */
    ProductRevision getProductRevision(Product product, Date date, Channel channel);

    /**
     * @deprecated
     */
    @Deprecated
    List<ProductRevision> listProductRevisions(ServiceInstance serviceInstance, ServiceResourceType serviceType,
            Map<String, String> matchingSpecs, User user, Date effectiveDate);

    /**
     * list eligible Products for this transaction. catalog - will link to current service instance eventually
     * 
     * @return product list
     */
    List<ProductRevision> listProductRevisions(ServiceInstance serviceInstance, ServiceResourceType serviceType,
            Map<String, String> matchingSpecs, User user);

    /**
     * Save a new product charge
     * 
     * @deprecated
     */
    @Deprecated
    ProductCharge saveProductCharge(ProductCharge charge);

    /**
     * Finds a mediation rule by its id.
     */
    MediationRule findMediationRule(final Long ruleId);

    /**
     * Finds the correct Mediation rule discriminator
     * 
     * @param discrId the id of the discriminator to search
     * @return the found discriminator
     */
    MediationRuleDiscriminator findMediationRuleDiscriminator(Long discrId);

    MediationRule save(MediationRule mediationRule);

    /**
     * Get the charges associated with current revision of Reference Catalog for the list of products provided.
     * This includes Actual in effect charges if the list of product revisions passed contains only Effective product
     * revisions.
     * 
     * @param productRevisions, the list of productRevisions for which product charges are returned.
     */
    Map<Object, Object> getCurrentUtilityChargesMap(Channel channel, CurrencyValue currencyValue, String serviceInstanceUuid,
            List<ProductRevision> productRevisions);

    /**
     * Get the charges associated with current revision of Reference Catalog for the list of products provided.
     * 
     * This includes planned (differed) utility charge if the list of product revisions passed contains some planned
     * product revisions.
     * 
     * @param productRevisions, the list of productRevisions for which product charges are returned.
     * @param strategy the pricing strategy to use
     * @param currentDate the date against which to check price effectiveness
     */
    Map<Object, Object> getUtilityChargesMap(Channel channel, CurrencyValue currencyValue, String serviceInstanceUuid,
            List<ProductRevision> productRevisions, String strategy, Date currentDate);

    /**
     * Get all productCategories
     */
    List<Category> getAllCategories();

    /**
     * Get productCategory By Id
     * 
     * @param id
     */
    Category getCategory(Long id);

    /**
     * Get the conversion factor for Quantity and TradeQuantity
     * 
     * @param originalConversionFactor
     * @return tradeQuantity
     */
    BigDecimal getConversionFactor(BigDecimal originalConversionFactor, boolean isMonthly);

    /**
     * Create new product
     */
    Product createProduct(Product otbproduct, String name, String username, List<ProductCharge> productCharge,
            boolean multiTenant, BigDecimal minimumQty, JSONArray tenants);

    /**
     * Update logo of the product
     */
    Product editProductLogo(Product product, MultipartFile logo);

    /**
     * Edit existing product
     */
    Product editProduct(Product product, String name, JSONArray tenantJson);

    /**
     * Update Prices for product
     */
    void updatePriceForProduct(Product newproduct, Channel channel, CurrencyValue cv, BigDecimal cost,
            Revision correctPriceBookRevion);

    /**
     * The same price update as the overload above, plus a tenantPrice flag. Because both methods
     * share the name and the first five parameters, the five-argument form can be called without
     * stating the flag at all. Implementations of either form should be kept in step, so that a
     * price change behaves the same whichever entry point a caller uses.
     */
    void updatePriceForProduct(Product newproduct, Channel channel, CurrencyValue cv, BigDecimal cost,
            Revision correctPriceBookRevion, boolean tenantPrice);

    /**
     * API to update price for a product in a Channel.
     */
    void updatePricesForProducts(List<ProductCharge> newProductCharges, Channel channel);

    /**
     * Saves the charges of a product just created: a replacement product's in the reference price
     * book's future revision only, any other product's in its latest revision and, for each
     * currency a channel supports, in that channel's current revision too.
     */
    void setChargesForTheProductCreated(Product product, List<ProductCharge> productCharges, boolean isReplacementProduct);

}
