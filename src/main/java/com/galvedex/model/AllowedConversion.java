/*
 * Stores one allowed conversion as a row with two links into the account types table. Each row
 * allows only one direction, so converting from A to B and back from B to A needs two separate
 * rows.
 */
package com.galvedex.model;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A conversion a tenant may make from one account type (the source) to another (the target).
 */
@Entity
@Table(name = "allowed_conversions")
public class AllowedConversion extends EntityBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Both links point at AccountType and are told apart only by their join column:
	 * source_account_type_id here, target_account_type_id below.
	 */
	@ManyToOne
	@JoinColumn(name = "source_account_type_id")
	private AccountType sourceAccountType;

	@ManyToOne
	@JoinColumn(name = "target_account_type_id")
	private AccountType targetAccountType;

	public AccountType getSourceAccountType() {
		return sourceAccountType;
	}

	public void setSourceAccountType(AccountType sourceAccountType) {
		this.sourceAccountType = sourceAccountType;
	}

	public AccountType getTargetAccountType() {
		return targetAccountType;
	}

	public void setTargetAccountType(AccountType targetAccountType) {
		this.targetAccountType = targetAccountType;
	}
}
