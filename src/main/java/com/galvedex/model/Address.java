/*
 * Stores a street line, city, state, postal code and country as five free-text columns of the
 * addresses table. The setters keep the values exactly as given, and any of the five fields can be
 * null.
 */
package com.galvedex.model;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A postal address: a tenant's address, its secondary one, or the billing address of a credit
 * card.
 */
@Entity
@Table(name = "addresses")
public class Address extends EntityBase {

	private static final long serialVersionUID = 1L;

	private String street1;

	private String city;

	private String state;

	private String postalCode;

	private String country;

	public String getStreet1() {
		return street1;
	}

	public void setStreet1(String street1) {
		this.street1 = street1;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}
}
