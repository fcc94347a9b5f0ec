/*
 * Implements AclAuthorizationStrategy with a securityCheck that returns at once, throwing nothing
 * for any Acl or change type.
 */
package com.galvedex.security;

import org.springframework.security.acls.domain.AclAuthorizationStrategy;
import org.springframework.security.acls.model.Acl;

public class NullAclAuthorizationStrategyImpl implements AclAuthorizationStrategy {

	public void securityCheck(Acl acl, int changeType) {
		return;
	}

}
