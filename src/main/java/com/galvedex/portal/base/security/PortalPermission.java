package com.galvedex.portal.base.security;

import org.springframework.security.acls.domain.BasePermission;
import org.springframework.security.acls.model.Permission;

/**
 * The portal's own ACL permissions, beside the basic ones (read, write, create, delete,
 * administration) it inherits. The permission factory registers its public fields by name, so
 * 'usermgmt' in an expression names {@link #USERMGMT}.
 */
public class PortalPermission extends BasePermission {

	private static final long serialVersionUID = 1L;

	/**
	 * Management of the users of an account.
	 */
	public static final Permission USERMGMT = new PortalPermission(1 << 5, 'U');

	/**
	 * BasePermission's own masks use bits 0 to 4, so 1 << 5 = 32 is the next free bit. Each added
	 * permission needs its own single bit.
	 */
	protected PortalPermission(int mask, char code) {
		super(mask, code);
	}
}
