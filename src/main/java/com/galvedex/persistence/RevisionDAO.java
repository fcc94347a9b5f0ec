package com.galvedex.persistence;

import com.galvedex.model.Catalog;
import com.galvedex.model.Channel;
import com.galvedex.model.ProductBundle;
import com.galvedex.model.Revision;
import com.galvedex.portal.config.SearchParams;

import java.util.Date;
import java.util.List;

/**
 * Revisions of catalogs and channels: history, current, future, and the one active on a given
 * date.
 */
public interface RevisionDAO extends GenericDAO<Revision> {

    /**
     * To get the list of revisions that has a release date before the selected revision and has a status of active
     * 
     * @param catalog
     * @param dateSelected
     * @param searchParams
     * @return List<Revision>
     */
    public List<Revision> getHistoryRevisions(Catalog catalog, Date dateSelected, SearchParams searchParams);

    /**
     * To get the next planned revision for the Reference Price Book
     * 
     * @return Date
     */
    public Date getReferencePriceBookPlanndedRevisionDate();

    /**
     * To get the revisions in the catalog
     * 
     * @param catalog
     * @return List<Revision>
     */
    public List<Revision> locateAllCatalogRevisions(Catalog catalog);

    /**
     * To get all the active revisions of a catalog
     * 
     * @param catalog
     * @return List<Revision>
     */
    public List<Revision> getAllRevisions(Catalog catalog);

    /**
     * To get the current revision of a catalog
     * 
     * @param channel instance
     * @return Revision current revision
     */
    public Revision getCurrentRevision(Channel channel);

    /**
     * To get the future revision of a catalog
     * 
     * @param channel -- instance
     * @return Revision future revision
     */
    public Revision getFutureRevision(Channel channel);

    /**
     * To get the active revision for a specific date
     * 
     * @param endDate
     * @param channel
     * @return Revision
     */
    public Revision getRevisionForTheDateGiven(Date endDate, Channel channel);

    /**
     * To get the planned revision dates for a product bundle to render in Entitlement Ui
     * 
     * @param productBundle -- instance
     * @return List<Date> -- of dates
     */
    public List<Date> getRevisionHistoryForEntitlements(ProductBundle productBundle);

}
