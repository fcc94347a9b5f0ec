package com.galvedex.model;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A way of paying that an account type supports (reference data); a tenant pays by one of the
 * modes of its account type.
 */
@Entity
@Table(name = "payment_modes")
public class PaymentMode extends EntityBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Nothing here makes the name unique or non-null.
	 */
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
