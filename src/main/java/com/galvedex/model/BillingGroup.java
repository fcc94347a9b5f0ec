package com.galvedex.model;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A named group of channels that are billed together; usage reports aggregate by it.
 */
@Entity
@Table(name = "billing_groups")
public class BillingGroup extends EntityBase {

	private static final long serialVersionUID = 1L;

	/**
	 * No uniqueness is declared, so two groups may share a name.
	 */
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
