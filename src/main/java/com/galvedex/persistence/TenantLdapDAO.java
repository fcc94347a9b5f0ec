package com.galvedex.persistence;

import com.galvedex.model.Tenant;

/**
 * Inherits only create, update and delete from GenericLdapDAO; there are no finders.
 */
public interface TenantLdapDAO extends GenericLdapDAO<Tenant> {

	// No custom functions for this interface. Please use methods defined in
	// GenericLdapDAO for basic CRUD operations.
}
