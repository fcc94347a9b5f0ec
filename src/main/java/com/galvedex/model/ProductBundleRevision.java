package com.galvedex.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A product bundle as it stands at one revision of a price book: its entitlements and provisioning
 * constraints of the reference catalog revision and its rate card charges in that revision. Built
 * by ChannelDAOImpl, not stored.
 */
public class ProductBundleRevision {

	/**
	 * Only the bundle's identity and the revision are held. The contents are whatever the builder
	 * put in the three lists.
	 */
	private ProductBundle productBundle;

	private Revision revision;

	/**
	 * The lists start empty, never null. The getters hand out the live lists, so callers adding to
	 * them change this object. A setter replaces the list outright, and the old one is no longer
	 * seen.
	 */
	private List<Entitlement> entitlements = new ArrayList<Entitlement>();

	private List<ProvisioningConstraint> provisioningConstraints = new ArrayList<ProvisioningConstraint>();

	private List<RateCardCharge> rateCardCharges = new ArrayList<RateCardCharge>();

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

	public List<Entitlement> getEntitlements() {
		return entitlements;
	}

	public void setEntitlements(List<Entitlement> entitlements) {
		this.entitlements = entitlements;
	}

	public List<ProvisioningConstraint> getProvisioningConstraints() {
		return provisioningConstraints;
	}

	public void setProvisioningConstraints(List<ProvisioningConstraint> provisioningConstraints) {
		this.provisioningConstraints = provisioningConstraints;
	}

	public List<RateCardCharge> getRateCardCharges() {
		return rateCardCharges;
	}

	public void setRateCardCharges(List<RateCardCharge> rateCardCharges) {
		this.rateCardCharges = rateCardCharges;
	}
}
