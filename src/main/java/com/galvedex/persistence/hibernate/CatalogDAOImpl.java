/*
 * Loads one Catalog by its primary key through the inherited find.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.Catalog;
import com.galvedex.persistence.CatalogDAO;

import org.springframework.stereotype.Repository;

/**
 * The implementation of the catalog DAO.
 */
@Repository("catalogDAO" )
public class CatalogDAOImpl extends GenericHibernateDAO<Catalog> implements CatalogDAO {
    @Override
    public Catalog findCatalog(final Long catalogId) {
        // No extra checks are made here; the result is whatever find gives for that id.
        return find(catalogId);
    }
}
