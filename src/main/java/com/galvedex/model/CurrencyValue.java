package com.galvedex.model;

import java.math.BigDecimal;
import java.util.Currency;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A currency the portal knows (reference data): its ISO code, name and sign, whether it is
 * offered, its place in lists, and the factor that converts amounts in it to one common scale
 * for reports.
 */
@Entity
@Table(name = "currency_value")
public class CurrencyValue extends EntityBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Three characters, as in ISO codes such as USD.
	 */
	@Column(length = 3)
	private String currencyCode;

	private String currencyName;

	private String sign;

	private boolean active;

	/**
	 * Quoted because RANK is a reserved word in some SQL dialects.
	 */
	@Column(name = "`rank`")
	private int rank;

	/**
	 * Four decimal places: a factor of 1.25 is stored as 1.2500.
	 */
	@Column(precision = 25, scale = 4)
	private BigDecimal conversionFactor;

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	/** The java.util.Currency of the currency code. */
	public Currency getCurrency() {
		// Throws IllegalArgumentException for a code Java does not know and NullPointerException
		// when the code is null.
		return Currency.getInstance(currencyCode);
	}

	public String getCurrencyName() {
		return currencyName;
	}

	public void setCurrencyName(String currencyName) {
		this.currencyName = currencyName;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public BigDecimal getConversionFactor() {
		return conversionFactor;
	}

	public void setConversionFactor(BigDecimal conversionFactor) {
		this.conversionFactor = conversionFactor;
	}

	/**
	 * Equal when both carry the same id, as Product: charges are matched to currencies read in
	 * another session.
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof CurrencyValue)) {
			return false;
		}
		// Two objects that are not yet saved are equal only when they are the same object.
		Long id = getId();
		return id != null && id.equals(((CurrencyValue) other).getId());
	}

	@Override
	public int hashCode() {
		Long id = getId();
		// The hash changes once an id is assigned, so an unsaved object must not be put in a hash
		// set or map before it is saved.
		return id == null ? System.identityHashCode(this) : id.hashCode();
	}
}
