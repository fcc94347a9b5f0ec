package com.galvedex.model;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * A named set of authorities given to users (such as "Master User" or "Ops Admin"), in a security
 * context scope. The grants are loaded with the profile: the authorities of a user are read from
 * the principal of the security context, outside any session.
 */
@Entity
@Table(name = "profiles")
public class Profile extends EntityBase {

	private static final long serialVersionUID = 1L;

	/**
	 * The mapping declares the name unique, so two profiles cannot share a name.
	 */
	@Column(unique = true)
	private String name;

	/**
	 * Stored by constant name, so renaming a Scope constant orphans stored profiles.
	 */
	@Enumerated(EnumType.STRING)
	private SecurityContextScope.Scope scope;

	/**
	 * The grants are loaded by a separate select whenever the profile is. Saving or deleting the
	 * profile saves or deletes its grants. A grant taken out of the list is deleted on flush
	 * (orphan removal).
	 */
	@OneToMany(mappedBy = "profile", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	private List<ProfileAuthority> authorityList = new ArrayList<ProfileAuthority>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public SecurityContextScope.Scope getScope() {
		return scope;
	}

	public void setScope(SecurityContextScope.Scope scope) {
		this.scope = scope;
	}

	/**
	 * Whether the profile belongs to the operator (the GLOBAL class of scopes); such profiles are
	 * only given to users of the system tenant.
	 */
	public boolean isOperationsProfile() {
		return scope == SecurityContextScope.Scope.GLOBAL || scope == SecurityContextScope.Scope.GLOBAL_ADMIN;
	}

	/**
	 * A copy of the profile's grants, so callers may add and remove grants while going through it.
	 */
	public List<ProfileAuthority> getAuthorityList() {
		// Changes to the returned list never reach the profile. Use addAuthority and
		// removeAuthority instead.
		return new ArrayList<ProfileAuthority>(authorityList);
	}

	public void setAuthorityList(List<ProfileAuthority> authorityList) {
		this.authorityList = authorityList;
	}

	public void addAuthority(ProfileAuthority profileAuthority) {
		// The profile_id column is written from the grant's own profile field (mappedBy). A grant
		// only added to the list would be saved without a profile.
		profileAuthority.setProfile(this);
		authorityList.add(profileAuthority);
	}

	public void removeAuthority(ProfileAuthority profileAuthority) {
		// Matching goes through ProfileAuthority.equals, so a different instance naming the same
		// authority for the same profile is also removed.
		authorityList.remove(profileAuthority);
	}
}
