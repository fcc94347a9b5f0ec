/*
 * Builds permissions by mask or name from Spring's base set plus the public constants of
 * PortalPermission; the ACL evaluator resolves required permissions through it.
 */
package com.galvedex.security;

import com.galvedex.portal.base.security.PortalPermission;

import org.springframework.security.acls.domain.DefaultPermissionFactory;

public class PermissionsFactory extends DefaultPermissionFactory {

	public PermissionsFactory() {
		super();
		this.registerPublicPermissions(PortalPermission.class);
	}

}
