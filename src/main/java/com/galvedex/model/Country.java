package com.galvedex.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A country (reference data): its name, two-letter code, telephone (ISD) code and its place in
 * the lists shown to users. Countries without a place are not listed.
 */
@Entity
@Table(name = "countries")
public class Country extends EntityBase {

	private static final long serialVersionUID = 1L;

	/** The properties countries can be listed by. */
	public enum OrderBy {
		COUNTRY_ORDER("order");

		private final String fieldName;

		private OrderBy(String fieldName) {
			this.fieldName = fieldName;
		}

		public String getFieldName() {
			return fieldName;
		}
	}

	private String name;

	/**
	 * Two characters at most, as in the two-letter country codes.
	 */
	@Column(length = 2)
	private String countryCode2;

	private String isdCode;

	/**
	 * Quoted because ORDER is an SQL keyword; without the quotes the generated SQL would not
	 * parse.
	 */
	@Column(name = "`order`")
	private Integer order;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCountryCode2() {
		return countryCode2;
	}

	public void setCountryCode2(String countryCode2) {
		this.countryCode2 = countryCode2;
	}

	public String getIsdCode() {
		return isdCode;
	}

	public void setIsdCode(String isdCode) {
		this.isdCode = isdCode;
	}

	public Integer getOrder() {
		return order;
	}

	public void setOrder(Integer order) {
		this.order = order;
	}
}
