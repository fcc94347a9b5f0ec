/*
 * Maps one entitlement row, linking a bundle, a product and the reference price book revision the
 * row applies from. It also records the included units and the users who created, updated or
 * removed it. Changing or ending an entitlement is recorded through the revision and the removedBy
 * link.
 */
package com.galvedex.model;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * The units of a product that a bundle includes, from one revision of the reference price book on;
 * -1 included units means unlimited. A row with removedBy set ends the entitlement in its revision.
 */
@Entity
@Table(name = "entitlements")
public class Entitlement extends EntityBase {

	private static final long serialVersionUID = 1L;

	@ManyToOne
	@JoinColumn(name = "product_bundle_id")
	private ProductBundle productBundle;

	@ManyToOne
	@JoinColumn(name = "product_id")
	private Product product;

	/**
	 * The revision of the reference price book from which this row applies.
	 */
	@ManyToOne
	@JoinColumn(name = "revision_id")
	private Revision revision;

	/**
	 * Boxed, so it reads as null for a row without a value. The setter takes a primitive int and
	 * therefore cannot clear it.
	 */
	private Integer includedUnits;

	@ManyToOne
	@JoinColumn(name = "removed_by")
	private User removedBy;

	/**
	 * The creator and updater columns end in _id, while the removal column is removed_by; the
	 * names must match the table exactly.
	 */
	@ManyToOne
	@JoinColumn(name = "created_by_id")
	private User createdBy;

	@ManyToOne
	@JoinColumn(name = "updated_by_id")
	private User updatedBy;

	public ProductBundle getProductBundle() {
		return productBundle;
	}

	public void setProductBundle(ProductBundle productBundle) {
		this.productBundle = productBundle;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public Revision getRevision() {
		return revision;
	}

	public void setRevision(Revision revision) {
		this.revision = revision;
	}

	public Integer getIncludedUnits() {
		return includedUnits;
	}

	/**
	 * An int is boxed on assignment, so setIncludedUnits(-1) stores the unlimited marker. A caller
	 * reading it back should compare by value, not by reference.
	 */
	public void setIncludedUnits(int includedUnits) {
		this.includedUnits = includedUnits;
	}

	public User getRemovedBy() {
		return removedBy;
	}

	public void setRemovedBy(User removedBy) {
		this.removedBy = removedBy;
	}

	public User getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(User createdBy) {
		this.createdBy = createdBy;
	}

	public User getUpdatedBy() {
		return updatedBy;
	}

	public void setUpdatedBy(User updatedBy) {
		this.updatedBy = updatedBy;
	}
}
