/*
 * Declares queries for the CatalogProductBundle records that pair a Catalog with a ProductBundle.
 * They cover the single record for one pair, the records of one bundle or one catalog, and a
 * catalog's records selected by a Date or by a start Date.
 */
package com.galvedex.persistence;

import com.galvedex.model.Catalog;
import com.galvedex.model.CatalogProductBundle;
import com.galvedex.model.ProductBundle;

import java.util.Date;
import java.util.List;

public interface CatalogProductBundleDAO extends GenericDAO<CatalogProductBundle> {
    public CatalogProductBundle findByBundleAndCatalog(Catalog catalog, ProductBundle productBundle);
    public List<CatalogProductBundle> findAllByBundle(ProductBundle productBundle);
    public List<CatalogProductBundle> findAllByCatalog(Catalog catalog);
    List<CatalogProductBundle> findAllByCatalogAndDate(Catalog catalog, Date date);
    public List<CatalogProductBundle> findAllByCatalogAndStartDate(Catalog catalog, Date startDate);
}
