package com.pelvaro.cpbm.access;

import citrix.cpbm.custom.field.annotation.UniqueValue;

/**
 * The view of a tenant that CustomProxy builds: calls go to the wrapped entity where it has the
 * method, and any other getter or setter reads or writes one of its custom fields.
 */
public interface Tenant {

	/**
	 * The wrapped entity.
	 */
	com.galvedex.model.Tenant getObject();

	/** Custom field tenant.Segment: the kind of customer (validation-constraints.xml lists the values). */
	String getSegment();

	/**
	 * Writes tenant.Segment. The value is meant to be one that validation-constraints.xml lists.
	 */
	void setSegment(String segment);

	/** Custom field tenant.TaxId: no two tenants hold the same one. */
	@UniqueValue
	String getTaxId();

	/**
	 * Writes tenant.TaxId. Uniqueness is declared on the getter.
	 */
	void setTaxId(String taxId);
}
