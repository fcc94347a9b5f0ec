/*
 * Maps one line of a rate card to the rate_card_components table, marking it as one-time or
 * recurring. Its prices live in RateCardCharge rows that point back to it.
 */
package com.galvedex.model;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A component of a rate card: a one-time or a recurring charge whose prices are its rate card charges.
 */
@Entity
@Table(name = "rate_card_components")
public class RateCardComponent extends EntityBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Owning side of RateCard.rateCardComponents; this column, not that list, is what links the
	 * component to its card.
	 */
	@ManyToOne
	@JoinColumn(name = "rate_card_id")
	private RateCard rateCard;

	private String description;

	/**
	 * False means a one-time charge; true means it recurs at the rate card's chargeType frequency.
	 */
	private boolean recurring;

	@ManyToOne
	@JoinColumn(name = "created_by_id")
	private User createdBy;

	@ManyToOne
	@JoinColumn(name = "updated_by_id")
	private User updatedBy;

	public RateCard getRateCard() {
		return rateCard;
	}

	public void setRateCard(RateCard rateCard) {
		this.rateCard = rateCard;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isRecurring() {
		return recurring;
	}

	public void setRecurring(boolean recurring) {
		this.recurring = recurring;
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
