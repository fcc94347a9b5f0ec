/*
 * Holds one product category as a stored row, with a name and a number that fixes its place in
 * lists.
 */
package com.galvedex.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A product category; categories are listed by their order.
 */
@Entity
@Table(name = "categories")
public class Category extends EntityBase {

	private static final long serialVersionUID = 1L;

	private String name;

	/**
	 * The backticks make Hibernate quote the column name, because order is a reserved SQL word and
	 * an unquoted column of that name would break the generated SQL.
	 */
	@Column(name = "`order`")
	private Integer order;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getOrder() {
		return order;
	}

	public void setOrder(Integer order) {
		this.order = order;
	}
}
