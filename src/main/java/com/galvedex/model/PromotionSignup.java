package com.galvedex.model;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A sign-up for a promotion: who asked for it and the token given to them.
 */
@Entity
@Table(name = "promotion_signups")
public class PromotionSignup extends EntityBase {

	private static final long serialVersionUID = 1L;

	/**
	 * The address is kept as given, with no checks here.
	 */
	private String email;

	/**
	 * Many-to-one, so the mapping lets several sign-ups point at one token.
	 */
	@ManyToOne
	@JoinColumn(name = "promotion_token_id")
	private PromotionToken promotionToken;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public PromotionToken getPromotionToken() {
		return promotionToken;
	}

	public void setPromotionToken(PromotionToken promotionToken) {
		this.promotionToken = promotionToken;
	}
}
