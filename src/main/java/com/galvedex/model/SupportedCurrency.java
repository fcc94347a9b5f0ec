/*
 * Persists a link between a catalog and a currency it sells in, through catalog_id and
 * currency_id. Neither reference cascades, so catalog and currency must already be stored.
 */
package com.galvedex.model;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A currency that a catalog (and so its channel) sells in.
 */
@Entity
@Table(name = "supported_currencies")
public class SupportedCurrency extends EntityBase {

	private static final long serialVersionUID = 1L;

	@ManyToOne
	@JoinColumn(name = "catalog_id")
	private Catalog catalog;

	@ManyToOne
	@JoinColumn(name = "currency_id")
	private CurrencyValue currency;

	public Catalog getCatalog() {
		return catalog;
	}

	public void setCatalog(Catalog catalog) {
		this.catalog = catalog;
	}

	public CurrencyValue getCurrency() {
		return currency;
	}

	public void setCurrency(CurrencyValue currency) {
		this.currency = currency;
	}
}
