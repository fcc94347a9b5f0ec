/*
 * Maps one grant to the profile_authorities table, linking an Authority to a Profile. Equality
 * compares the authority by its name and the profile by reference or id, so cached and stored
 * copies match.
 */
package com.galvedex.model;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * The grant of one authority by one profile.
 */
@Entity
@Table(name = "profile_authorities")
public class ProfileAuthority extends EntityBase {

	private static final long serialVersionUID = 1L;

	@ManyToOne
	@JoinColumn(name = "authority_id")
	private Authority authorityScope;

	@ManyToOne
	@JoinColumn(name = "profile_id")
	private Profile profile;

	/**
	 * No-argument constructor required by JPA.
	 */
	public ProfileAuthority() {
	}

	/**
	 * Does not add the grant to the profile's list; Profile.addAuthority does that and sets the
	 * back reference.
	 */
	public ProfileAuthority(Authority authority, Profile profile) {
		this.authorityScope = authority;
		this.profile = profile;
	}

	public Authority getAuthorityScope() {
		return authorityScope;
	}

	public void setAuthorityScope(Authority authorityScope) {
		this.authorityScope = authorityScope;
	}

	public Profile getProfile() {
		return profile;
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
	}

	/**
	 * Two grants are the same when they name the same authority (by its name, so a cached
	 * authority matches the stored one) for the same profile.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ProfileAuthority)) {
			return false;
		}
		ProfileAuthority other = (ProfileAuthority) obj;
		return sameAuthority(getAuthorityScope(), other.getAuthorityScope())
				&& sameProfile(getProfile(), other.getProfile());
	}

	private static boolean sameAuthority(Authority a, Authority b) {
		// Two null authorities are equal; one null and one set are not.
		if (a == null || b == null) {
			return a == b;
		}
		return a.getAuthority() != null && a.getAuthority().equals(b.getAuthority());
	}

	private static boolean sameProfile(Profile a, Profile b) {
		// Identical objects, including two nulls, are the same profile; two distinct profiles
		// match only when both carry the same non-null id, so two unsaved profiles never match.
		if (a == null || b == null || a == b) {
			return a == b;
		}
		return a.getId() != null && a.getId().equals(b.getId());
	}

	@Override
	public int hashCode() {
		Authority authority = getAuthorityScope();
		// Uses only the authority name, which equal grants share; grants of one authority in
		// different profiles hash alike, and a grant with no authority or name hashes to 0.
		return authority == null || authority.getAuthority() == null ? 0 : authority.getAuthority().hashCode();
	}
}
