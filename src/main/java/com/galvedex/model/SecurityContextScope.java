package com.galvedex.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The scopes profiles and authorities belong to. Scopes form two classes, the operator's (GLOBAL,
 * GLOBAL_ADMIN) and the tenants' (TENANT, TENANT_ADMIN); within a class the admin scope holds the
 * plain one. A scope names the object that confines it (the tenant), the DAO bean that loads that
 * object and the method of a user that gives it.
 */
public class SecurityContextScope {

	/** A security context scope. */
	public enum Scope {
		/**
		 * The arguments are (tenantClass, admin). Declaration order also sets the order of
		 * getSubScopes and getAllScopes results.
		 */
		GLOBAL(false, false), GLOBAL_ADMIN(false, true), TENANT(true, false), TENANT_ADMIN(true, true);

		private final boolean tenantClass;

		private final boolean admin;

		private Scope(boolean tenantClass, boolean admin) {
			this.tenantClass = tenantClass;
			this.admin = admin;
		}

		/** Name of the class of the object that confines this scope. */
		public String getScopeClass() {
			// The same for every scope: each is confined by a tenant.
			return Tenant.class.getName();
		}

		/** Name of the DAO bean that loads the confining object. */
		public String getDaoBeanName() {
			return "tenantDAO";
		}

		/** Name of the method of a User, and of objects within the scope, that gives the confining object. */
		public String getMethodName() {
			return "getTenant";
		}
	}

	private SecurityContextScope() {
	}

	/**
	 * Whether scope lies within inScope: both are of the same class and scope is inScope itself or
	 * the plain scope below an admin inScope.
	 */
	public static boolean isInScope(Scope scope, Scope inScope) {
		if (scope == null || inScope == null) {
			return false;
		}
		// For example, TENANT lies within TENANT_ADMIN, but TENANT_ADMIN does not lie within
		// TENANT. GLOBAL never lies within a tenant scope.
		return scope.tenantClass == inScope.tenantClass && (scope == inScope || inScope.admin);
	}

	/** The scopes that lie within the given scope. */
	public static Collection<Scope> getSubScopes(Scope scope) {
		List<Scope> scopes = new ArrayList<Scope>();
		// getSubScopes(GLOBAL_ADMIN) gives [GLOBAL, GLOBAL_ADMIN], while a null scope gives an
		// empty list.
		for (Scope candidate : Scope.values()) {
			if (isInScope(candidate, scope)) {
				scopes.add(candidate);
			}
		}
		return scopes;
	}

	/** All scopes of the given scope's class. */
	public static Collection<Scope> getAllScopes(Scope scope) {
		List<Scope> scopes = new ArrayList<Scope>();
		for (Scope candidate : Scope.values()) {
			// A null scope gives an empty list.
			if (scope != null && candidate.tenantClass == scope.tenantClass) {
				scopes.add(candidate);
			}
		}
		return scopes;
	}

	/** The scope of the given name, in any case. */
	public static Scope getScopeFromScopeName(String scopeName) {
		// " tenant_admin " gives TENANT_ADMIN. A null name throws NullPointerException, and an
		// unknown name throws IllegalArgumentException.
		return Scope.valueOf(scopeName.trim().toUpperCase());
	}
}
