package com.pelvaro.cpbm.platform.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * A named value that a connector reports with a usage record (a discriminator such as a zone or a
 * template).
 */
@Embeddable
public class UsageAttribute implements Serializable {

	private static final long serialVersionUID = 1L;

	@Column(name = "name")
	private String name;

	/**
	 * The column holds at most 1024 characters.
	 */
	@Column(name = "value", length = 1024)
	private String value;

	/**
	 * JPA needs a no-argument constructor to build embeddables it loads.
	 */
	public UsageAttribute() {
	}

	public UsageAttribute(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
