/*
 * Maps the tenant_extra_information table: a row that Tenant owns through a cascaded one-to-one
 * and that is joined to a payment mode, with plain get and set access to each column.
 */
package com.galvedex.model;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Billing details kept beside a tenant: its payment info and mode, since when that payment info
 * holds, and the discount it is given outside promotions.
 */
@Entity
@Table(name = "tenant_extra_information")
public class TenantExtraInformation extends EntityBase {

	private static final long serialVersionUID = 1L;

	private String paymentInfo;

	@ManyToOne
	@JoinColumn(name = "payment_mode_id")
	private PaymentMode paymentMode;

	/**
	 * A TIMESTAMP, so the time of day is kept along with the date.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date paymentInfoEffectiveChangeDate;

	/**
	 * Scale 4 keeps four decimal places, so 12.5 is stored as 12.5000; the column holds no more
	 * than 21 digits before the point.
	 */
	@Column(precision = 25, scale = 4)
	private BigDecimal discountPercent;

	public String getPaymentInfo() {
		return paymentInfo;
	}

	public void setPaymentInfo(String paymentInfo) {
		this.paymentInfo = paymentInfo;
	}

	public PaymentMode getPaymentMode() {
		return paymentMode;
	}

	public void setPaymentMode(PaymentMode paymentMode) {
		this.paymentMode = paymentMode;
	}

	public Date getPaymentInfoEffectiveChangeDate() {
		return paymentInfoEffectiveChangeDate;
	}

	public void setPaymentInfoEffectiveChangeDate(Date paymentInfoEffectiveChangeDate) {
		this.paymentInfoEffectiveChangeDate = paymentInfoEffectiveChangeDate;
	}

	public BigDecimal getDiscountPercent() {
		return discountPercent;
	}

	public void setDiscountPercent(BigDecimal discountPercent) {
		this.discountPercent = discountPercent;
	}
}
