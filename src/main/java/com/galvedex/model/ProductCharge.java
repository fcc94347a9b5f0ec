/*
 * Maps one price row to the product_charges table, tying a product to a catalog, a starting
 * revision and a currency. No identity methods are overridden, so equality is whatever EntityBase
 * provides.
 */
package com.galvedex.model;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The price of a product in one currency from one revision of a price book on (the reference price
 * book when catalog is null).
 */
@Entity
@Table(name = "product_charges")
public class ProductCharge extends EntityBase {

	private static final long serialVersionUID = 1L;

	@ManyToOne
	@JoinColumn(name = "product_id")
	private Product product;

	/**
	 * Left null for prices of the reference price book, so lookups filter on a null catalog_id for
	 * those.
	 */
	@ManyToOne
	@JoinColumn(name = "catalog_id")
	private Catalog catalog;

	/**
	 * The revision from which this price applies; a later revision's row for the same product and
	 * currency supersedes it.
	 */
	@ManyToOne
	@JoinColumn(name = "revision_id")
	private Revision revision;

	/**
	 * The currency the price is given in, as a CurrencyValue entity.
	 */
	@ManyToOne
	@JoinColumn(name = "currency_value_id")
	private CurrencyValue currencyValue;

	/**
	 * Holds 25 digits with 4 after the point, so at most 21 digits before it; 1234.5678 fits
	 * exactly.
	 */
	@Column(precision = 25, scale = 4)
	private BigDecimal price;

	@ManyToOne
	@JoinColumn(name = "created_by_id")
	private User createdBy;

	@ManyToOne
	@JoinColumn(name = "updated_by_id")
	private User updatedBy;

	/**
	 * Has no default, unlike Revision.createdAt, so it stays null until a caller sets it.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date updatedAt;

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public Catalog getCatalog() {
		return catalog;
	}

	public void setCatalog(Catalog catalog) {
		this.catalog = catalog;
	}

	public Revision getRevision() {
		return revision;
	}

	public void setRevision(Revision revision) {
		this.revision = revision;
	}

	public CurrencyValue getCurrencyValue() {
		return currencyValue;
	}

	public void setCurrencyValue(CurrencyValue currencyValue) {
		this.currencyValue = currencyValue;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public void setPrice(BigDecimal price) {
		this.price = price;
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

	public Date getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(Date updatedAt) {
		this.updatedAt = updatedAt;
	}
}
