/*
 * Manages channels, the catalogs attached to them and their dated revisions, working through DAOs
 * for channels, catalogs, revisions, catalog bundle links and service instances. A channel's
 * create and delete are mirrored to an LDAP DAO. Each channel revision is tied to a revision of
 * the reference catalog, which calls with a null channel resolve. When a configuration flag is
 * "true", channel revisions resolved for a date are kept in an in-memory map keyed by channel id
 * and date, and callers get clones. Mutating methods evict the entry for the channel's future
 * revision start date. Tenant views copy a revision, keeping only charges in one currency, rounded
 * to that currency's fraction digits.
 */
package com.galvedex.service.impl;

import com.galvedex.model.Catalog;
import com.galvedex.model.CatalogProductBundle;
import com.galvedex.model.Channel;
import com.galvedex.model.ChannelHandle;
import com.galvedex.model.ChannelReferenceCatalogRevision;
import com.galvedex.model.ChannelRevision;
import com.galvedex.model.CurrencyValue;
import com.galvedex.model.Product;
import com.galvedex.model.ProductBundle;
import com.galvedex.model.ProductBundleRevision;
import com.galvedex.model.ProductCharge;
import com.galvedex.model.ProductRevision;
import com.galvedex.model.RateCardCharge;
import com.galvedex.model.Revision;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceInstanceConfig;
import com.galvedex.model.SupportedCurrency;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.persistence.CatalogDAO;
import com.galvedex.persistence.CatalogProductBundleDAO;
import com.galvedex.persistence.ChannelDAO;
import com.galvedex.persistence.ChannelLdapDAO;
import com.galvedex.persistence.RevisionDAO;
import com.galvedex.persistence.ServiceInstanceConfigurationDAO;
import com.galvedex.persistence.ServiceInstanceDao;
import com.galvedex.portal.config.Configuration;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.service.ChannelService;
import com.galvedex.service.ConfigurationService;
import com.galvedex.service.ProductService;
import com.galvedex.service.UserService;
import com.galvedex.service.exceptions.NoSuchChannelException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("channelService")
@Transactional
public class ChannelServiceImpl extends AbstractService implements ChannelService {
    private static Logger logger = Logger.getLogger(ChannelServiceImpl.class);

    /**
     * Used for caching.
     * key: channel.id + ":" + date
     * value: ChannelRevision
     */
    private Map<String, ChannelRevision> channelRevisionMapByDate = new HashMap<String, ChannelRevision>();

    @Autowired
    private ChannelDAO channelDAO;

    @Autowired
    private CatalogDAO catalogDAO;

    @Autowired
    private RevisionDAO revisionDAO;

    @Autowired
    private ServiceInstanceDao serviceInstanceDao;

    @Autowired
    private ServiceInstanceConfigurationDAO serviceInstanceConfigurationDAO;

       
    /**
     * Injected by bean name rather than by type. It receives create at the end of createChannel
     * and delete at the end of removeChannelById.
     */
    @Resource(name = "channelLdapDAO")
	private ChannelLdapDAO channelLdapDAO;

    
    /**
     * Supplies the default channel name read by getDefaultServiceProviderChannel.
     */
    @Autowired
    protected Configuration config;


    @Autowired
    private ProductService productService;
    
    @Autowired
    private UserService userService;
    
    @Autowired
	CatalogProductBundleDAO catalogProductBundleDAO;
	
	/**
	 * Queried on every getChannelRevision call for the caching flag, so switching the flag takes
	 * effect without a restart.
	 */
	@Autowired
	private ConfigurationService configurationService;

    /**
     * Joins channel id and date in cache keys. Callers of clearCacheByKey must build keys with
     * this same separator and the same date text.
     */
    private String KEY_SEPARATOR = ":";
    
    /**
     * Returns the key for caching
     * 
     * @param channel
     * @param date
     * @return key : channelId+":"+date
     */
    private String getCacheKey(Channel channel, Date date) {
        // A null channel or date becomes the literal text null. Channel id 7 and a date therefore
        // give "7:" plus Date.toString, and the reference catalog's entries (null channel) start
        // with "null:". Date.toString has second precision and uses the JVM's default time zone,
        // so two dates within the same second share one key.
        String key = "";
        if (channel == null) {
            key = key + "null";
        } else {
            key = key + channel.getId();
        }
        key = key + KEY_SEPARATOR;
        if (date == null) {
            key = key + "null";
        } else {
            key = key + date;
        }
        return key;
    }

   
    /* (non-Javadoc)
	 * @see com.galvedex.service.ChannelService#getChannel(java.lang.String)
	 */
    @Override
    @Transactional
    public Channel getChannel(String channelParam) {
    	// A null parameter does not mean "no channel": it falls back to the configured or
    	// lowest-id default channel.
    	if(channelParam == null){
    		return getDefaultServiceProviderChannel();
    	}
        return channelDAO.findByParam(channelParam);
    }
    /**
     * Only the cache entry for the future revision's start date is evicted. Cached entries of the
     * same channel for other dates stay in the map.
     */
    @Transactional
	public Catalog save(Catalog catalog) {
		Catalog catalogSaved = (Catalog) channelDAO.saveGenericEntity(catalog);
		// The channel is read from the entity the DAO returned, not from the argument.
		Revision futureRevision = getFutureRevision(catalogSaved.getChannel());
        if (futureRevision != null) {
            clearCache(false, catalogSaved.getChannel(), futureRevision.getStartDate());
        }
       return catalogSaved;
	}

    @Transactional
    public Channel createChannel(Channel channel) {
      // The channel is saved first so that it has an identity before the revision, the reference
      // catalog link and the LDAP entry refer to it.
      channel= channelDAO.save(channel);

        /* Creating revisions entry */
        Revision revision = new Revision(channel.getCatalog(), null, 1L, new Date(), (channel.getCatalog()).getCreatedBy());
        // The first revision belongs to the channel's catalog, so a channel passed in without a
        // catalog fails before the revision is saved.
        revision = revisionDAO.save(revision);

        /* Creating Price Book Revision entry */
        ChannelReferenceCatalogRevision channelReferenceCatalogRevision = new ChannelReferenceCatalogRevision();
        channelReferenceCatalogRevision.setChannel(channel);
        channelReferenceCatalogRevision.setChannelRevision(revision);
        // The new revision is linked to the reference catalog's current revision.
        // getCurrentRevision with null falls back to the reference catalog's future revision when
        // none is current.
        channelReferenceCatalogRevision.setReferenceCatalogRevision(getCurrentRevision(null));
        channelDAO.saveGenericEntity(channelReferenceCatalogRevision);
       
        // The LDAP entry is created only after all database writes. Under Spring's default rules,
        // an unchecked exception here rolls the transaction back.
        channelLdapDAO.create(channel);
        return channel;
    }

    @Transactional
    public Channel getChannelById(String Id) {
        return channelDAO.find(Id);
    }

    @Override
    @Transactional
    public Channel getDefaultServiceProviderChannel() {
		// A configured default name wins when it is non-blank and a channel of that name exists.
		// An unknown name is silently ignored, and the method falls back to the channel with the
		// lowest id, or null when there are no channels.
		String defaultChannel = config.getDefaultChannel();
		if (defaultChannel != null && !defaultChannel.trim().equals("")) {
			try {
				return locateChannel(defaultChannel);
			} catch (NoSuchChannelException e) {
				// ignore
			}
		}
		// Get first from the list and return
		SearchParams params = new SearchParams();
		// Ascending id order makes the fallback deterministic: the same channel is chosen on each
		// call while the set of channels is unchanged.
		params.setOrderBy("id", SearchParams.Order.ASC);
	    List<Channel> channels = channelDAO.findAll(params);	
		if (!channels.isEmpty()) {
			return channels.get(0);
		}
		return null;
	}

    @Override
    @Transactional
    public List<Channel> getChannels() {
        // An empty conditions map applies no filter beyond the DAO's exclusion of soft-deleted
        // rows.
        Map<String, Object> conditions =  new HashMap<String, Object>();
        return channelDAO.findByCriteriaExcludingSoftDeleted(null, conditions);
    }

    @Transactional
    public List<Channel> getChannels(Integer page, Integer perPage, String namePattern) {
    	 Map<String, Object> conditions =  new HashMap<String, Object>();
    	// The pattern is used as a prefix: "ab" is passed as "ab%" under the key name_ilike.
    	if (!StringUtils.isEmpty(namePattern)){
    		conditions.put("name_ilike", namePattern + "%");
    	}
    	
    	SearchParams params = new SearchParams();

        if (perPage != null) {
            params.setMaxResults(perPage);
        }
        // Pages are 1-based: page 3 with perPage 20 starts at offset 40. When perPage is null, the
        // offset uses whatever max results SearchParams already holds, and page null or 0 leaves
        // the start unset.
        if ((page != null) && (page > 0)) {
            params.setStart((page - 1) * params.getMaxResults());
        }
        
        return channelDAO.findByCriteriaExcludingSoftDeleted(params, conditions);
    }

    @Transactional
    public int count(String q) {
        // Unlike getChannels, the optional filter matches a substring ("ab" becomes "%ab%"). This
        // query has no removed_by condition, whereas getChannelCount has one.
        String query = "SELECT COUNT(*) FROM Channel";
        Map<String, Object> parameters = null;
        if (StringUtils.isNotBlank(q)) {
            query += " where name LIKE :q";
            parameters = new HashMap<String, Object>();
            parameters.put("q", "%" + q + "%");
        }
        // The DAO's numeric count is narrowed to int.
        return (int) channelDAO.findCountByQuery(query, parameters);
    }

    @Override
    @Transactional
    public void updateChannel(Channel channel) {
        // The entry is evicted before the save, using the future revision's start date as it stood
        // before this update.
        Revision futureRevision = getFutureRevision(channel);
        if (futureRevision != null) {
            clearCache(false, channel, futureRevision.getStartDate());
        }
        channelDAO.save(channel);
    }

    @Transactional
    public Catalog getChannelCatalog(String channelParam)
    {
    	Channel channel = getChannel(channelParam);
    	// With a null parameter this returns the default channel's catalog.
    	return channel.getCatalog();
    }

    @Transactional
    public Channel locateChannel(String channelName) throws NoSuchChannelException {

        // A null name and an unknown name both end in NoSuchChannelException, so a caller never
        // receives null from this method.
        Channel channel=null;
        if (channelName != null) {
            channel = channelDAO.findByName(channelName);
            if (channel != null) {
                return channel;
            }	
        } 

        throw new NoSuchChannelException("No such channel");

    }

    @Transactional
    public int getChannelCount() {

       Map<String, Object> parameters = new HashMap<String, Object>();

       String query = "";

       // Counts only rows whose removed_by is null, the field that removeChannelById stamps.
       query = "select count(*) from Channel where removed_by is null";

       return (int) channelDAO.findCountByQuery(query, parameters);
    
    }

    @Transactional
    public boolean removeChannelById(String channelId)
    {
        // Removal is refused with false while any tenant that is not removed has this channel as
        // its source channel. The check runs before anything is changed. Otherwise the catalog's
        // bundle links, the catalog and then the channel are soft-removed, the cache entry is
        // evicted and the LDAP entry deleted.
        Map<String, Object> parameters = new HashMap<String, Object>();
        String query = "select count(id) from Tenant where source_channel_id=:channelId and removed_by is null";
        parameters.put("channelId", channelId);
        if((int) channelDAO.findCountByQuery(query, parameters) > 0){
        	return false;
        }
        
        Channel channel = channelDAO.find(channelId);
        
        try{
        	//Delete the catalog.
              	
        	Catalog catalog = channel.getCatalog();
        	
        	// Each bundle link of the catalog gets removedBy set to the current actor and is
        	// merged one by one.
        	List<CatalogProductBundle> catalogProductBundles = catalogProductBundleDAO.findAllByCatalog(catalog);
        	
        	for(CatalogProductBundle catalogProductBundle : catalogProductBundles) {
        		// actorService is inherited from AbstractService and names who performed the
        		// removal.
        		catalogProductBundle.setRemovedBy(actorService.getActor());
        		catalogProductBundleDAO.merge(catalogProductBundle);
        	}
        	
        	// The code is rewritten with a prefix and the row id: catalog id 12 with code "gold"
        	// becomes "_CT_12_gold". The old code then survives only inside the prefixed form.
        	StringBuilder catalogCode = new StringBuilder("_CT_");
        	catalogCode.append(catalog.getId());
        	catalogCode.append("_");
        	catalogCode.append(catalog.getCode());
        	
        	if(catalogCode.toString().length() > 64){
        		catalog.setCode(catalogCode.toString().substring(0, 63));
        	} else {
        		catalog.setCode(catalogCode.toString());
        	}
        	
            catalog.setRemoved(new Date());
            catalog.setRemovedBy(actorService.getActor());
            catalogDAO.merge(catalog);	
        } catch(Exception e){
        	// A failure in the catalog stage is logged and reported as false, and the channel
        	// stage is not attempted.
        	logger.error("Failed to delete channel with id: " + channelId, e);
        	return false;
        }
        
        try{
        	//Delete the channel
            channel.setRemoved(new Date());
            channel.setRemovedBy(actorService.getActor());
            
            // Same renaming for the channel, with prefix "_CH_": channel id 3 with code "east"
            // becomes "_CH_3_east".
            StringBuilder channelCode = new StringBuilder("_CH_");
            channelCode.append(channel.getId());
            channelCode.append("_");
            channelCode.append(channel.getCode());
            
            if(channelCode.toString().length() > 64){
            	channel.setCode(channelCode.toString().substring(0, 63));
            } else {
            	channel.setCode(channelCode.toString());
            }
            
            channelDAO.merge(channel);	
        } catch(Exception e){
        	// A failure here also yields false, after the catalog stage above has already been
        	// merged in this transaction.
        	logger.error("Failed to delete channel with id: " + channelId, e);
        	return false;
        }
     
        /* remove cached revision */
        Revision futureRevision = getFutureRevision(channel);
        // Eviction runs after both merges and uses the channel's future revision start date.
        if (futureRevision != null) {
            clearCache(false, channel, futureRevision.getStartDate());
        }
        // The LDAP entry is deleted only after both database stages succeed; any earlier return of
        // false leaves it in place.
        channelLdapDAO.delete(channel);
        
        return true;
    }

    @Transactional
    public List<CurrencyValue> listCurrencies(String channelParam){

        // The order follows the catalog's getSupportedCurrenciesByOrder. A channel without a
        // catalog yields an empty list.
        List<CurrencyValue> currenciesList = new ArrayList<CurrencyValue>(); 
        
        Channel channel = getChannel(channelParam);
     
        Catalog catalog = channel.getCatalog();

        if (catalog != null){
	        for (SupportedCurrency sc : catalog.getSupportedCurrenciesByOrder()) {    
	            currenciesList.add(sc.getCurrency());        
	        }
        }

      return currenciesList;
    
    }
    
    @Transactional
    /* (non-Javadoc)
     * @see com.galvedex.service.ChannelService#listChannelsByProductBundle(com.galvedex.model.ProductBundle, java.lang.Integer, java.lang.Integer)
     */
    public List<Channel> listChannelsByProductBundle(ProductBundle bundle, 
            Integer page, Integer perPage)
    {
        // Paging works as in getChannels: 1-based pages, with offset (page - 1) × perPage.
        SearchParams params = new SearchParams();

        if (perPage != null) {
            params.setMaxResults(perPage);
        }
        if ((page != null) && (page > 0)) {
            params.setStart((page - 1) * params.getMaxResults());
        }

        return channelDAO.findByProductBundle(params, bundle);
    }

    @Transactional
    public boolean isChannelCreationAllowed() {
	// Creation is allowed only when the start date of the reference catalog's current channel
	// revision (null channel) is set and strictly before now. A null start date or one in the
	// future gives false.
	Date currentRevisionDate = (getCurrentChannelRevision(null, false)).getRevision().getStartDate();
	if((!(currentRevisionDate == null)) && currentRevisionDate.before(new Date())){
            return true;
        }
	return false;
    }
    
	/**
	 * This API is used to find the existing channel by channelCode
	 * 
	 * @param channelCode
	 * @return
	 */
	public Channel locateByChannelCode(String channelCode) {
		// The code is passed under code_ilike without added wildcards, unlike the name prefix in
		// getChannels. An empty code adds no condition at all, and the result is whatever the
		// DAO's distinct lookup returns for an empty filter.
		Map<String, Object> conditions = new HashMap<String, Object>();
		if (!StringUtils.isEmpty(channelCode)) {
			conditions.put("code_ilike", channelCode);
		}	     	 
		return channelDAO.findDistinctByCriteriaExcludingSoftDeleted( conditions);
	
	}

	@Transactional
	public List<Catalog> listCatalogs(User user) {
		// Unpaged variant: null page and perPage leave SearchParams untouched.
		return listCatalogs(user, null, null);
	}
  
    @Transactional
    public List<Catalog> listCatalogs(User user, Integer page, Integer perPage) {
    	// The root system user or a holder of ROLE_PRODUCT_CRUD sees every catalog not
    	// soft-deleted, paged. Any other user gets at most their source channel's catalog, and
    	// page and perPage are ignored for them.
    	if(user.equals(userService.getSystemUser(UserService.Handle.ROOT)) || userService.hasAuthority(user, "ROLE_PRODUCT_CRUD")){
	        SearchParams params = new SearchParams();

	        if (perPage != null) {
	            params.setMaxResults(perPage);
	        }
	        if ((page != null) && (page > 0)) {
	            params.setStart((page - 1) * params.getMaxResults());
	        }
	        Map<String, Object> conditions = new HashMap<String, Object>();
	        return catalogDAO.findByCriteriaExcludingSoftDeleted(params,conditions);
    	}
    	else {
    		List<Catalog> catalogs = new LinkedList<Catalog>();
    		Channel channel = user.getSourceChannel();
    		if (channel != null && channel.getCatalog() != null){
    			catalogs.add(channel.getCatalog());
    		}
    		return catalogs;
        	
        }
    }
    
    @Transactional
    public Catalog locateCatalogById(String ID){
    	// Exceptions from the DAO are logged and swallowed, so a failed lookup also returns null.
    	Catalog catalog = null;
    	try {
    		catalog = catalogDAO.find(ID);
    	} catch (Exception e) {
    		logger.debug("Failed to locate the Product for ID: " + ID);
    		logger.error(e);
    	}

    	return catalog;
    }
    
    @Transactional
    public boolean removeCatalogById(String ID){
    	// Unlike removeChannelById, there is no tenant check and the bundle links are left
    	// untouched. A null from locateCatalogById raises a NullPointerException at setRemoved,
    	// which the catch turns into false.
    	try {
    		Catalog catalog = locateCatalogById(ID);
    		catalog.setRemoved(new Date());
    		catalog.setRemovedBy(actorService.getActor());
    		// The same "_CT_" + id + "_" + code renaming as in removeChannelById.
    		StringBuilder catalogCode = new StringBuilder("_CT_");
    		catalogCode.append(catalog.getId());
    		catalogCode.append("_");
    		catalogCode.append(catalog.getCode());
    		if(catalogCode.toString().length() > 64){
    			catalog.setCode(catalogCode.toString().substring(0, 63));
    		} else {
    			catalog.setCode(catalogCode.toString());
    		}
    		catalogDAO.merge(catalog);
    		
    		Revision futureRevision = getFutureRevision(catalog.getChannel());
    		if (futureRevision != null) {
    			clearCache(false, catalog.getChannel(), futureRevision.getStartDate());
    		}
    		return true;
    	} catch (Exception e) {
    		logger.error("Failed to delete catalog");
    		return false;
    	} 
    }
    
    @Transactional
    public Catalog updateCatalog(Catalog catalog){
        // The cache entry is evicted before the merge, so a concurrent reader may refill it with
        // pre-merge data before this transaction commits.
        Revision futureRevision = getFutureRevision(catalog.getChannel());
        if (futureRevision != null) {
            clearCache(false, catalog.getChannel(), futureRevision.getStartDate());
        }
    	return catalogDAO.merge(catalog);
    }

    /* (non-Javadoc)
     * @see com.galvedex.service.ChannelService#getChannelRevision(com.galvedex.model.Channel, java.util.Date, boolean)
     */
    @Override
    public ChannelRevision getChannelRevision(Channel channel, Date date, boolean includeUnpulishedBundles) {
        // The resolved revision serves only as a presence check. The content is then loaded by
        // channel and the original date, not by this revision.
        Revision revision = getRevisionForTheDateGiven(date, channel);

        if (revision == null) {
            return null;
        }

        /* cache code start */
        ChannelRevision channelRevision = new ChannelRevision();
        
        // Any value other than "true" bypasses the map entirely, so every call goes to the DAO.
        com.galvedex.model.Configuration configuration = this.configurationService.locateConfigurationByName("com.pelvaro.cpbm.channel.enable.caching");
        
        if(configuration.getValue().equals("true")){
        String cacheKey = getCacheKey(channel, date);
        ChannelRevision cachedChannelRevision;
        // The lookup and the fill both happen under this object's monitor, the same lock that
        // clearCache and clearCacheByKey hold. A miss loads from the DAO once per key while other
        // callers wait, and the DAO call runs while the lock is held.
        synchronized (this) {
            cachedChannelRevision = channelRevisionMapByDate.get(cacheKey);
            if (cachedChannelRevision == null) {
                /* Add it to the hash map from the db */
                cachedChannelRevision = channelDAO.getChannelRevision(channel, date);
                channelRevisionMapByDate.put(cacheKey, cachedChannelRevision);
            }
        }
        try {
            // Callers get a clone, so the publish filter below and the tenant views set their
            // lists on the copy rather than on the map's object. How deep the copy goes depends on
            // ChannelRevision.clone.
            channelRevision = (ChannelRevision) cachedChannelRevision.clone();
        } catch (CloneNotSupportedException e) {
            /* if cloning fails. Just return the value from db */
            channelRevision = channelDAO.getChannelRevision(channel, date);
        }
        }
        else{
        	channelRevision = channelDAO.getChannelRevision(channel, date);
        }
        /* cache code end */

        if ((channel != null) && (!includeUnpulishedBundles)) {
            // For a real channel without includeUnpulishedBundles, only bundle revisions whose
            // bundle is published are kept, and the bundle map is rebuilt to match. For the null
            // channel, or when the flag is true, everything is returned unfiltered.
            List<ProductBundleRevision> filteredProductBundleRevisions = new ArrayList<ProductBundleRevision>();
            Map<ProductBundle, ProductBundleRevision> productBundleRevisionsMap = new HashMap<ProductBundle, ProductBundleRevision>();
            for (ProductBundleRevision productBundleRevision : channelRevision.getProductBundleRevisions()) {
                if (productBundleRevision.getProductBundle().getPublish()) {
                    filteredProductBundleRevisions.add(productBundleRevision);
                    /* Should we clone productBundleRevision? */
                    productBundleRevisionsMap.put(productBundleRevision.getProductBundle(), productBundleRevision);
                }
            }
            channelRevision.setProductBundleRevisions(filteredProductBundleRevisions);
            channelRevision.setProductBundleRevisionsMap(productBundleRevisionsMap);
        }

        return channelRevision;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galvedex.service.ChannelService#getCurrentRevision(com.galvedex.model.Channel)
     */

    @Override
    @Transactional
    public Revision getCurrentRevision(Channel channel) {
        // Falls back to the future revision when the DAO reports no current one, so the result can
        // have a start date in the future or none at all.
        Revision revision = revisionDAO.getCurrentRevision(channel);
        if (revision == null) {
            revision = revisionDAO.getFutureRevision(channel);
        }
        return revision;
    }

    /* (non-Javadoc)
     * @see com.galvedex.service.ChannelService#getFutureRevision(com.galvedex.model.Channel)
     */

    @Override
    public Revision getFutureRevision(Channel channel) {
        return revisionDAO.getFutureRevision(channel);
    }

    /* (non-Javadoc)
     * @see com.galvedex.service.ChannelService#setRevisionDate(java.util.Date, com.galvedex.model.Channel)
     */
    @Override
    public Revision setRevisionDate(Date date, Channel channel) {

        // Eviction uses the start date before it is overwritten below. No entry is evicted under
        // the new date.
        Revision futureRevision = getFutureRevision(channel);
        if (futureRevision != null) {
            clearCache(false, channel, futureRevision.getStartDate());
        }

        // When the future revision had no start date, giving it one here is followed by creating a
        // new dateless revision with the same catalog and the same reference catalog link, so the
        // channel again has an open revision. When it already had a date, only the date moves and
        // that same revision is returned.
        boolean createNewFutureEntry = false;

        /*
         * This means this entry is not used by anybody
         */
        if (futureRevision.getStartDate() == null) {
            createNewFutureEntry = true;
        }

        /*
         * Set the start date passed
         */
        futureRevision.setStartDate(date);
        revisionDAO.save(futureRevision);

        /*
         * Create a future entry if needed. Copy signature from the current
         * entries. If there is no revision entries, then model a fresh one
         */

        Revision referenceCatalogRevision = null;

        if (channel != null) {
            // The reference catalog revision linked to the future revision is read here, before
            // any new revision exists, and reused for the new revision's link.
            ChannelReferenceCatalogRevision channelCurrentReferenceCatalogRevision = channelDAO.getChannelReferenceCatalogRevision(channel,
                    futureRevision);
            referenceCatalogRevision = channelCurrentReferenceCatalogRevision.getReferenceCatalogRevision();
        }

        Revision newRevision = futureRevision;

        if (createNewFutureEntry) {
            // The new revision gets only a catalog and a creator; its start date stays unset,
            // which makes it the next dateless future entry.
            newRevision = new Revision();
            if (channel != null) {
                newRevision.setCatalog(channel.getCatalog());
            }
            newRevision.setCreatedBy(actorService.getActor());
            newRevision = revisionDAO.save(newRevision);
            
            if (channel != null) {
	            /* create channelReferenceCatalogRevisoin */
	            ChannelReferenceCatalogRevision channelReferenceCatalogRevision = new ChannelReferenceCatalogRevision();
	            channelReferenceCatalogRevision.setChannel(channel);
	            channelReferenceCatalogRevision.setReferenceCatalogRevision(referenceCatalogRevision);
	            channelReferenceCatalogRevision.setChannelRevision(newRevision);
	            channelDAO.saveGenericEntity(channelReferenceCatalogRevision);
            }
        }

        return newRevision;
    }

    /* (non-Javadoc)
     * @see com.galvedex.service.ChannelService#getRevisionForTheDateGiven(java.util.Date, com.galvedex.model.Channel)
     */
    @Override
    public Revision getRevisionForTheDateGiven(Date date, Channel channel) {
        // When nothing matches the date, the future revision is used only if the channel has no
        // current revision. A channel that has a current revision gets null here.
        Revision revision = revisionDAO.getRevisionForTheDateGiven(date, channel);
        if (revision == null) {
            Revision current = revisionDAO.getCurrentRevision(channel);
            if (current == null)
                revision = revisionDAO.getFutureRevision(channel);
        }
        return revision;
    }

    /*
     * Method to sync the channel's catalog with the reference price book
     */
    @Transactional
    public void syncChannel(Channel channel) {

        // Points the channel's future revision at the reference catalog's current revision. It
        // then copies into the channel's catalog the charges of reference products that the
        // channel's future revision lacks.
        Revision channelFutureRevision = getFutureRevision(channel);

        Revision refPriceBookCurrentRevision = getCurrentRevision(null);

        /* Update refrence price book revision */
        ChannelReferenceCatalogRevision channelReferenceCatalogRevision = channelDAO.getChannelReferenceCatalogRevision(channel,
                channelFutureRevision);
        // The link row is created when the future revision has none, and updated in place
        // otherwise.
        if (channelReferenceCatalogRevision == null) {
            channelReferenceCatalogRevision = new ChannelReferenceCatalogRevision();
            channelReferenceCatalogRevision.setChannel(channel);
            channelReferenceCatalogRevision.setChannelRevision(channelFutureRevision);
        }
        channelReferenceCatalogRevision.setReferenceCatalogRevision(refPriceBookCurrentRevision);
        channelDAO.saveGenericEntity(channelReferenceCatalogRevision);

        // Reads product revisions of the reference catalog at its current start date and of the
        // channel at its future start date. Both go through getChannelRevision, so with caching on
        // they may come from the map.
        List<ProductRevision> rpbProductRevisions = getChannelRevision(null, refPriceBookCurrentRevision.getStartDate(),
                false).getProductRevisions();
        List<ProductRevision> channelProductRevisions = getChannelRevision(channel, channelFutureRevision.getStartDate(),
                false).getProductRevisions();
        // Membership is tested with Product.equals over the channel's future product list.
        List<Product> productsInCatalog = new ArrayList<Product>();
        for (ProductRevision productRevision : channelProductRevisions) {
            productsInCatalog.add(productRevision.getProduct());
        }
        List<CurrencyValue> channelCurrencyVals = new ArrayList<CurrencyValue>();
        for (SupportedCurrency supportedCurrency : channel.getCatalog().getSupportedCurrencies()) {
            channelCurrencyVals.add(supportedCurrency.getCurrency());
        }

        for (ProductRevision rpbProdcutRevision : rpbProductRevisions) {
            // A reference product is skipped when it is removed and its removal revision id is not
            // above the reference current revision id. Removed in revision 5 with current 5 or 6
            // means skipped; with current 4 it is still copied.
            if (!(rpbProdcutRevision.getProduct().getRemoved() != null && refPriceBookCurrentRevision.getId() >= rpbProdcutRevision.getProduct().getRemovedInRevision().getId())) {
                if (!productsInCatalog.contains(rpbProdcutRevision.getProduct())) {
                    for (ProductCharge productCharge : rpbProdcutRevision.getProductCharges()) {
                        // Only charges in currencies the channel's catalog supports are copied;
                        // charges in other currencies are dropped.
                        if (channelCurrencyVals.contains(productCharge.getCurrencyValue())) {
                            ProductCharge newCatalogProductCharge = new ProductCharge();
                            newCatalogProductCharge.setCatalog(channel.getCatalog());
                            newCatalogProductCharge.setProduct(productCharge.getProduct());
                            newCatalogProductCharge.setCurrencyValue(productCharge.getCurrencyValue());
                            newCatalogProductCharge.setPrice(productCharge.getPrice());
                            newCatalogProductCharge.setUpdatedAt(new Date());
                            // New charges are attached to the channel's future revision, not its
                            // current one, and keep the reference price unrounded.
                            newCatalogProductCharge.setRevision(channelFutureRevision);
                            productService.saveProductCharge(newCatalogProductCharge);
                        }
                    }
                }
            }
        }

        // The future revision is looked up again after the writes, and its start-date entry is
        // evicted.
        Revision futureRevision = getFutureRevision(channel);
        if (futureRevision != null) {
            clearCache(false, channel, futureRevision.getStartDate());
        }
    }

    @Transactional
    public CatalogProductBundle save(CatalogProductBundle catalogProductBundle) {
        // The bundle link's catalog and that catalog's channel are dereferenced here, before the
        // save.
        Revision futureRevision = getFutureRevision(catalogProductBundle.getCatalog().getChannel());
        if (futureRevision != null) {
            clearCache(false, catalogProductBundle.getCatalog().getChannel(), futureRevision.getStartDate());
        }
        return (CatalogProductBundle) channelDAO.saveGenericEntity(catalogProductBundle);
        
    }


    /* (non-Javadoc)
     * @see com.galvedex.service.ChannelService#getCurrentChannelRevision(com.galvedex.model.Channel, boolean)
     */
    @Override
    @Transactional
    public ChannelRevision getCurrentChannelRevision(Channel channel, boolean includeUnpulishedBundles) {
        // The current revision may be the future fallback from getCurrentRevision, in which case
        // its start date can be null.
        Revision currentRevision = getCurrentRevision(channel);
        return getChannelRevision(channel, currentRevision.getStartDate(), includeUnpulishedBundles);
    }

    /* (non-Javadoc)
     * @see com.galvedex.service.ChannelService#getFutureChannelRevision(com.galvedex.model.Channel, boolean)
     */
    @Override
    @Transactional
    public ChannelRevision getFutureChannelRevision(Channel channel, boolean includeUnpulishedBundles) {
        Revision futureRevision = getFutureRevision(channel);
        return getChannelRevision(channel, futureRevision.getStartDate(), includeUnpulishedBundles);
    }

    @Transactional
    public ChannelReferenceCatalogRevision createAndSaveChannelRefCatRevision(Channel channel, Revision revision) {
        Revision refCatalogRevision = null;
        // Reuses the reference catalog revision of the channel's current link. Only a channel
        // without such a link gets the reference catalog's current revision.
        ChannelReferenceCatalogRevision currentChannelRefCatRev = channelDAO.getCurrentChannelReferenceCatalogRevision(channel);
        if (currentChannelRefCatRev != null) {
            refCatalogRevision = currentChannelRefCatRev.getReferenceCatalogRevision();
        } else {
            refCatalogRevision = getCurrentRevision(null);
        }
        ChannelReferenceCatalogRevision channelReferenceCatalogRevision = new ChannelReferenceCatalogRevision();
        channelReferenceCatalogRevision.setChannel(channel);
        channelReferenceCatalogRevision.setChannelRevision(revision);
        channelReferenceCatalogRevision.setReferenceCatalogRevision(refCatalogRevision);
        // The eviction happens before the new link is saved and targets the future revision's
        // date, regardless of which revision is passed in.
        Revision futureRevision = getFutureRevision(channel);
        if (futureRevision != null) {
            clearCache(false, channel, futureRevision.getStartDate());
        }
        return (ChannelReferenceCatalogRevision) channelDAO.saveGenericEntity(channelReferenceCatalogRevision);
    }

    public ChannelReferenceCatalogRevision getCurrentChannelReferenceCatalogRevision(Channel channel) {
        return channelDAO.getCurrentChannelReferenceCatalogRevision(channel);
    }

    /* (non-Javadoc)
     * @see com.galvedex.service.ChannelService#getChannelReferenceCatalogRevision(com.galvedex.model.Channel, com.galvedex.model.Revision)
     */
    @Override
    public ChannelReferenceCatalogRevision getChannelReferenceCatalogRevision(Channel channel, Revision revision) {
        return channelDAO.getChannelReferenceCatalogRevision(channel, revision);
    }

    /* (non-Javadoc)
     * @see com.galvedex.service.ChannelService#clearCache(boolean, com.galvedex.model.Channel, java.util.Date)
     */
    @Override
    public synchronized void clearCache(boolean everything, Channel channel, Date date) {
        // With everything set, a new map replaces the old one inside the lock. Otherwise only one
        // key is removed, and it must be built from the same channel and date that
        // getChannelRevision was called with to hit the entry.
        if (everything) {
            channelRevisionMapByDate = new HashMap<String, ChannelRevision>();
        } else {
            channelRevisionMapByDate.remove(getCacheKey(channel, date));
        }
    }

    /* (non-Javadoc)
     * @see com.galvedex.service.ChannelService#createRevision(com.galvedex.model.Revision)
     */
    @Override
    @Transactional
    public Revision createRevision(Revision revision) {
        return revisionDAO.save(revision);
    }

    @Transactional
    public Revision updateRevision(Revision revision) {
        return revisionDAO.merge(revision);
    }

    public ChannelHandle getChannelHandleByServiceInstanceUuid(String channelUuid, String serviceInstanceUuId) {
        ChannelHandle channelHandle = null;
        // Returns the first handle whose service instance id equals the uuid. A blank channel
        // uuid, an unknown channel or no match gives null. If several handles match, set iteration
        // order decides which one is returned.
        if (StringUtils.isNotBlank(channelUuid)) {
            Channel channel = getChannel(channelUuid);
            if (channel != null) {
                Set<ChannelHandle> channelHandles = channel.getChannelHandles();
                if (channelHandles != null) {
                    for(ChannelHandle handle : channelHandles){
                    if(handle.getServiceInstanceId().equals(serviceInstanceUuId)){
                        channelHandle = handle;
                        break;
                    }
                     }
                }
            }
        }
        return channelHandle;
    }

    public void addChannelHandle(Channel channel, ChannelHandle channelHandle) {
        // A null channel or handle is a no-op. Otherwise the handle is added to the channel's set
        // and the channel is merged.
        if (channel != null && channelHandle != null) {
            Set<ChannelHandle> channelHandles = channel.getChannelHandles();
            if(channelHandles == null){
                channelHandles = new HashSet<ChannelHandle>();
            }
            channelHandles.add(channelHandle);
            channelDAO.merge(channel);
        }
    }

    /**
	 * This method is used to get the current channel revision of the tenant's source
	 * channel, taking the tenant's currency.
	 * 
	 * @param tenant
	 * @return
	 */
    @Transactional
    public ChannelRevision getCurrentChannelRevisionForTenant(Tenant tenant) {
    // Uses the tenant's source channel and currency, and goes through the published-only,
    // currency-filtered view below.
    Revision revision = getCurrentRevision(tenant.getSourceChannel());
    return getChannelRevision(revision, tenant.getCurrency(), tenant.getSourceChannel());
	}
    
    /**
	 * This method is used to get the channel revision taking the start date of the provided
	 * revision, the provided currencyValue and the provided channel.
	 * 
	 * @param revision
	 * @param currency
	 * @param channel
	 * @return
	 */
    @Override
    @Transactional
    public ChannelRevision getChannelRevision(Revision revision,  CurrencyValue currency, Channel channel) {
    	// Starts from the published-only view and builds a new object. Each bundle and product is
    	// rewritten to hold only charges in the given currency, and the lists keep the source
    	// order.
    	ChannelRevision channelRevision = getChannelRevision(channel, revision.getStartDate(), false);
    	ChannelRevision newChannelRevision = new ChannelRevision();
		newChannelRevision.setRevision(channelRevision.getRevision());
		newChannelRevision.setChannel(channelRevision.getChannel());
		
		List<ProductBundleRevision> productBundleRevisions = new ArrayList<ProductBundleRevision>();
		Map<ProductBundle, ProductBundleRevision> productBundleRevisionMap = new HashMap<ProductBundle, ProductBundleRevision>();
		for(ProductBundleRevision productBundleRevisionOld : channelRevision.getProductBundleRevisions()){
			// A bundle with no charge in the currency is kept, with an empty charge list.
			ProductBundleRevision productBundleRevision = getProductBundleRevisionCurrency(currency, productBundleRevisionOld);
			productBundleRevisions.add(productBundleRevision);
			// Maps are keyed by bundle or product, so a repeated key keeps the last revision seen.
			productBundleRevisionMap.put(productBundleRevision.getProductBundle(), productBundleRevision);
		}
		newChannelRevision.setProductBundleRevisions(productBundleRevisions);
		newChannelRevision.setProductBundleRevisionsMap(productBundleRevisionMap);
		
		
		Map<Product, ProductRevision> productRevisionsMap = new HashMap<Product, ProductRevision>();
		List<ProductRevision> productRevisions = new ArrayList<ProductRevision>();
		for(ProductRevision productRevisionOld : channelRevision.getProductRevisions()) {
			ProductRevision productRevision = getProductRevisionForTenantCurrency(currency,productRevisionOld);
			productRevisions.add(productRevision);
			productRevisionsMap.put(productRevision.getProduct(), productRevision);
		}
		newChannelRevision.setProductRevisions(productRevisions);
		newChannelRevision.setProductRevisionsMap(productRevisionsMap);

    	return newChannelRevision;
    }
    /**
	 * This method is used to get the product bundle revision
	 * taking the specified channel currency value.
	 * 
	 * @param currency
	 * @param productBundleRevision
	 * @return
	 */
	private ProductBundleRevision getProductBundleRevisionCurrency(CurrencyValue currency, ProductBundleRevision productBundleRevision ) {
		// Only the charge list is rebuilt; the other four properties are taken from the source
		// revision as given.
		ProductBundleRevision productBundleRevisionForTenantCurrency = new ProductBundleRevision();
		productBundleRevisionForTenantCurrency.setEntitlements(productBundleRevision.getEntitlements());
		productBundleRevisionForTenantCurrency.setProductBundle(productBundleRevision.getProductBundle());
		productBundleRevisionForTenantCurrency.setProvisioningConstraints(productBundleRevision.getProvisioningConstraints());
		productBundleRevisionForTenantCurrency.setRevision(productBundleRevision.getRevision());
		
		List<RateCardCharge> rateCardCharges = new ArrayList<RateCardCharge>();
		for (RateCardCharge charge : productBundleRevision.getRateCardCharges()){
					// Charges are matched with CurrencyValue.equals against the requested
					// currency.
					if(charge.getCurrencyValue().equals(currency)) {
						BigDecimal price = charge.getPrice();
						// The price is rounded half-up to the currency's default fraction digits,
						// e.g. 10.125 in a two-digit currency becomes 10.13. The rounded value is
						// set on a copy, so the source revision's charge keeps its stored price.
						price = price.setScale(currency.getCurrency().getDefaultFractionDigits(), RoundingMode.HALF_UP);
								RateCardCharge roundedCharge = new RateCardCharge();
								// Spring's BeanUtils.copyProperties copies matching readable and
								// writable properties onto the new charge, and the price is then
								// overwritten with the rounded one.
								BeanUtils.copyProperties(charge, roundedCharge);
								roundedCharge.setPrice(price);
								rateCardCharges.add(roundedCharge);
									
					}
					
		}
		productBundleRevisionForTenantCurrency.setRateCardCharges(rateCardCharges);
		return productBundleRevisionForTenantCurrency;
	}

	/**
     * @param currency
     * @param productRevision
     * @return
     */
    private ProductRevision  getProductRevisionForTenantCurrency(CurrencyValue currency, ProductRevision productRevision) {
		// Same rebuild for a product revision: mediation rules, product and revision carried over,
		// with charges filtered to the currency and rounded.
		ProductRevision prodRevision = new ProductRevision();
    	prodRevision.setMediationRules(productRevision.getMediationRules());
    	prodRevision.setProduct(productRevision.getProduct());
    	prodRevision.setRevision(productRevision.getRevision());
    	
    	List<ProductCharge> rateCardCharges = new ArrayList<ProductCharge>();
		for (ProductCharge charge : productRevision.getProductCharges()){
			if(charge.getCurrencyValue().equals(currency)) {
				BigDecimal price = charge.getPrice();
				// Same rounding as for bundle charges, e.g. 3.4449 in a two-digit currency becomes
				// 3.44; the rounded price is set on a copy of the original charge object.
				price = price.setScale(currency.getCurrency().getDefaultFractionDigits(), RoundingMode.HALF_UP);
				ProductCharge roundedCharge = new ProductCharge();
				BeanUtils.copyProperties(charge, roundedCharge);
				roundedCharge.setPrice(price);
				rateCardCharges.add(roundedCharge);
				
			}
			
		}
		prodRevision.setProductCharges(rateCardCharges);
		return prodRevision;
	}

    @Override
    @Transactional
    public Channel createChannel(Channel channel, List<CurrencyValue> currencyValues) {
        // Each currency goes through addCurrencyToChannel, so a currency repeated in the list, or
        // one the catalog already has, is added only once.
        channel = createChannel(channel);
        if (currencyValues != null) {
            for (CurrencyValue currencyValue : currencyValues) {
                addCurrencyToChannel(channel, currencyValue);
            }
        }
        return channel;
    }

    @Override
    @Transactional
    public List<Channel> getChannels(Integer page, Integer perPage, String namePattern, String billingGroupId) {
        // A blank billing group falls back to the plain name-prefix paging, without any billing
        // group filter.
        if (StringUtils.isBlank(billingGroupId)) {
            return getChannels(page, perPage, namePattern);
        }
        Map<String, Object> parameters = new HashMap<String, Object>();
        // This query filters on the removed column, while getChannelCount filters on removed_by.
        StringBuilder query = new StringBuilder("from Channel where removed is null and billingGroup.id = :billingGroupId");
        // A non-numeric billingGroupId throws NumberFormatException from Long.valueOf.
        parameters.put("billingGroupId", Long.valueOf(billingGroupId));
        if (!StringUtils.isEmpty(namePattern)) {
            query.append(" and lower(name) like :namePattern");
            // Case-insensitive prefix: "Ab" becomes "ab%" and is compared against lower(name).
            parameters.put("namePattern", namePattern.toLowerCase() + "%");
        }
        // Ordering by id keeps page boundaries stable between calls.
        query.append(" order by id");
        SearchParams params = new SearchParams();
        if (perPage != null) {
            params.setMaxResults(perPage);
        }
        if ((page != null) && (page > 0)) {
            params.setStart((page - 1) * params.getMaxResults());
        }
        return channelDAO.findByQuery(query.toString(), parameters, params);
    }

    @Override
    @Transactional
    public Channel findByFqdnPrefix(String fqdnPrefix) {
        Map<String, Object> conditions = new HashMap<String, Object>();
        // The prefix is passed under fqdnPrefix_eq, an exact-match condition with no wildcard
        // added.
        conditions.put("fqdnPrefix_eq", fqdnPrefix);
        return channelDAO.findDistinctByCriteriaExcludingSoftDeleted(conditions);
    }

    /**
     * The channel of the given code; it must be one the directory holds, that is one that has not
     * been removed (removal deletes its directory entry).
     */
    @Override
    @Transactional
    public Channel locateChannelInDirectoryService(String code) throws NoSuchChannelException {
        Channel channel = null;
        // A blank code skips the lookup and leads straight to the exception.
        if (StringUtils.isNotBlank(code)) {
            channel = locateByChannelCode(code);
        }
        if (channel == null) {
            throw new NoSuchChannelException("No such channel");
        }
        return channel;
    }

    /**
     * Adds the currency to the channel's catalog unless the catalog already supports it.
     */
    @Override
    @Transactional
    public void addCurrencyToChannel(Channel channel, CurrencyValue currency) {
        // The scan compares with equals, and a match returns without any write or eviction.
        Catalog catalog = channel.getCatalog();
        for (SupportedCurrency supportedCurrency : catalog.getSupportedCurrencies()) {
            if (supportedCurrency.getCurrency().equals(currency)) {
                return;
            }
        }
        SupportedCurrency supportedCurrency = new SupportedCurrency();
        supportedCurrency.setCatalog(catalog);
        supportedCurrency.setCurrency(currency);
        // The saved instance is added to the in-memory set before the catalog is merged, so the
        // merged catalog carries the persisted entry.
        supportedCurrency = (SupportedCurrency) channelDAO.saveGenericEntity(supportedCurrency);
        catalog.getSupportedCurrencies().add(supportedCurrency);
        catalogDAO.merge(catalog);
        // Eviction happens only when a currency was actually added.
        Revision futureRevision = getFutureRevision(channel);
        if (futureRevision != null) {
            clearCache(false, channel, futureRevision.getStartDate());
        }
    }

    /**
     * Like clearCache, with the cache key (see getCacheKey) given directly.
     */
    @Override
    public synchronized void clearCacheByKey(boolean everything, String key) {
        if (everything) {
            channelRevisionMapByDate = new HashMap<String, ChannelRevision>();
        } else {
            channelRevisionMapByDate.remove(key);
        }
    }

    /**
     * A channel may be removed only when no active tenant has it as source channel, the same rule
     * removeChannelById applies.
     */
    @Override
    @Transactional
    public boolean isChannelDeletionAllowed(Channel channel) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        String query = "select count(id) from Tenant where source_channel_id=:channelId and removed_by is null";
        // The id is passed as a string into the same count query that removeChannelById uses.
        parameters.put("channelId", channel.getId().toString());
        return (int) channelDAO.findCountByQuery(query, parameters) == 0;
    }

    /**
     * The settings (name to value) of the service instance with the uuid parameterMode, for a
     * channel that is enabled on that instance; an empty map otherwise.
     */
    @Override
    @Transactional
    public Map<String, String> getChannelSettings(Channel channel, String parameterMode) {
        Map<String, String> settings = new HashMap<String, String>();
        // A later setting with the same name overwrites an earlier one in the map.
        for (ServiceInstanceConfig config : getChannelSettingsList(channel, parameterMode)) {
            settings.put(config.getName(), config.getValue());
        }
        return settings;
    }

    @Override
    @Transactional
    public Map<String, String> getChannelSettings(Tenant tenant, String parameterMode) {
        // A tenant without a source channel gets an empty map through the null-channel check.
        return getChannelSettings(tenant.getSourceChannel(), parameterMode);
    }

    @Override
    @Transactional
    public List<ServiceInstanceConfig> getChannelSettingsList(Channel channel, String parameterMode) {
        List<ServiceInstanceConfig> settings = new ArrayList<ServiceInstanceConfig>();
        // Returns an empty list for a null channel or a blank mode. Otherwise settings are
        // returned only when one of the channel's handles names that service instance id, and the
        // loop stops at the first such handle.
        if (channel == null || StringUtils.isBlank(parameterMode)) {
            return settings;
        }
        for (ChannelHandle handle : channel.getChannelHandles()) {
            if (parameterMode.equals(handle.getServiceInstanceId())) {
                // The service instance is looked up by the uuid string, and its configuration by
                // the instance's own id.
                ServiceInstance serviceInstance = serviceInstanceDao.getServiceInstance(parameterMode);
                if (serviceInstance != null) {
                    settings.addAll(serviceInstanceConfigurationDAO.getServiceInstanceConfiguration(serviceInstance.getId()));
                }
                break;
            }
        }
        return settings;
    }

    @Override
    @Transactional
    public Channel update(Channel channel) {
        // Unlike updateChannel, this uses merge and returns the managed entity.
        Revision futureRevision = getFutureRevision(channel);
        if (futureRevision != null) {
            clearCache(false, channel, futureRevision.getStartDate());
        }
        return channelDAO.merge(channel);
    }

    /**
     * revisionName "current" or "future" picks the channel's current or future revision; any other
     * name the revision in effect at revisionDate.
     */
    @Override
    @Transactional
    public Revision getRevision(Channel channel, String revisionName, Date revisionDate) {
        // The names match case-insensitively, so "CURRENT" works, and revisionDate is ignored for
        // them. Any other name, null included, resolves by date.
        if ("current".equalsIgnoreCase(revisionName)) {
            return getCurrentRevision(channel);
        }
        if ("future".equalsIgnoreCase(revisionName)) {
            return getFutureRevision(channel);
        }
        return getRevisionForTheDateGiven(revisionDate, channel);
    }

}
