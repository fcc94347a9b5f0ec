/*
 * Holds a postal address as a JAXB-bound XML element, copied field by field from the galvedex
 * Address.
 */
package com.pelvaro.cpbm.billing.export.transform.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder lists the elements alphabetically, and each entry must name a declared field.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "city", "country", "postalCode", "state", "street1" })
public class Address {

	@XmlElement(name = "City", required = true)
	protected String city;
	@XmlElement(name = "Country", required = true)
	protected String country;
	// PostalCode is the only element here that is not marked required.
	@XmlElement(name = "PostalCode")
	protected String postalCode;
	@XmlElement(name = "State", required = true)
	protected String state;
	@XmlElement(name = "Street1", required = true)
	protected String street1;

	// JAXB uses this no-argument constructor when unmarshalling.
	public Address() {
	}

	public Address(com.galvedex.model.Address address) {
		super();

		// A null source is tolerated. All five fields stay null, and JAXB leaves out null elements
		// when marshalling, so the Address element is written with no children.
		if (address != null) {
			this.city = address.getCity();
			this.country = address.getCountry();
			this.postalCode = address.getPostalCode();
			this.state = address.getState();
			this.street1 = address.getStreet1();
		}
	}

	public String getCity() {
		return city;
	}

	public void setCity(String value) {
		this.city = value;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String value) {
		this.country = value;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String value) {
		this.postalCode = value;
	}

	public String getState() {
		return state;
	}

	public void setState(String value) {
		this.state = value;
	}

	public String getStreet1() {
		return street1;
	}

	public void setStreet1(String value) {
		this.street1 = value;
	}

}
