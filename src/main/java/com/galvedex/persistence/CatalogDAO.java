/*
 * Adds a lookup of one Catalog by its Long id to GenericDAO.
 */
package com.galvedex.persistence;

import com.galvedex.model.Catalog;

public interface CatalogDAO extends GenericDAO<Catalog> {
    public Catalog findCatalog(Long id);
}
