/*
 * Maps a catalog row together with its soft-delete fields, the channel that points at it, and its
 * set of supported currencies. Because that set is an unordered HashSet,
 * getSupportedCurrenciesByOrder copies it and sorts by id, and getSupportedCurrencyValuesByOrder
 * maps that sorted list to the currency values. Both methods return new lists on each call.
 */
package com.galvedex.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A channel's catalog: the currencies it sells in and, through CatalogProductBundle, the bundles
 * it offers. A catalog without a channel is not used; the reference price book has none.
 */
@Entity
@Table(name = "catalogs")
@SoftDelete
public class Catalog extends EntityBase {

	private static final long serialVersionUID = 1L;

	@Column(length = 64)
	private String code;

	/**
	 * This is the inverse side; the channel's own mapping owns the link, so setChannel here does
	 * not change the stored relation.
	 */
	@OneToOne(mappedBy = "catalog")
	private Channel channel;

	/**
	 * Owned by SupportedCurrency.catalog, and unordered, which is why the by-order methods sort it
	 * by id.
	 */
	@OneToMany(mappedBy = "catalog")
	private Set<SupportedCurrency> supportedCurrencies = new HashSet<SupportedCurrency>();

	@ManyToOne
	@JoinColumn(name = "created_by")
	private User createdBy;

	@Temporal(TemporalType.TIMESTAMP)
	private Date removed;

	@ManyToOne
	@JoinColumn(name = "removed_by")
	private User removedBy;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Channel getChannel() {
		return channel;
	}

	public void setChannel(Channel channel) {
		this.channel = channel;
	}

	public Set<SupportedCurrency> getSupportedCurrencies() {
		return supportedCurrencies;
	}

	public void setSupportedCurrencies(Set<SupportedCurrency> supportedCurrencies) {
		this.supportedCurrencies = supportedCurrencies;
	}

	/**
	 * The supported currencies in the order they were added to the catalog.
	 */
	public List<SupportedCurrency> getSupportedCurrenciesByOrder() {
		// The sort works on a copy, so the mapped set is never reordered, and callers may change
		// the returned list without touching the entity.
		List<SupportedCurrency> ordered = new ArrayList<SupportedCurrency>();
		// If setSupportedCurrencies(null) was called, the result is an empty list.
		if (supportedCurrencies != null) {
			ordered.addAll(supportedCurrencies);
		}
		// Sorts by ascending id and puts unsaved entries (null id) last. For example, ids 7, null
		// and 3 come out as 3, 7, null. The sort is stable, so several unsaved entries keep the
		// set's iteration order, which HashSet leaves unspecified.
		Collections.sort(ordered, new Comparator<SupportedCurrency>() {
			@Override
			public int compare(SupportedCurrency o1, SupportedCurrency o2) {
				// Two null ids count as equal, and a null id sorts after any real id.
				if (o1.getId() == null) {
					return o2.getId() == null ? 0 : 1;
				}
				// Here o1 has an id, so it sorts before an o2 without one; otherwise the two Long
				// ids are compared.
				return o2.getId() == null ? -1 : o1.getId().compareTo(o2.getId());
			}
		});
		return ordered;
	}

	/**
	 * The currencies of getSupportedCurrenciesByOrder.
	 */
	public List<CurrencyValue> getSupportedCurrencyValuesByOrder() {
		List<CurrencyValue> currencies = new ArrayList<CurrencyValue>();
		for (SupportedCurrency supportedCurrency : getSupportedCurrenciesByOrder()) {
			currencies.add(supportedCurrency.getCurrency());
		}
		return currencies;
	}

	public User getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(User createdBy) {
		this.createdBy = createdBy;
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
