/*
 * Holds, for one kind of account, the registration, payment and activation flags, a restriction
 * grace period, a user cap, the payment modes it accepts and its credit limits per currency. Most
 * members are plain getters and setters over columns of account_types. The two collections are
 * mapped differently: payment modes through an ordered join table, credit limits as child rows
 * that AccountTypeCreditExposure owns. getLimitCreditExposure reads the child rows to find the
 * limit for one currency code.
 */
package com.galvedex.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;

/**
 * A kind of account (trial, retail, corporate, ...): how tenants of this kind register, pay and
 * are limited.
 */
@Entity
@Table(name = "account_types")
public class AccountType extends EntityBase implements ServiceInstanceConfigurer {

	private static final long serialVersionUID = 1L;

	private String name;

	private boolean trial;

	private boolean paymentInfoRequired;

	private boolean extendCredit;

	private boolean defaultRegistered;

	private boolean defaultSelfRegistered;

	private boolean manualRegistrationAllowed;

	private boolean selfRegistrationAllowed;

	private boolean manualActivation;

	private boolean notionalBilling;

	private boolean autoPayRequired;

	private boolean depositRequired;

	private boolean preAuthRequired;

	private boolean instantpayRequired;

	/**
	 * A primitive int, so a value that was never set reads as 0 rather than null.
	 */
	private int accountRestrictionGracePeriod;

	/**
	 * A Long object, unlike the grace period, so it can hold null as well as a number.
	 */
	private Long maxUsers;

	/**
	 * The join table stores each mode's index in the position column, so the list order survives a
	 * reload and reordering the list rewrites those positions. No cascade is set, so each
	 * PaymentMode must already be persisted before this account type is saved.
	 */
	@ManyToMany
	@JoinTable(name = "account_type_payment_modes", joinColumns = @JoinColumn(name = "account_type_id"),
			inverseJoinColumns = @JoinColumn(name = "payment_mode_id"))
	@OrderColumn(name = "position")
	private List<PaymentMode> supportedPaymentModes = new ArrayList<PaymentMode>();

	/**
	 * The link column lives on AccountTypeCreditExposure.accountType, so an exposure added here is
	 * stored against this type only if its accountType is also set. Saving or deleting the account
	 * type cascades to its exposures. With no orphan removal, taking an entry out of the list does
	 * not delete its row.
	 */
	@OneToMany(mappedBy = "accountType", cascade = CascadeType.ALL)
	private List<AccountTypeCreditExposure> accountTypeCreditExposureList = new ArrayList<AccountTypeCreditExposure>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isTrial() {
		return trial;
	}

	public void setTrial(boolean trial) {
		this.trial = trial;
	}

	public boolean isPaymentInfoRequired() {
		return paymentInfoRequired;
	}

	public void setPaymentInfoRequired(boolean paymentInfoRequired) {
		this.paymentInfoRequired = paymentInfoRequired;
	}

	public boolean isExtendCredit() {
		return extendCredit;
	}

	public void setExtendCredit(boolean extendCredit) {
		this.extendCredit = extendCredit;
	}

	public boolean isDefaultRegistered() {
		return defaultRegistered;
	}

	public void setDefaultRegistered(boolean defaultRegistered) {
		this.defaultRegistered = defaultRegistered;
	}

	public boolean isDefaultSelfRegistered() {
		return defaultSelfRegistered;
	}

	public void setDefaultSelfRegistered(boolean defaultSelfRegistered) {
		this.defaultSelfRegistered = defaultSelfRegistered;
	}

	public boolean isManualRegistrationAllowed() {
		return manualRegistrationAllowed;
	}

	public void setManualRegistrationAllowed(boolean manualRegistrationAllowed) {
		this.manualRegistrationAllowed = manualRegistrationAllowed;
	}

	public boolean isSelfRegistrationAllowed() {
		return selfRegistrationAllowed;
	}

	public void setSelfRegistrationAllowed(boolean selfRegistrationAllowed) {
		this.selfRegistrationAllowed = selfRegistrationAllowed;
	}

	public boolean isManualActivation() {
		return manualActivation;
	}

	public void setManualActivation(boolean manualActivation) {
		this.manualActivation = manualActivation;
	}

	public boolean isNotionalBilling() {
		return notionalBilling;
	}

	public void setNotionalBilling(boolean notionalBilling) {
		this.notionalBilling = notionalBilling;
	}

	public boolean isAutoPayRequired() {
		return autoPayRequired;
	}

	public void setAutoPayRequired(boolean autoPayRequired) {
		this.autoPayRequired = autoPayRequired;
	}

	public boolean isDepositRequired() {
		return depositRequired;
	}

	public void setDepositRequired(boolean depositRequired) {
		this.depositRequired = depositRequired;
	}

	public boolean isPreAuthRequired() {
		return preAuthRequired;
	}

	public void setPreAuthRequired(boolean preAuthRequired) {
		this.preAuthRequired = preAuthRequired;
	}

	public boolean isInstantpayRequired() {
		return instantpayRequired;
	}

	public void setInstantpayRequired(boolean instantpayRequired) {
		this.instantpayRequired = instantpayRequired;
	}

	public int getAccountRestrictionGracePeriod() {
		return accountRestrictionGracePeriod;
	}

	public void setAccountRestrictionGracePeriod(int accountRestrictionGracePeriod) {
		this.accountRestrictionGracePeriod = accountRestrictionGracePeriod;
	}

	public Long getMaxUsers() {
		return maxUsers;
	}

	public void setMaxUsers(Long maxUsers) {
		this.maxUsers = maxUsers;
	}

	public List<PaymentMode> getSupportedPaymentModes() {
		return supportedPaymentModes;
	}

	/**
	 * Replaces the list reference itself; the new list's order is what gets written to the
	 * position column.
	 */
	public void setSupportedPaymentModes(List<PaymentMode> supportedPaymentModes) {
		this.supportedPaymentModes = supportedPaymentModes;
	}

	public List<AccountTypeCreditExposure> getAccountTypeCreditExposureList() {
		return accountTypeCreditExposureList;
	}

	/**
	 * Each exposure in the new list still needs its own accountType set to this object, because
	 * that field decides the stored link.
	 */
	public void setAccountTypeCreditExposureList(List<AccountTypeCreditExposure> accountTypeCreditExposureList) {
		this.accountTypeCreditExposureList = accountTypeCreditExposureList;
	}

	/**
	 * The credit limit of this account type in the currency with the given code; null when none is
	 * set for that currency.
	 */
	public BigDecimal getLimitCreditExposure(String currencyCode) {
		// Scans in list order and returns at the first match, so with two entries for one currency
		// the earlier one wins. Entries with no currency are skipped. For example, with [USD 500,
		// EUR 300] and "EUR", the USD entry fails the code check and 300 is returned.
		for (AccountTypeCreditExposure exposure : accountTypeCreditExposureList) {
			if (exposure.getCurrencyValue() != null
					&& exposure.getCurrencyValue().getCurrencyCode().equals(currencyCode)) {
				// This can itself be null when the matching exposure has no limit set, which
				// callers cannot tell apart from having no entry at all.
				return exposure.getLimitCreditExposure();
			}
		}
		// Also the result for an empty list, for a code with no entry such as "GBP" in the example
		// above, and for a null code, since equals(null) is false.
		return null;
	}
}
