/*
 * Manages products, their per-currency charges and their mediation rules across the revisions of
 * the reference price book and of channels. Storage goes through the DAOs, while revision lookups
 * and cache clearing go through ChannelService. Reads resolve a channel revision for a date and
 * look the product up in that revision's product-revision map. Writes stamp the acting user,
 * persist the entity, then clear the channel service's cache at the affected revision's start
 * date. Charge planning compares new charges with existing ones by currency and either edits a
 * charge in place, when it already sits in the target revision, or saves a new charge into that
 * revision. The utility-charge maps group prices by service, service instance, usage type and
 * product.
 */
package com.galvedex.service.impl;

import com.pelvaro.cpbm.platform.admin.service.ConnectorManagementService;
import com.galvedex.model.Catalog;
import com.galvedex.model.Category;
import com.galvedex.model.Channel;
import com.galvedex.model.ChannelRevision;
import com.galvedex.model.CurrencyValue;
import com.galvedex.model.EntityBase;
import com.galvedex.model.MediationRule;
import com.galvedex.model.MediationRuleDiscriminator;
import com.galvedex.model.Product;
import com.galvedex.model.ProductCharge;
import com.galvedex.model.ProductRevision;
import com.galvedex.model.Revision;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceResourceType;
import com.galvedex.model.ServiceResourceTypeGeneratedUsage;
import com.galvedex.model.ServiceUsageType;
import com.galvedex.model.User;
import com.galvedex.persistence.CatalogDAO;
import com.galvedex.persistence.CategoryDAO;
import com.galvedex.persistence.ChannelDAO;
import com.galvedex.persistence.CurrencyValueDAO;
import com.galvedex.persistence.MediationRuleDAO;
import com.galvedex.persistence.ProductDAO;
import com.galvedex.persistence.RevisionDAO;
import com.galvedex.persistence.ServiceInstanceDao;
import com.galvedex.portal.config.Configuration;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.service.ChannelService;
import com.galvedex.service.ObjectLookupService;
import com.galvedex.service.ProductBundleService;
import com.galvedex.service.ProductService;
import com.galvedex.service.TenantService;
import com.galvedex.service.UserService;
import com.galvedex.utils.DateUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * This implementation deals with all levels of operations on {@link Product}
 * and {@link ProductRevision} objects
 * 
 */
@Service("productService")
@Transactional
public class ProductServiceImpl extends AbstractService implements
		ProductService,ObjectLookupService {

	private static Logger logger = Logger.getLogger(ProductServiceImpl.class);

	@Autowired
	private ProductDAO productDAO;

	@Autowired
	private CatalogDAO catalogDAO;

	/**
	 * Only saveGenericEntity is called on this DAO here, to store revisions, product charges and
	 * mediation rules.
	 */
	@Autowired
	private ChannelDAO channelDAO;

	@Autowired
	private ChannelService channelService;

	@Autowired
	private ProductBundleService productBundleService;

	@Autowired
	private TenantService tenantService;

	@Autowired
	private UserService userService;

	/**
	 * Source of the revision data: planned dates, current and future revisions, history and all
	 * revisions of a catalog.
	 */
	@Autowired
	private RevisionDAO revisionDAO;

	@Autowired
	private CurrencyValueDAO currencyValueDAO;

	@Autowired
	private CategoryDAO categoryDAO;

	@Autowired
	private MediationRuleDAO mediationRuleDAO;

	/**
	 * Supplies all cloud-type service instances when the utility-charge maps get no usable
	 * instance UUID.
	 */
	@Autowired 
	private ConnectorManagementService connectorManagementService;

	/**
	 * Resolves a service instance from its UUID for the utility-charge maps.
	 */
	@Autowired
	private ServiceInstanceDao serviceInstanceDao;

	/**
	 * Provides the hours-in-month value for getConversionFactor and the services data path under
	 * which product logos are stored.
	 */
	@Autowired
	private Configuration configuration;

	/**
	 * Clears Reference Price book cache
	 * 
	 * @param futureRevision
	 *            can be <code>null</code>
	 */
	private void clearReferencePriceBookCache(Revision futureRevision) {

		// With no revision passed, the future revision of the null channel is looked up. If there
		// is none, nothing is cleared.
		if (futureRevision == null) {
			futureRevision = channelService.getFutureRevision(null);
		}
		if (futureRevision != null) {
			// Clears the null channel's cache at the future revision's start date. Other call
			// sites pass true with no date instead.
			channelService.clearCache(false, null,
					futureRevision.getStartDate());
		}
	}

	/**
	 * Returns the products of the given revision, ordered by sort order.
	 */
	@Transactional
	public List<Product> listProducts(Revision revision) {

		// A null page leaves the start offset unset. perPage 0 goes to setMaxResults unchanged,
		// because that overload only checks for null.
		return listProducts(null, 0, revision);
	}

	/**
	 * Returns a page of products of the given revision, ordered by sort order.
	 */
	@Transactional
	public List<Product> listProducts(Integer page, Integer perPage,
			Revision revision) {
		return listProducts(null, page, perPage, revision);
	}

	/**
	 * Returns a page of products of the given revision, optionally filtered by
	 * name, ordered by sort order.
	 */
	@Transactional
	public List<Product> listProducts(String prodNamePattern, Integer page,
			Integer perPage, Revision revision) {
		// The conditions map stays empty. Filtering comes from the revision, the service instance
		// argument (null here) and the name.
		Map<String, Object> conditions = new HashMap<String, Object>();

		String prodNameToSearch = null;
		// An empty or null pattern is passed on as null rather than as an empty string.
		if (!StringUtils.isEmpty(prodNamePattern))
			prodNameToSearch = prodNamePattern;

		SearchParams params = new SearchParams();
		if (perPage != null) {
			params.setMaxResults(perPage);
		}
		if (page != null && page > 0) {
			// Pages are 1-based. Page 3 with perPage 20 starts at (3 - 1) * 20 = 40. With a null
			// perPage, the offset uses whatever getMaxResults already holds.
			params.setStart((page - 1) * params.getMaxResults());
		}
		params.setOrderBy("sortOrder", SearchParams.Order.ASC);
		
		return productDAO.listProductsForTheRevisionGiven(params, conditions, revision,null, prodNameToSearch);
	}

	/**
	 * Returns a page of products of the given service instance in the current
	 * revision, ordered by sort order.
	 */
	@Override
	public List<Product> listProductsByServiceInstance(ServiceInstance serviceInstance, Integer page, Integer perPage) {
		Map<String, Object> conditions = new HashMap<String, Object>();
		
		SearchParams params = new SearchParams();
		// Unlike the overload above, a perPage of zero or less is ignored here rather than passed
		// on.
		if (perPage != null && perPage > 0) {
			params.setMaxResults(perPage);
		}
		if (page != null && page > 0) {
			params.setStart((page - 1) * params.getMaxResults());
		}
		params.setOrderBy("sortOrder", SearchParams.Order.ASC);
		// Always uses the current revision of the null channel and passes no name filter.
		return productDAO.listProductsForTheRevisionGiven(params, conditions, channelService.getCurrentRevision(null),serviceInstance, null);
		
	}

	/**
	 * Create Product
	 */
	@Override
	@Transactional
	public Product save(Product product) {

		// The current actor is recorded as both creator and updater.
		product.setCreatedBy(actorService.getActor());
		product.setUpdatedBy(actorService.getActor());
		Product newProduct = productDAO.save(product);

		// The sort order copies the generated id, which exists only after the first save, so a
		// second save is needed. For example, id 57 gets sortOrder 57.
		newProduct.setSortOrder(newProduct.getId());
		newProduct = productDAO.save(newProduct);

		clearReferencePriceBookCache(null);

		return newProduct;
	}

	/**
	 * Locate product by identifier
	 */
	@Override
	@Transactional
	public Product locateProductById(String ID) {
		// Soft-deleted products are excluded here.
		return locateProduct(ID,false);
	}

	/**
	 * Locate product by identifier and include or exclude soft deleted products
	 */
	@Override
	@Transactional
	public Product locateProduct(String ID, boolean includeDeleted) {
		Product product = null;
		Map<String, Object> conditions = new HashMap<String, Object>();
		try {
			// A non-numeric ID makes parseLong throw. That, like any DAO failure, is logged and
			// turns into a null result instead of an exception.
			conditions.put("id", Long.parseLong(ID));
			if(includeDeleted){
				product = productDAO.findDistinctByCriteria(conditions);
			}else{
				product = productDAO.findDistinctByCriteriaExcludingSoftDeleted(conditions);
			}
		} catch (Exception e) {
			logger.debug("Failed to locate the Product for ID: " + ID);
			logger.error(e);
		}
		return product;
	}

	@Transactional
	public Product updateProduct(Product product) {
		// Clears with flag true and no channel or date, the same call made after sort orders
		// change, and then merges the product.
		channelService.clearCache(true, null, null);
		return productDAO.merge(product);
	}

	@Transactional
	public void updateProductsSortOrder(String[] productIdList) {
		// The array position becomes the 1-based sort order. Ids {"9", "4"} give product 9 order 1
		// and product 4 order 2. Soft-deleted products are looked up too, so their order is
		// rewritten as well.
		for (int i=0; i<productIdList.length; i++) {
			String productId = productIdList[i];
			Product product = locateProduct(productId,true);
			product.setSortOrder(i + 1);
			productDAO.merge(product);
		}

		// The cache is cleared once, after all merges.
		channelService.clearCache(true, null, null);
	}

	/**
	 * Soft-deletes the product by setting its removed date and the revision it
	 * was removed in.
	 */
	@Transactional
	public boolean removeProductById(String ID, boolean isReplaced) {
		Product product = productDAO.find(ID);
		try {
			// The removal is tied to the future revision of the null channel, looked up once and
			// reused for the cache clear below.
			Revision futureRevision = channelService.getFutureRevision(null);
			product.setRemoved(new Date());
			product.setIsReplaced(isReplaced);
			product.setRemovedBy(actorService.getActor());
			product.setRemovedInRevision(futureRevision);
			
			/* Forming the new code for deleted products so that old code can be 
			 * used to create new products.
			 */
			StringBuilder productCode = new StringBuilder("_P_");
			productCode.append(product.getId()).append("_").append(product.getCode());
			// Example: id 12 with code ABC becomes _P_12_ABC. A result longer than 64 characters
			// is cut to its first 63.
			if (productCode.toString().length()>64){
				product.setCode(productCode.toString().substring(0, 63));
			}else  {
			  product.setCode(productCode.toString());
			}
			
			productDAO.merge(product);
			clearReferencePriceBookCache(futureRevision);
			return true;
		} catch (Exception e) {
			logger.error("Failed to delete product");
			return false;
		}
	}

    public <T extends EntityBase> T locateObjectById(Class<T> klass,String typeId){
    	return null;
		
	}
	@Override
	@Transactional
	public Product locateProductByCode(String code) {
		return productDAO.findByCode(code);
	}

	public boolean isCodeUnique(String code) {
		return productDAO.isCodeUnique(code);
	}

	/**
	 * Get count of active products.
	 */
	public int getProductsCount() {
		Map<String, Object> parameters = new HashMap<>();
		String query = "";
		// A product counts as active while its removed_by column is null.
		query = "select count(*) from Product where removed_by is null";
		return (int) productDAO.findCountByQuery(query, parameters);

	}

	/**
	 * Get count of products with names matching the pattern
	 * @param prodNamePattern
	 */
	public int getProductsCount(String prodNamePattern) {
		Map<String, Object> parameters = new HashMap<>();
		String query = "";
		// The pattern is bound as given, so callers add any LIKE wildcards themselves. Unlike
		// listProducts, an empty pattern is not dropped.
		query = "select count(*) from Product where removed_by is null AND name like :namePattern";
		parameters.put("namePattern", prodNamePattern);
		return (int) productDAO.findCountByQuery(query, parameters);

	}

	@Transactional
	public List<ProductCharge> getProductChannelCharges(Product product,
			Channel channel, Date date) {

		// When no product revision is found, an empty list is returned instead of null.
		ProductRevision productRevision = getProductRevision(product, date,channel);
		if (productRevision == null) {
			return new ArrayList<ProductCharge>();
		}
		return productRevision.getProductCharges();
	}

	@Transactional
	public ProductCharge getProductChannelCharges(Product product,Channel channel, CurrencyValue currencyValue, Date date) {

		// This and the anonymous variant below share the same private lookup.
		return getProductChannelCharge(product, channel, currencyValue, date);
	}

	@Transactional
	public ProductCharge getProductChannelChargesAnonymously(Product product,
			Channel channel, CurrencyValue currencyValue, Date date) {

		return getProductChannelCharge(product, channel, currencyValue, date);
	}

	/**
	 * Returns the first charge in the product revision whose currency equals the given one, or
	 * null when there is no revision or no charge in that currency.
	 */
	private ProductCharge getProductChannelCharge(Product product,
			Channel channel, CurrencyValue currencyValue, Date date) {
		
		ProductRevision productRevision = getProductRevision(product, date,channel);
		if(productRevision!=null){
			for (ProductCharge productCharge : productRevision.getProductCharges()) {
				if (productCharge.getCurrencyValue().equals(currencyValue)) {
					return productCharge;
				}
			}
		}
		return null;
	}

	/**
	 * Get product charges.
	 * 
	 * @param product
	 * @param date
	 */
	@Transactional
	public List<ProductCharge> getProductCharges(Product product, Date date) {

		// A null channel selects the reference price book's channel revision for the date.
		ProductRevision productRevision = this.getProductRevision(product,
				date, null);

		if (productRevision != null) {

			return productRevision.getProductCharges();
		}

		// return an empty collection
		return new ArrayList<ProductCharge>();
	}

	@Transactional
	public Date hasPlanndedProductRevisions() {
		// Returns the planned revision date as given by the DAO, which may be null.
		return revisionDAO.getReferencePriceBookPlanndedRevisionDate();
	}

	/**
	 * Returns list of revisions which belong to reference price book.
	 * 
	 */
	@Transactional
	public List<Revision> getReferencePriceBookHistoryRevisions() {

		// History is bounded by the current revision's start date, or by now when that start date
		// is null.
		Revision revision = revisionDAO.getCurrentRevision(null);
		
		return revisionDAO
				.getHistoryRevisions(
						null,
						(revision.getStartDate() != null) ? revision
								.getStartDate() : new Date(),
						new SearchParams());
	}

	@Transactional
	public void planCharges(
			Map<Product, List<ProductCharge>> currentProductChargesMap,
			Map<Product, List<ProductCharge>> newProductChargesMap,
			Revision futureRevision) {

		// Only products present in the new map are processed. Products missing from it keep their
		// charges untouched.
		Set<Map.Entry<Product, List<ProductCharge>>> newChargesentrySet = newProductChargesMap
				.entrySet();

		for (Map.Entry<Product, List<ProductCharge>> entry : newChargesentrySet) {
			Product product = entry.getKey();
			List<ProductCharge> newChargesList = entry.getValue();

			List<ProductCharge> currentChargesList = currentProductChargesMap
					.get(product);

			// Matching is by currency. For each new charge, every current charge is scanned.
			if (currentChargesList != null && currentChargesList.size() > 0) {
				// Consider the case where currencies are added or removed after
				// the creation of product

				Iterator<ProductCharge> newChargesListIterator = newChargesList
						.iterator();
				Iterator<ProductCharge> currentChargesListIterator;

				while (newChargesListIterator.hasNext()) {
					currentChargesListIterator = currentChargesList.iterator();
					ProductCharge newCharge = newChargesListIterator.next();
					boolean isOld = false;

					while (currentChargesListIterator.hasNext()) {
						ProductCharge currentCharge = currentChargesListIterator
								.next();

						if (newCharge.getCurrencyValue().equals(
								currentCharge.getCurrencyValue())) {
							isOld = true;
							// Prices are compared with equals, which for BigDecimal also compares
							// scale, so 10.0 and 10.00 count as different and lead to a save.
							if (!newCharge.getPrice().equals(
									currentCharge.getPrice())) {

								// A charge already in the future revision is edited in place. A
								// charge from an earlier revision stays as history, and the new
								// charge is saved into the future revision instead.
								if (currentCharge.getRevision().getId()
										.equals(futureRevision.getId())) {
									currentCharge
											.setPrice(newCharge.getPrice());
									saveProductCharge(currentCharge);
								} else {
									newCharge.setRevision(futureRevision);
									saveProductCharge(newCharge);
								}
							}

						}

					}

					// A currency with no current charge, such as one added after the product was
					// created, gets its new charge saved in the future revision.
					if (!isOld) {
						newCharge.setRevision(futureRevision);
						saveProductCharge(newCharge);
					}
				}

			} else {

				// With no current charges, every new charge is saved into the future revision.
				Iterator<ProductCharge> newChargesListIterator = newChargesList
						.iterator();
				while (newChargesListIterator.hasNext()) {
					ProductCharge productCharge = newChargesListIterator.next();
					productCharge.setRevision(futureRevision);
					saveProductCharge(productCharge);
				}
			}

		}
		// Each save already clears the future-date cache. This clears it once more after the whole
		// batch.
		clearReferencePriceBookCache(futureRevision);
	}

	@Transactional
	public void editPlannedCharges(
			Map<Product, List<ProductCharge>> plannedChargesMap,
			Map<Product, List<ProductCharge>> newProductChargesMap,
			Revision futureRevision) {

		// Uses the same currency matching and in-place-or-new rule as planCharges, but compares
		// against the already planned charges.
		Set<Map.Entry<Product, List<ProductCharge>>> newChargesentrySet = newProductChargesMap
				.entrySet();

		for (Map.Entry<Product, List<ProductCharge>> entry : newChargesentrySet) {
			Product product = entry.getKey();
			List<ProductCharge> newChargesList = entry.getValue();
			List<ProductCharge> plannedChargesList = plannedChargesMap
					.get(product);

			if (plannedChargesList != null && plannedChargesList.size() != 0) {

				// Consider the case where currencies may have been removed or
				// added

				Iterator<ProductCharge> newChargesListIterator = newChargesList
						.iterator();
				Iterator<ProductCharge> plannedChargesListIterator;

				while (newChargesListIterator.hasNext()) {
					ProductCharge newCharge = newChargesListIterator.next();
					boolean isOld = false;

					plannedChargesListIterator = plannedChargesList.iterator();
					while (plannedChargesListIterator.hasNext()) {

						ProductCharge plannedCharge = plannedChargesListIterator
								.next();
						if (newCharge.getCurrencyValue().equals(
								plannedCharge.getCurrencyValue())) {
							isOld = true;
							if (!newCharge.getPrice().equals(
									plannedCharge.getPrice())) {

								// A planned charge already in the future revision is updated.
								// Otherwise the new charge is saved into the future revision.
								if (plannedCharge.getRevision().getId()
										.equals(futureRevision.getId())) {

									plannedCharge.setPrice(newCharge
											.getPrice());
									saveProductCharge(plannedCharge);
								} else {
									newCharge.setRevision(futureRevision);
									saveProductCharge(newCharge);
								}

							}

						}

					}
					// Currencies with no planned charge get the new charge in the future revision.
					if (!isOld) {
						newCharge.setRevision(futureRevision);
						saveProductCharge(newCharge);
					}
				}

			} else {
				// Without planned charges, every new charge goes into the future revision.
				Iterator<ProductCharge> newChargesListIterator = newChargesList
						.iterator();
				while (newChargesListIterator.hasNext()) {
					ProductCharge productCharge = newChargesListIterator.next();
					productCharge.setRevision(futureRevision);
					saveProductCharge(productCharge);
				}

			}

		}
		 clearReferencePriceBookCache(futureRevision);
	}

	@Transactional
	public void setCurrentRevisionToProductCharges(List<ProductCharge> chargesList) {
		// Moves every given charge into the current revision of the null channel and saves it.
		Revision currentRevision = channelService.getCurrentRevision(null);
		for (ProductCharge charge : chargesList) {
			charge.setRevision(currentRevision);
			saveProductCharge(charge);
		}
		// The current start date is cleared here because each save only clears the future-date
		// cache.
		if (currentRevision != null) {
			channelService.clearCache(false, null,currentRevision.getStartDate());
		}
		
		// Clear future dated cache as well
		Revision futureRevision = channelService.getFutureRevision(null);
		if (futureRevision != null) {
			channelService.clearCache(false, null,futureRevision.getStartDate());
		}

	}
	
	public List<Date> getHistoryDates(Catalog catalog) {
		// The cast requires the DAO to return an ArrayList. Any other List type would throw
		// ClassCastException.
		ArrayList<Revision> revisions = (ArrayList<Revision>) revisionDAO.locateAllCatalogRevisions(catalog);
		List<Date> historyDates = new ArrayList<Date>();
		Date currentRevisionStartDate = channelService.getCurrentRevision(null).getStartDate(); 
		for (Revision revision : revisions) {
			// Only start dates strictly before the current revision's are kept, each inserted at
			// the front. So DAO order r1, r2 comes back as r2's date, then r1's.
			if (revision.getStartDate() != null && currentRevisionStartDate != null && revision.getStartDate().before(currentRevisionStartDate)) {
				historyDates.add(0, revision.getStartDate()); 
			}
		}
		return historyDates;
		
	}

	@Transactional
	public void setReferencePriceBookFutureRevisionDate(Date startDate) {

		Revision futureRevision = revisionDAO.getFutureRevision(null);

		// When the future revision has no start date yet, a new revision is created through
		// channelService before the future revision is dated.
		if (futureRevision.getStartDate() == null) {
			
			Revision newRevision = new Revision(null, null, 1L, new Date(),
					actorService.getActor());
			channelService.createRevision(newRevision);
		}

		// The cache is cleared before the date is set, so the clear uses the old start date, which
		// may be null here.
		clearReferencePriceBookCache(futureRevision);
		futureRevision.setStartDate(startDate);
		channelDAO.saveGenericEntity(futureRevision);
	}

	@Transactional
	public void editReferencePriceBookFutureRevisionDate(Date startDate) {

		// Clears at the old future date first, then passes the new date to setRevisionDate for the
		// null channel.
		clearReferencePriceBookCache(null);
		channelService.setRevisionDate(startDate, null);
	}

	@Transactional
	public void removePlannedChargesDate() {

		clearReferencePriceBookCache(null);
		// Follows the same order as the edit above, but with a null date.
		channelService.setRevisionDate(null, null);
	}

	@Override
	public List<ProductCharge> getEffectiveProductUtilityCharges(Catalog catalog, CurrencyValue currency, Date date) {

		ChannelRevision channelRevision = null;
		
		// A null catalog selects the null channel's current channel revision. Otherwise the
		// catalog's channel is used.
		if (catalog == null) {
			channelRevision = channelService.getCurrentChannelRevision(null, false);

		}else {
			channelRevision = channelService.getCurrentChannelRevision(catalog.getChannel(), false);

		}

		List<ProductCharge> productCharges = new ArrayList<ProductCharge>();
		// Collects the charges in the given currency from every product revision, in revision
		// order.
		for (ProductRevision productRevision : channelRevision.getProductRevisions()) {

			for (ProductCharge productCharge : productRevision.getProductCharges()) {
				if (productCharge.getCurrencyValue().equals(currency)) {
					productCharges.add(productCharge);
				}
			}
		}
		return productCharges;
	}

	@Transactional
	public Revision getCurrentRevision(Catalog catalog) {

		// A null catalog maps to the null channel, as in the method above.
		if (catalog == null) {
			return channelService.getCurrentRevision(null);
		}
		return channelService.getCurrentRevision(catalog.getChannel());
	}

	@Transactional
	public boolean doesReferencePriceBookHaveHistoricalRevisions() {
		Revision revision = channelService.getCurrentRevision(null);
    	Date date = null;
		// A current revision without a start date, or one starting in the future, falls back to
		// today as truncated by DateUtils.
		if(revision.getStartDate() != null && !revision.getStartDate().after(new Date()))
		    date = revision.getStartDate();
		else 
			date = DateUtils.truncate(new Date());
    	// one millisecond before the current plan date
  		final Date dayBeforeTheCurrentPlanDate = new Date(date.getTime() - 1);
  		// If a revision of the null channel covers that earlier instant, a historical revision
  		// exists.
  		if (channelService.getRevisionForTheDateGiven(dayBeforeTheCurrentPlanDate, null) != null) {
  			return true;
  		}
  		return false;

	}

	@Transactional
	public List<ProductCharge> getCatalogPlannedChargesForAllProducts(Catalog catalog) {

		List<ProductCharge> productCharges = new ArrayList<ProductCharge>();

		// The catalog must be non-null. Its channel's future channel revision supplies every
		// planned charge, in all currencies.
		Channel channel = catalog.getChannel();

		for (ProductRevision productRevision : channelService.getFutureChannelRevision(channel, false)
				.getProductRevisions()) {
			productCharges.addAll(productRevision.getProductCharges());
		}

		return productCharges;

	}

	@Transactional
	public List<Revision> getAllRevisions(Catalog catalog) {
		return revisionDAO.getAllRevisions(catalog);
	}
	

	@Override
	@Transactional
	public void setChargesForTheProductCreated(Product product, List<ProductCharge> productCharges, boolean isReplacementProduct) {

		Revision productRevision = null;
		// A replacement product's charges go into the future revision of the null channel. Only
		// that date's cache is cleared, and no per-channel copies are made.
		if(isReplacementProduct) {
			productRevision = channelService.getFutureRevision(null);
			if (productRevision != null) {
				channelService.clearCache(false, null,productRevision.getStartDate());
			}
		} else {
			// Otherwise the last entry of getAllRevisions(null) is used, so that list must not be
			// empty.
			List<Revision> allRPBRevisions = getAllRevisions(null);
			productRevision = allRPBRevisions.get(allRPBRevisions.size() - 1);
			channelService.clearCache(true, null,null);
		}
		
		// Each channel's current revision and supported currencies are read once, before the
		// charge loop, and reused for every charge.
		List<Channel> channels = channelService.getChannels();
		Map<Channel, Revision> channelCurrentPlanRevisionMap = new HashMap<Channel, Revision>();
		Map<Channel, List<CurrencyValue>> channelCurrenciesSupportedMap = new HashMap<Channel, List<CurrencyValue>>();
		for(Channel channel : channels) {
			channelCurrentPlanRevisionMap.put(channel, channelService.getCurrentRevision(channel));
			channelCurrenciesSupportedMap.put(channel, channel.getCatalog().getSupportedCurrencyValuesByOrder());
		}
		
		for (ProductCharge productCharge : productCharges) {
			// The caller's charge objects are modified: each is bound to the product and chosen
			// revision, then saved.
			productCharge.setProduct(product);
			productCharge.setRevision(productRevision);
			saveProductCharge(productCharge);

			if(!isReplacementProduct) {				
				for(Channel channel : channels) {
					// A channel gets its own copy of the charge, carrying its catalog and current
					// revision, only when its catalog supports the charge's currency. For example,
					// a EUR charge is copied only to channels listing EUR.
					if(channelCurrenciesSupportedMap.get(channel).contains(productCharge.getCurrencyValue())) {
						ProductCharge newChannelProductCharge = new ProductCharge();
						
						newChannelProductCharge.setCatalog(channel.getCatalog());
						newChannelProductCharge.setProduct(productCharge.getProduct());
						newChannelProductCharge.setCurrencyValue(productCharge.getCurrencyValue());
						newChannelProductCharge.setPrice(productCharge.getPrice());
						newChannelProductCharge.setUpdatedAt(new Date());
						newChannelProductCharge.setRevision(channelCurrentPlanRevisionMap.get(channel));

						saveProductCharge(newChannelProductCharge);
					}
				}
				
			}
		}
	}

    /**
     * Create Product along with all it's related attributes like mediation strategy rules.If the creation fails
     * all changes done by this method should be rolled back
     * @param product
     * @param mediationStrategyRules
     */
    @Transactional
	public void createProduct(Product product, Set<MediationRule> mediationStrategyRules) {

    	// Nothing is saved unless there is at least one mediation rule. A null product or an empty
    	// rule set returns silently.
    	if(product == null || mediationStrategyRules == null || mediationStrategyRules.size() <= 0){
			return;
		}

		//create the product
		this.save(product);

		//clear price book cache
    	this.clearReferencePriceBookCache(null);

		//create mediation rules
		for(MediationRule mediationStrategyRule : mediationStrategyRules){
			// Each rule is tied to the saved product and to that product's service instance before
			// being stored.
			mediationStrategyRule.setProduct(product);
			mediationStrategyRule.setServiceInstance(product.getServiceInstance());
			mediationRuleDAO.save(mediationStrategyRule);
		}
    }

	/**
	 * For the given Revision, get products of all service instances mapped by
	 * usage types.
	 * 
	 * @param revision
	 * @return Map of usage types and corresponding products.
	 */
	@Transactional
	public Map<ServiceUsageType, List<Product>> getProductsByUsageType(Revision revision) {
		return getProductsByUsageType(revision, null);
	}
	
	@Transactional
	public Map<ServiceUsageType, List<Product>> getProductsByUsageType(Revision revision, ServiceInstance serviceInstance){
		Map<ServiceUsageType, List<Product>> usageTypeProductChargesMap = new HashMap<ServiceUsageType, List<Product>>();
		// Reads the null channel's channel revision at the given revision's start date.
		List<ProductRevision> productRevisions = channelService.getChannelRevision(null, revision.getStartDate(), false).getProductRevisions();
		for(ProductRevision productRevision : productRevisions){				
			// Products without a service instance are skipped. A null serviceInstance argument
			// keeps products of every instance.
			if(productRevision.getProduct().getServiceInstance() != null && (serviceInstance == null || serviceInstance.equals(productRevision.getProduct().getServiceInstance())) ){
				for(MediationRule mediationRule : productRevision.getMediationRules()){
	
					// A product is added once per mediation rule, so two rules with the same usage
					// type list it twice under that type.
					if(!usageTypeProductChargesMap.containsKey(mediationRule.getServiceUsageType())) {
						usageTypeProductChargesMap.put(mediationRule.getServiceUsageType(), new ArrayList<Product>());			
						usageTypeProductChargesMap.get(mediationRule.getServiceUsageType()).add(productRevision.getProduct());
					} else {
						usageTypeProductChargesMap.get(mediationRule.getServiceUsageType()).add(productRevision.getProduct());
					}
				}
			}
		}
		
		return usageTypeProductChargesMap;
	}
	
	
	@Override
	@Transactional
	public ProductRevision getProductRevision(Product product, Date date,Channel channel) {

		// With no channel revision for the date, an empty ProductRevision is returned rather than
		// null. A channel revision lacking the product yields null.
		ChannelRevision channelRevision = channelService
				.getChannelRevision(channel, date, false);
		if (channelRevision == null) {
			return new ProductRevision();
		}
		return channelRevision.getProductRevisionsMap().get(product);

	}

    /**
     * List Product revision (Product and Revision) based on service instances and metering
     * discriminator and user
     * @param serviceInstance Filter products using the service instance
     * @param serviceResourceType Filter products using service resource type usages
     * @param discriminators Filter products using discriminator values
     * @param user Filter products using the source channel of the user's tenant
     *
     * @return List of products(Product and Revision)
     */
    @Transactional
    public List<ProductRevision> listProductRevisions(ServiceInstance serviceInstance, ServiceResourceType serviceResourceType, Map<String, String> discriminators, User user) {

        // The user, its tenant and the tenant's source channel must all be set. That channel's
        // current channel revision is the one filtered.
        List<ProductRevision> productRevisions = channelService.getCurrentChannelRevision(user.getTenant().getSourceChannel(), false).getProductRevisions();
        List<ProductRevision> filteredProductRevisions = new ArrayList<ProductRevision>();
        for(ProductRevision productRevision : productRevisions){
            // Product revisions of other service instances are skipped.
            if(!productRevision.getProduct().getServiceInstance().equals(serviceInstance))
                continue;
            //get availableUsage types
            List<ServiceResourceTypeGeneratedUsage> serviceResourceTypeGeneratedUsages = serviceResourceType.getServiceResourceGenerate();

            List<MediationRule> mediationRules = productRevision.getMediationRules();
            // A product revision is kept as soon as one of its rules passes, so it is added at
            // most once.
            for(MediationRule mediationRule : mediationRules){
                if(isApplicableForFiltering(mediationRule, discriminators, serviceResourceTypeGeneratedUsages)){
                    filteredProductRevisions.add(productRevision);
                    break;
                }
            }
        }

        return filteredProductRevisions;

    }

    public MediationRule findMediationRule(Long id){
    	return productDAO.findMediationRule(id);
    }

	@Override
	@Transactional
	public ProductCharge saveProductCharge(ProductCharge charge) {

		charge.setCreatedBy(actorService.getActor());
		charge.setUpdatedBy(actorService.getActor());

		// A charge without a catalog belongs to the reference price book. With a catalog, only the
		// catalog channel's future-date cache is cleared, and only if that channel has a future
		// revision.
		if(charge.getCatalog()==null){
			clearReferencePriceBookCache(null);
		}else{
			Revision futureRevision = channelService.getFutureRevision(charge.getCatalog().getChannel());
			
			if (futureRevision != null) {
				channelService.clearCache(false, charge.getCatalog().getChannel(),futureRevision.getStartDate());
			}
		}

		return (ProductCharge) channelDAO.saveGenericEntity(charge);
	}

    public MediationRuleDiscriminator findMediationRuleDiscriminator(Long id){
        return productDAO.findMediationRuleDiscriminator(id);
    }

    private boolean isApplicableForFiltering(MediationRule mediationRule, Map<String, String> valueDiscriminators,
                                             List<ServiceResourceTypeGeneratedUsage> serviceResourceTypeGeneratedUsages){

        boolean isUsageTypeCorrect = false;
        // The rule's usage type name must appear among the resource type's generated usages,
        // otherwise the rule does not apply.
        for(ServiceResourceTypeGeneratedUsage serviceResourceTypeGeneratedUsage : serviceResourceTypeGeneratedUsages){
            if(serviceResourceTypeGeneratedUsage.getUsageTypeName().equals(mediationRule.getServiceUsageType().getUsageTypeName())){
               isUsageTypeCorrect = true;
                break;
            }
        }
        if(!isUsageTypeCorrect)
            return false;

        Set<MediationRuleDiscriminator> mediationRuleDiscriminators = mediationRule.getMediationRuleDiscriminators();

        // A rule with no discriminators matches, and so does a request that supplies no
        // discriminator values.
        if(mediationRuleDiscriminators == null || mediationRuleDiscriminators.size() == 0)
            return true;

        if(valueDiscriminators == null || valueDiscriminators.size() == 0)
            return true;

        Map<String, Boolean> discriminatorValueStatus = new HashMap<String, Boolean>();

        for(MediationRuleDiscriminator discriminator : mediationRuleDiscriminators){
            // A missing value leaves the status true, so an absent discriminator never rejects a
            // rule.
            Object value = valueDiscriminators.get(discriminator.getServiceDiscriminator().getDiscriminatorName());

            MediationRuleDiscriminator.Operator operator = discriminator.getOperator();

            boolean status = true;
            if(value != null) {
                // EQUAL_TO needs an exact string match. Every other operator is treated as
                // not-equal.
                switch (operator) {
                    case EQUAL_TO:
                        if (!value.toString().equals(discriminator.getDiscriminatorValue())) {
                            status = false;
                        }
                        break;
                    default:
                        if (value.toString().equals(discriminator.getDiscriminatorValue())) {
                            status = false;
                        }
                }
            }
                String discriminatorName = discriminator.getServiceDiscriminator().getDiscriminatorName();
                // Statuses are OR-ed per discriminator name, then AND-ed across names. Rules
                // zone=A and zone=B with value zone=B give true for zone. Adding os=linux with
                // value os=win gives false, so the rule fails.
                if(discriminatorValueStatus.get(discriminatorName) == null){
                    discriminatorValueStatus.put(discriminatorName, new Boolean(status));
                }else{
                    discriminatorValueStatus.put(discriminatorName,  (discriminatorValueStatus.get(discriminatorName).booleanValue()) || (status)  );
                }

        }

        boolean returnStatus = true;

        for(Map.Entry<String, Boolean> entrySet : discriminatorValueStatus.entrySet()){
            returnStatus &= entrySet.getValue().booleanValue();
        }

        return returnStatus;

    }

    @Override
    @Transactional
    public MediationRule save(MediationRule mediationRule){
        // The cache is cleared before the rule is stored.
        this.clearReferencePriceBookCache(null);
        return (MediationRule) channelDAO.saveGenericEntity(mediationRule);
    }


    private List<Product> listProductsByServiceInstance(ServiceInstance serviceInstance, Revision revision){
    	// Uses default SearchParams, so no paging or ordering is set.
    	Map<String, Object> conditions = new HashMap<String, Object>();
    	SearchParams params = new SearchParams();
		return productDAO.listProductsForTheRevisionGiven(params, conditions, revision, serviceInstance, null);
	}

	public Map<Object,Object> getCurrentUtilityChargesMap(Channel channel,CurrencyValue currency,String serviceInstanceUuid, List<ProductRevision> productRevisionList){
		// The result nests service to instance to usage type to product to price, in
		// LinkedHashMaps that keep insertion order.
		Map<Object,Object> retMap = new LinkedHashMap<Object, Object>();
		Map<Object,Object> serviceUsageTypeMap;
		List<Product> products;
		boolean atleastOneProductExists;
		List<ServiceInstance> serviceInstances = new ArrayList<ServiceInstance>();
		ServiceInstance serviceInstance = null;
		// A blank UUID, or one matching no instance, falls back to all cloud-type service
		// instances.
		if(StringUtils.isNotBlank(serviceInstanceUuid)){
			serviceInstance = serviceInstanceDao.getInstanceByUUID(serviceInstanceUuid);
		}
		if(serviceInstance != null){
			serviceInstances.add(serviceInstance);
		}else{
			serviceInstances = connectorManagementService.getCloudTypeServiceInstances();
		}
		for (ServiceInstance instance : serviceInstances) {
			atleastOneProductExists = false;
			products = listProductsByServiceInstance(instance, channelService.getCurrentRevision(channel));
			serviceUsageTypeMap = new LinkedHashMap<Object, Object>();
			for (Product product : products) {
				// Each product is looked up at the start date of the channel's current revision,
				// which is fetched again for each product.
				ProductRevision productRevision = getProductRevision(product, channelService.getCurrentRevision(channel).getStartDate(),channel);
				if (productRevision == null)
					continue;
				
				// A non-null productRevisionList acts as a whitelist. Product revisions not in it
				// are skipped.
				if(productRevisionList != null && !productRevisionList.contains(productRevision)){
					continue;
				}
				List<MediationRule> rules = productRevision.getMediationRules();
				List<ProductCharge> charges = productRevision.getProductCharges();
				for (ProductCharge charge : charges) {
					if(charge.getCurrencyValue().equals(currency)){
						for(MediationRule rule : rules){
							// For each charge in the requested currency, the price is stored under
							// every usage type named by the product's rules. A later matching
							// charge overwrites an earlier one.
							Map<Object,Object> productChargeMap = (LinkedHashMap<Object,Object>)serviceUsageTypeMap.get(rule.getServiceUsageType());
							if(productChargeMap == null){
								productChargeMap = new LinkedHashMap<Object, Object>();
							}
							atleastOneProductExists = true;
							productChargeMap.put(product, charge.getPrice());
							serviceUsageTypeMap.put(rule.getServiceUsageType(), productChargeMap);
						}
					}
				}
			}
			// Instances without a priced product are left out. Instances of the same service share
			// one inner map.
			if(atleastOneProductExists){
				Map<Object,Object> retVal = (LinkedHashMap<Object, Object>) retMap.get(instance.getService());
				if(retVal == null){
					retVal = new LinkedHashMap<Object, Object>();
				}
				retVal.put(instance, serviceUsageTypeMap);
				retMap.put(instance.getService(), retVal);
			}
		}
		// An empty result is returned as null, not as an empty map.
		if (retMap != null && retMap.size() == 0)
			retMap = null;
		
		return retMap;
	}
	@Deprecated
	public List<ProductRevision> listProductRevisions(ServiceInstance serviceInstance, ServiceResourceType resourceType, Map<String, String> discriminators, User user, Date date){
	    // The date argument is ignored.
	    return listProductRevisions(serviceInstance, resourceType, discriminators, user);
	}

	public List<Category> getAllCategories() {
		return categoryDAO.findAllCategories();
	}

	public Category getCategory(Long id) {
		return categoryDAO.find(id);
	}

	@Override
	public BigDecimal getConversionFactor(BigDecimal originalConversionFactor, boolean isMonthly) {
		BigDecimal conversionFactorToBeReturned = null;

		// Monthly factors are scaled by the configured hours in a month. For example, 0.05 with
		// 720 hours gives 36.00.
		if(isMonthly){
			Integer HoursInMonths = configuration.getIntValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_hoursIn_month);
			conversionFactorToBeReturned = originalConversionFactor.multiply(new BigDecimal(HoursInMonths));
		}else {
			conversionFactorToBeReturned = originalConversionFactor;
		}
		return conversionFactorToBeReturned;
	}

	/**
	 * Same grouping as getCurrentUtilityChargesMap (service, instance, usage type, product to
	 * price), for the revision the strategy names: "current", "future" (the planned revision) or,
	 * for any other value, the revision in effect on currentDate. With no strategy, the planned
	 * revision is used when one of the given product revisions belongs to a revision not yet in
	 * effect on currentDate.
	 */
	@Override
	@Transactional
	public Map<Object, Object> getUtilityChargesMap(Channel channel, CurrencyValue currency, String serviceInstanceUuid,
			List<ProductRevision> productRevisionList, String strategy, Date currentDate) {
		// A null currentDate means now.
		Date date = (currentDate != null) ? currentDate : new Date();
		String revisionName = strategy;
		// With no strategy, any product revision whose revision has no start date, or starts after
		// the date, switches to the planned revision.
		if (StringUtils.isBlank(revisionName) && productRevisionList != null) {
			for (ProductRevision productRevision : productRevisionList) {
				Revision revision = productRevision.getRevision();
				if (revision != null && (revision.getStartDate() == null || revision.getStartDate().after(date))) {
					revisionName = "future";
					break;
				}
			}
		}
		Revision revision = channelService.getRevision(channel, revisionName, date);
		// A missing revision, or no channel revision at its start date, yields null.
		if (revision == null) {
			return null;
		}
		ChannelRevision channelRevision = channelService.getChannelRevision(channel, revision.getStartDate(), false);
		if (channelRevision == null) {
			return null;
		}

		List<ServiceInstance> serviceInstances = new ArrayList<ServiceInstance>();
		ServiceInstance serviceInstance = null;
		if (StringUtils.isNotBlank(serviceInstanceUuid)) {
			serviceInstance = serviceInstanceDao.getInstanceByUUID(serviceInstanceUuid);
		}
		if (serviceInstance != null) {
			serviceInstances.add(serviceInstance);
		} else {
			serviceInstances = connectorManagementService.getCloudTypeServiceInstances();
		}

		Map<Object, Object> retMap = new LinkedHashMap<Object, Object>();
		for (ServiceInstance instance : serviceInstances) {
			boolean atleastOneProductExists = false;
			Map<Object, Object> serviceUsageTypeMap = new LinkedHashMap<Object, Object>();
			for (Product product : listProductsByServiceInstance(instance, revision)) {
				// Unlike getCurrentUtilityChargesMap, product revisions come from a single channel
				// revision map fetched once.
				ProductRevision productRevision = channelRevision.getProductRevisionsMap().get(product);
				if (productRevision == null) {
					continue;
				}
				if (productRevisionList != null && !productRevisionList.contains(productRevision)) {
					continue;
				}
				for (ProductCharge charge : productRevision.getProductCharges()) {
					if (charge.getCurrencyValue().equals(currency)) {
						for (MediationRule rule : productRevision.getMediationRules()) {
							@SuppressWarnings("unchecked")
							Map<Object, Object> productChargeMap = (Map<Object, Object>) serviceUsageTypeMap.get(rule.getServiceUsageType());
							if (productChargeMap == null) {
								productChargeMap = new LinkedHashMap<Object, Object>();
							}
							atleastOneProductExists = true;
							productChargeMap.put(product, charge.getPrice());
							serviceUsageTypeMap.put(rule.getServiceUsageType(), productChargeMap);
						}
					}
				}
			}
			if (atleastOneProductExists) {
				@SuppressWarnings("unchecked")
				Map<Object, Object> retVal = (Map<Object, Object>) retMap.get(instance.getService());
				if (retVal == null) {
					retVal = new LinkedHashMap<Object, Object>();
				}
				retVal.put(instance, serviceUsageTypeMap);
				retMap.put(instance.getService(), retVal);
			}
		}
		// An empty result is returned as null.
		return retMap.size() == 0 ? null : retMap;
	}

	/**
	 * Saves the given new product under the given name, recorded as created by the named user (the
	 * current actor when no such user is given), and saves its charges as
	 * setChargesForTheProductCreated does for a product that replaces nothing: in the reference
	 * price book and in each channel's current revision for the currencies the channel supports.
	 * The product model holds no tenant list or minimum quantity, so multiTenant, minimumQty and
	 * tenants are not stored.
	 */
	@Override
	@Transactional
	public Product createProduct(Product otbproduct, String name, String username, List<ProductCharge> productCharges,
			boolean multiTenant, BigDecimal minimumQty, JSONArray tenants) {
		if (otbproduct == null) {
			return null;
		}
		if (StringUtils.isNotBlank(name)) {
			otbproduct.setName(name);
		}
		// Saving first gives the product its id and sort order, with the actor as creator.
		Product product = save(otbproduct);

		// A blank username, or one matching no user, keeps the actor set by save.
		User creator = StringUtils.isNotBlank(username) ? userService.getUserByParam("username", username, false) : null;
		if (creator != null) {
			product.setCreatedBy(creator);
			product.setUpdatedBy(creator);
			product = productDAO.merge(product);
		}

		// Charges are only set when at least one is given.
		if (productCharges != null && productCharges.size() > 0) {
			setChargesForTheProductCreated(product, productCharges, false);
		}
		logger.debug("Created product " + product.getCode() + " (multiTenant: " + multiTenant + ", minimumQty: "
				+ minimumQty + ", tenants: " + tenants + ")");
		return product;
	}

	/**
	 * Stores the uploaded logo as "logo.&lt;extension&gt;" in the product's directory,
	 * products/&lt;product id&gt; under the services data path, replacing any earlier logo.
	 */
	@Override
	@Transactional
	public Product editProductLogo(Product product, MultipartFile logo) {
		// Without a product or a non-empty upload, the product comes back unchanged.
		if (product == null || logo == null || logo.isEmpty()) {
			return product;
		}
		File directory = new File(FilenameUtils.concat(
				configuration.getValue(Configuration.Names.com_pelvaro_cpbm_portal_settings_services_datapath),
				"products" + File.separator + product.getId()));
		// An upload named Icon.PNG is stored as logo.png. One without an extension is stored as
		// plain logo.
		String extension = FilenameUtils.getExtension(logo.getOriginalFilename());
		String fileName = StringUtils.isBlank(extension) ? "logo" : "logo." + extension.toLowerCase();
		try {
			FileUtils.forceMkdir(directory);
			// Every file whose base name is logo is deleted first, so logo.jpg does not remain
			// beside a new logo.png.
			File[] oldLogos = directory.listFiles();
			if (oldLogos != null) {
				for (File oldLogo : oldLogos) {
					if (FilenameUtils.getBaseName(oldLogo.getName()).equals("logo")) {
						FileUtils.forceDelete(oldLogo);
					}
				}
			}
			logo.transferTo(new File(directory, fileName));
		} catch (IOException e) {
			logger.error("Failed to store the logo of product " + product.getCode(), e);
			// IO failures are rethrown unchecked, which makes Spring roll back the transaction.
			throw new RuntimeException(e);
		}
		product.setUpdatedBy(actorService.getActor());
		// updateProduct clears the cache and merges the product.
		return updateProduct(product);
	}

	/**
	 * Renames the product when a name is given and saves it. The product model holds no tenant
	 * list, so tenantJson is not stored.
	 */
	@Override
	@Transactional
	public Product editProduct(Product product, String name, JSONArray tenantJson) {
		if (product == null) {
			return null;
		}
		if (StringUtils.isNotBlank(name)) {
			product.setName(name);
		}
		// The updater is set even when no name is given.
		product.setUpdatedBy(actorService.getActor());
		logger.debug("Editing product " + product.getCode() + " (tenants: " + tenantJson + ")");
		return updateProduct(product);
	}

	/**
	 * Sets the channel's price when a channel is given, otherwise the reference price book's.
	 */
	@Override
	@Transactional
	public void updatePriceForProduct(Product product, Channel channel, CurrencyValue currencyValue, BigDecimal price,
			Revision revision) {
		// tenantPrice is true exactly when a channel is given.
		updatePriceForProduct(product, channel, currencyValue, price, revision, channel != null);
	}

	/**
	 * With tenantPrice the price is the channel's own (the one its tenants pay), otherwise the
	 * reference price book's. The price goes into the given revision, or the current one when none
	 * is given. As in planCharges, a charge already in that revision is updated in place, any other
	 * changed price is saved as a new charge in that revision, and an unchanged price saves nothing.
	 */
	@Override
	@Transactional
	public void updatePriceForProduct(Product product, Channel channel, CurrencyValue currencyValue, BigDecimal price,
			Revision revision, boolean tenantPrice) {
		// Without tenantPrice the channel is ignored, and the null channel is used throughout.
		Channel priceChannel = tenantPrice ? channel : null;
		if (revision == null) {
			revision = channelService.getCurrentRevision(priceChannel);
		}

		// The existing charge is looked up at the target revision's start date.
		ProductCharge currentCharge = getProductChannelCharge(product, priceChannel, currencyValue, revision.getStartDate());
		// compareTo ignores scale, so 10.0 and 10.00 count as unchanged here and nothing is saved.
		if (currentCharge != null && currentCharge.getPrice() != null && currentCharge.getPrice().compareTo(price) == 0) {
			return;
		}
		// Only a charge already in the target revision is edited in place. Any other changed price
		// gets a new charge, leaving the older one as history.
		if (currentCharge != null && currentCharge.getRevision() != null
				&& currentCharge.getRevision().getId().equals(revision.getId())) {
			currentCharge.setPrice(price);
			currentCharge.setUpdatedAt(new Date());
			saveProductCharge(currentCharge);
		} else {
			ProductCharge newCharge = new ProductCharge();
			newCharge.setProduct(product);
			newCharge.setCatalog(priceChannel != null ? priceChannel.getCatalog() : null);
			newCharge.setCurrencyValue(currencyValue);
			newCharge.setPrice(price);
			newCharge.setUpdatedAt(new Date());
			newCharge.setRevision(revision);
			saveProductCharge(newCharge);
		}
		// Also clears the price channel's cache at the target revision's start date, beyond the
		// future-date clear done by the save.
		channelService.clearCache(false, priceChannel, revision.getStartDate());
	}

	/**
	 * Sets each charge's price for its product and currency in the channel, in the charge's
	 * revision or, when it has none, the channel's current revision.
	 */
	@Override
	@Transactional
	public void updatePricesForProducts(List<ProductCharge> newProductCharges, Channel channel) {
		if (newProductCharges == null) {
			return;
		}
		// The given charges are only read for product, currency, price and revision. Existing or
		// new charges are what get saved.
		for (ProductCharge newProductCharge : newProductCharges) {
			updatePriceForProduct(newProductCharge.getProduct(), channel, newProductCharge.getCurrencyValue(),
					newProductCharge.getPrice(), newProductCharge.getRevision());
		}
	}

}
