/*
 * Finds one PromotionSignup either by its PromotionToken or by an email address.
 */
package com.galvedex.persistence;

import com.galvedex.model.PromotionSignup;
import com.galvedex.model.PromotionToken;

public interface PromotionSignupDAO extends GenericDAO<PromotionSignup> {

	public PromotionSignup findByToken(PromotionToken promoToken);

	public PromotionSignup findByEmail(String email);
}
