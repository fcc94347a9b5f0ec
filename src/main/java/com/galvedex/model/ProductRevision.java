package com.galvedex.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A product as it stands at one revision of a price book: its charges in that revision and the
 * mediation rules of the reference catalog revision. Built by ChannelDAOImpl, not stored.
 */
public class ProductRevision {

	private Product product;

	private Revision revision;

	/**
	 * Both lists start empty, never null. The getters return the live lists, so adding to a
	 * returned list changes this revision view.
	 */
	private List<ProductCharge> productCharges = new ArrayList<ProductCharge>();

	private List<MediationRule> mediationRules = new ArrayList<MediationRule>();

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

	public List<ProductCharge> getProductCharges() {
		return productCharges;
	}

	public void setProductCharges(List<ProductCharge> productCharges) {
		this.productCharges = productCharges;
	}

	public List<MediationRule> getMediationRules() {
		return mediationRules;
	}

	public void setMediationRules(List<MediationRule> mediationRules) {
		this.mediationRules = mediationRules;
	}
}
