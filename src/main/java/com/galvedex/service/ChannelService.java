/*
 * Declares the channel contract: lookup and paged listing, creation and removal, dated revision
 * views of a channel's bundles, cache eviction, channel handles per service instance, and channel
 * settings. Creation, updateChannel, removal, sync, adding a currency and the deletion check carry
 * ROLE_PRODUCT_CRUD checks. update(Channel), the read methods and the cache calls carry none. Many
 * Catalog-based methods are deprecated, leaving the Revision and ChannelRevision methods as the
 * route to what a channel offers at a given date.
 */
package com.galvedex.service;

import com.galvedex.model.Catalog;
import com.galvedex.model.CatalogProductBundle;
import com.galvedex.model.Channel;
import com.galvedex.model.ChannelHandle;
import com.galvedex.model.ChannelReferenceCatalogRevision;
import com.galvedex.model.ChannelRevision;
import com.galvedex.model.CurrencyValue;
import com.galvedex.model.ProductBundle;
import com.galvedex.model.Revision;
import com.galvedex.model.ServiceInstanceConfig;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.service.exceptions.NoSuchChannelException;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;

public interface ChannelService {

	@Transactional
	public Channel getDefaultServiceProviderChannel();

	/**
	 * Takes a free-form channel parameter string, unlike getChannelById, which names an id.
	 */
	Channel getChannel(String channelParam);

	Channel getChannelById(String channelId);

	@Deprecated
	List<Channel> getChannels();

	List<Channel> getChannels(Integer firstResult, Integer maxResults, String namePattern);

	/**
	 * As the three-argument form, limited to the channels of the billing group with the given id
	 * when that id is given.
	 */
	List<Channel> getChannels(Integer firstResult, Integer maxResults, String namePattern, String billingGroupId);

	/**
	 * hasAnyRole admits callers holding either the product or the account role, a wider check than
	 * the product-only role on the other mutators.
	 */
	@PreAuthorize("hasAnyRole('ROLE_PRODUCT_CRUD', 'ROLE_ACCOUNT_CRUD')")
	void updateChannel(Channel channel);

	@Deprecated
	public Catalog getChannelCatalog(String channelParam);
	
	@Deprecated
	@PreAuthorize("hasRole('ROLE_PRODUCT_CRUD')")
    public Channel createChannel(Channel channel);

	/**
	 * This is the non-deprecated creation path; it takes the channel's currency values along with
	 * the channel.
	 */
	@PreAuthorize("hasRole('ROLE_PRODUCT_CRUD')")
	public Channel createChannel(Channel channel, List<CurrencyValue> currencyValues);
	
    /**
     * Throws NoSuchChannelException when no channel has the name, unlike locateByChannelCode.
     */
    Channel locateChannel(String channelName) throws NoSuchChannelException;

    /**
     * Like locateChannel, it reports absence with NoSuchChannelException, but it takes a code and
     * looks in a directory service.
     */
    Channel locateChannelInDirectoryService(String code) throws NoSuchChannelException;
	
	@Deprecated
    public int getChannelCount();

	@PreAuthorize("hasRole('ROLE_PRODUCT_CRUD')")
	boolean removeChannelById(String channelId);

	List<CurrencyValue> listCurrencies(String channelParam);

	List<Channel> listChannelsByProductBundle(ProductBundle productBundle, Integer firstResult,
			Integer maxResults);

	/**
	 * Takes no input, so the answer depends only on state the implementation reads itself.
	 */
	boolean isChannelCreationAllowed();
	
	Channel locateByChannelCode(String channelCode);

	/**
	 * Returns the channel holding the given FQDN prefix, or null.
	 */
	Channel findByFqdnPrefix(String fqdnPrefix);

	@Deprecated
	List<Catalog> listCatalogs(User user);

	@Deprecated
	List<Catalog> listCatalogs(User user,Integer firstResult, Integer maxResults);

	@Deprecated
	Catalog locateCatalogById(String id);

	@PreAuthorize("hasRole('ROLE_PRODUCT_CRUD')")
	@Deprecated
	Catalog updateCatalog(Catalog catalog);
	
	@Deprecated
	boolean removeCatalogById(String ID);

	/**
	 * The includeUnpublishedBundles flag keeps the bundles that are not published; without it only
	 * published bundles are listed.
	 */
	ChannelRevision getChannelRevision(Channel channel,Date date,boolean includeUnpublishedBundles);
	
	/**
	 * The current and future variants take the same includeUnpublishedBundles flag as the dated
	 * form above, with the date implied.
	 */
	ChannelRevision getCurrentChannelRevision(Channel channel, boolean includeUnpublishedBundles);

	ChannelRevision getCurrentChannelRevisionForTenant(Tenant tenant);
	
	ChannelRevision getFutureChannelRevision(Channel channel, boolean includeUnpublishedBundles);

	Revision getCurrentRevision(Channel channel);
	
	Revision getFutureRevision(Channel channel);
	
	Revision setRevisionDate(Date revisionDate, Channel channel);
	
	Revision getRevisionForTheDateGiven(Date revisionDate, Channel channel);
	
	@PreAuthorize("hasRole('ROLE_PRODUCT_CRUD')")
	void syncChannel(Channel channel);
	
	@Deprecated
	CatalogProductBundle save(CatalogProductBundle catalogProductBundles);
	
	@Deprecated
	Catalog save(Catalog catalog);
	
	@Deprecated
	ChannelReferenceCatalogRevision createAndSaveChannelRefCatRevision(Channel channel,Revision revision);

	/**
	 * Pairs with getChannelReferenceCatalogRevision, which takes an explicit Revision instead of
	 * the current one.
	 */
	ChannelReferenceCatalogRevision getCurrentChannelReferenceCatalogRevision(Channel channel);
	
	ChannelReferenceCatalogRevision getChannelReferenceCatalogRevision(Channel channel, Revision revision);

	/**
	 * Pass everything as false, with the channel and the revision date, so the cache entry for that
	 * channel revision is evicted; true clears the whole cache.
	 */
	void clearCache(boolean everything,Channel channel,Date revisionDate);
	
	@Deprecated
	Revision createRevision(Revision revision);
	
	@Deprecated
	Revision updateRevision(Revision revision);

	ChannelHandle getChannelHandleByServiceInstanceUuid(String channelUuid, String serviceInstanceUuid);

	void addChannelHandle(Channel channel, ChannelHandle channelHandle);

	int count(String name);
	
	/**
	 * This overload selects by revision and currency instead of by date and the
	 * unpublished-bundles flag.
	 */
	ChannelRevision getChannelRevision(Revision revision,CurrencyValue currencyValue,Channel channel);

	@PreAuthorize("hasRole('ROLE_PRODUCT_CRUD')")
	void addCurrencyToChannel(Channel channel, CurrencyValue currency);

	/**
	 * Takes the same everything flag as clearCache, but picks the entry by a raw key string
	 * instead of by channel and revision date.
	 */
	void clearCacheByKey(boolean everything, String keyValue);

	@PreAuthorize("hasRole('ROLE_PRODUCT_CRUD')")
	public boolean isChannelDeletionAllowed(Channel channel);

	/**
	 * The channel and tenant overloads both return settings as a String-to-String map for a
	 * parameter mode. getChannelSettingsList returns ServiceInstanceConfig records instead.
	 */
	public Map<String, String> getChannelSettings(Channel channel, String parameterMode);

	public Map<String, String> getChannelSettings(Tenant tenant, String parameterMode);

	List<ServiceInstanceConfig> getChannelSettingsList(Channel channel, String parameterMode);

	/**
	 * Unlike updateChannel, it carries no role check and returns the Channel.
	 */
	Channel update(Channel channel);

	/**
	 * Locates a revision by revision name and date together.
	 */
	Revision getRevision(Channel channel, String revisionName, Date revisionDate);
}
