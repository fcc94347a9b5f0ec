/*
 * Links one product bundle to one catalog under a revision, with a start date, as a row of
 * catalog_product_bundles. All three links are stored on this row, so neither the catalog nor the
 * bundle needs to change when a link is added. A null removed marks a link that is still offered,
 * and a set one marks a link that was taken out.
 */
package com.galvedex.model;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A product bundle offered in a catalog from a revision on. A link that is taken out of the
 * catalog keeps its row, with removed and removedBy set.
 */
@Entity
@Table(name = "catalog_product_bundles")
public class CatalogProductBundle extends EntityBase {

	private static final long serialVersionUID = 1L;

	@ManyToOne
	@JoinColumn(name = "catalog_id")
	private Catalog catalog;

	@ManyToOne
	@JoinColumn(name = "product_bundle_id")
	private ProductBundle productBundle;

	/**
	 * The revision this link belongs to; it is stored per link, so the same bundle can have
	 * different rows in the same catalog.
	 */
	@ManyToOne
	@JoinColumn(name = "revision_id")
	private Revision revision;

	@Temporal(TemporalType.TIMESTAMP)
	private Date startDate;

	/**
	 * Set together with removedBy when the link is taken out, instead of deleting the row.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date removed;

	@ManyToOne
	@JoinColumn(name = "removed_by")
	private User removedBy;

	public Catalog getCatalog() {
		return catalog;
	}

	public void setCatalog(Catalog catalog) {
		this.catalog = catalog;
	}

	public ProductBundle getProductBundle() {
		return productBundle;
	}

	public void setProductBundle(ProductBundle productBundle) {
		this.productBundle = productBundle;
	}

	public Revision getRevision() {
		return revision;
	}

	public void setRevision(Revision revision) {
		this.revision = revision;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getRemoved() {
		return removed;
	}

	public void setRemoved(Date removed) {
		this.removed = removed;
	}

	public User getRemovedBy() {
		return removedBy;
	}

	public void setRemovedBy(User removedBy) {
		this.removedBy = removedBy;
	}
}
