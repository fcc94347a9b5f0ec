/*
 * Stores a role as a row of the authorities table. Because it implements GrantedAuthority, Spring
 * Security can use it directly, and getAuthority returns the stored role name.
 */
package com.galvedex.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.springframework.security.core.GrantedAuthority;

/**
 * A role (such as ROLE_ACCOUNT_ADMIN) that profiles grant, with the scope it belongs to and, for a
 * role a service defines, that service.
 */
@Entity
@Table(name = "authorities")
public class Authority extends EntityBase implements GrantedAuthority {

	private static final long serialVersionUID = 1L;

	/**
	 * The column is unique, so a second row with the same role name fails when it is inserted into
	 * the database.
	 */
	@Column(unique = true)
	private String authority;

	/**
	 * The scope is stored by the enum constant's name, so renaming a constant leaves existing rows
	 * pointing at a value that no longer matches.
	 */
	@Enumerated(EnumType.STRING)
	private SecurityContextScope.Scope scope;

	@ManyToOne
	@JoinColumn(name = "cpbm_service_id")
	private Service cpbmService;

	@Override
	public String getAuthority() {
		return authority;
	}

	public void setAuthority(String authority) {
		this.authority = authority;
	}

	public SecurityContextScope.Scope getScope() {
		return scope;
	}

	public void setScope(SecurityContextScope.Scope scope) {
		this.scope = scope;
	}

	public Service getCpbmService() {
		return cpbmService;
	}

	public void setCpbmService(Service cpbmService) {
		this.cpbmService = cpbmService;
	}
}
