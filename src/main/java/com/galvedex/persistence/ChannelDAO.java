/*
 * Declares Channel lookups by param string or by name, a SearchParams-driven query for the
 * channels of one ProductBundle, and the ChannelRevision for a given Date. It also declares
 * ChannelReferenceCatalogRevision lookups for a given catalog Revision or for the current one.
 */
package com.galvedex.persistence;

import com.galvedex.model.Channel;
import com.galvedex.model.ChannelReferenceCatalogRevision;
import com.galvedex.model.ChannelRevision;
import com.galvedex.model.ProductBundle;
import com.galvedex.model.Revision;
import com.galvedex.portal.config.SearchParams;

import java.util.Date;
import java.util.List;

public interface ChannelDAO extends GenericDAO<Channel> {
    public Channel findByParam(String param);

    public Channel findByName(String name);

    List<Channel> findByProductBundle(SearchParams searchParams, ProductBundle productBundle);

    ChannelRevision getChannelRevision(Channel channel, Date revisionDate);

    /**
     * This method takes and returns a plain Object rather than a Channel.
     */
    public Object saveGenericEntity(Object object);

    ChannelReferenceCatalogRevision getChannelReferenceCatalogRevision(Channel channel, Revision catalogEntityRevision);

    ChannelReferenceCatalogRevision getCurrentChannelReferenceCatalogRevision(Channel channel);

}
