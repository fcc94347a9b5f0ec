/*
 * Maps a bundle's rate card to the rate_cards table, holding its charge frequency and its one-time
 * and recurring components. The components list is the inverse side, so the component rows carry
 * the link.
 */
package com.galvedex.model;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * The rate card of a product bundle: its charge frequency and its components (one-time and recurring).
 */
@Entity
@Table(name = "rate_cards")
public class RateCard extends EntityBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Back reference to the bundle; ProductBundle also points here through rate_card_id, so both
	 * links are kept in step by callers.
	 */
	@ManyToOne
	@JoinColumn(name = "product_bundle_id")
	private ProductBundle productBundle;

	/**
	 * Refers to a ChargeRecurrenceFrequency row, the frequency the recurring components are
	 * charged at.
	 */
	@ManyToOne
	@JoinColumn(name = "charge_type_id")
	private ChargeRecurrenceFrequency chargeType;

	/**
	 * Inverse side owned by RateCardComponent.rateCard; a component added here without setting its
	 * rateCard is persisted by the cascade with a null rate_card_id.
	 */
	@OneToMany(mappedBy = "rateCard", cascade = CascadeType.ALL)
	private List<RateCardComponent> rateCardComponents = new ArrayList<RateCardComponent>();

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

	public ChargeRecurrenceFrequency getChargeType() {
		return chargeType;
	}

	public void setChargeType(ChargeRecurrenceFrequency chargeType) {
		this.chargeType = chargeType;
	}

	public List<RateCardComponent> getRateCardComponents() {
		return rateCardComponents;
	}

	public void setRateCardComponents(List<RateCardComponent> rateCardComponents) {
		this.rateCardComponents = rateCardComponents;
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
