package com.pelvaro.cpbm.access;

/**
 * The view of a subscription that CustomProxy builds: calls go to the wrapped entity where it has the
 * method, and any other getter or setter reads or writes one of its custom fields.
 */
public interface Subscription {

	/**
	 * The wrapped entity.
	 */
	com.galvedex.model.Subscription getObject();

	/** Custom field subscription.PurchaseOrder. */
	String getPurchaseOrder();

	void setPurchaseOrder(String purchaseOrder);
}
