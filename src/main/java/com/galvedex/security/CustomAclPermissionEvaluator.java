package com.galvedex.security;

import com.galvedex.model.Authority;
import com.galvedex.model.SecurityContextScope;
import com.galvedex.model.User;
import com.galvedex.persistence.GenericDAO;
import com.galvedex.persistence.AuthorityDAO;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.security.acls.AclPermissionEvaluator;
import org.springframework.security.acls.domain.GrantedAuthoritySid;
import org.springframework.security.acls.domain.ObjectIdentityRetrievalStrategyImpl;
import org.springframework.security.acls.domain.PermissionFactory;
import org.springframework.security.acls.domain.PrincipalSid;
import org.springframework.security.acls.domain.SidRetrievalStrategyImpl;
import org.springframework.security.acls.model.AccessControlEntry;
import org.springframework.security.acls.model.Acl;
import org.springframework.security.acls.model.AclService;
import org.springframework.security.acls.model.MutableAclService;
import org.springframework.security.acls.model.NotFoundException;
import org.springframework.security.acls.model.ObjectIdentity;
import org.springframework.security.acls.model.ObjectIdentityGenerator;
import org.springframework.security.acls.model.ObjectIdentityRetrievalStrategy;
import org.springframework.security.acls.model.Permission;
import org.springframework.security.acls.model.Sid;
import org.springframework.security.acls.model.SidRetrievalStrategy;
import org.springframework.security.acls.model.UnloadedSidException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

public class CustomAclPermissionEvaluator extends AclPermissionEvaluator {

	@Autowired
	private MutableAclService mutableAclService;

	@Autowired
	private AuthorityDAO authorityScopeService;

	@Autowired
	private ApplicationContext applicationContext;

	static private String SYSTEM_ROLE = "ROLE_SYSTEM";

	public CustomAclPermissionEvaluator(AclService aclService) {
		super(aclService);
	}

	private static Logger logger = Logger.getLogger(CustomAclPermissionEvaluator.class);

	@Override
	public boolean hasPermission(Authentication authentication, Object domainObject, Object permission) {
	    logger.trace("Inside hasPermission method in CustomAclPermissionEvaluator");
		// A principal that is not a portal user (an anonymous one, say) has no tenancy to check
		if (getAuthenticatedUser(authentication) == null) {
			return false;
		}
		// FIXME: HACK for ROLE_SYSTEM
		if (isSystemUser(authentication)) {
			return true;
		}

		if (!getAuthenticatedUser(authentication).getProfile().isOperationsProfile()) {
			ObjectIdentityRetrievalStrategy objectIdentityRetrievalStrategy = new ObjectIdentityRetrievalStrategyImpl();
			ObjectIdentity objectIdentity = objectIdentityRetrievalStrategy.getObjectIdentity(domainObject);
			if (!_checkTenancy(authentication, objectIdentity, permission)) {
				return false;
			}
		}
		return super.hasPermission(authentication, domainObject, permission);
	}

	@Override
	public boolean hasPermission(Authentication authentication, Serializable targetId, String targetType, Object permission) {
	    logger.trace("Inside hasPermission method in CustomAclPermissionEvaluator");
		// A principal that is not a portal user (an anonymous one, say) has no tenancy to check
		if (getAuthenticatedUser(authentication) == null) {
			return false;
		}
		// FIXME: HACK for ROLE_SYSTEM
		if (isSystemUser(authentication)) {
			return true;
		}

		if (!getAuthenticatedUser(authentication).getProfile().isOperationsProfile()) {
			ObjectIdentityGenerator objectIdentityGenerator = new ObjectIdentityRetrievalStrategyImpl();
			ObjectIdentity objectIdentity = objectIdentityGenerator.createObjectIdentity(targetId, targetType);
			if (!_checkTenancy(authentication, objectIdentity, permission)) {
				return false;
			}
		}
		return super.hasPermission(authentication, targetId, targetType, permission);
	}

	private User getAuthenticatedUser(Authentication authentication){
		if(authentication.getPrincipal() instanceof User ){
			return (User)authentication.getPrincipal();
		}
		return null;
	}

	private boolean _checkTenancy(Authentication authentication, ObjectIdentity objectIdentity, Object permission) {
	    logger.trace("Inside checkTenancy method in CustomAclPermissionEvaluator");
		User authenticatedUser = getAuthenticatedUser(authentication);

		SidRetrievalStrategy sidRetrievalStrategy = new SidRetrievalStrategyImpl();
		List<Sid> sids = sidRetrievalStrategy.getSids(authentication);

		List<Permission> requiredPermission = this._resolveRequiredPermission(permission);

		Sid grantedSid = null;
		try {
			// An object with no ACL stored throws NotFoundException too, and is refused alike
			Acl acl = this.mutableAclService.readAclById(objectIdentity, sids);
			grantedSid = this._getGrantedSid(requiredPermission, sids, false, acl);
		} catch (NotFoundException nfe) {
			logger.trace("Inside checkTenancy method in CustomAclPermissionEvaluator. Granted Sid not found :-" + grantedSid + " Exception msg :- " + nfe.getMessage());
			return false;
		}
		String grantedSidStr = null;

		logger.trace("Inside checkTenancy method in CustomAclPermissionEvaluator. Granted Sid found :-" + grantedSid);

		if (grantedSid != null && grantedSid instanceof GrantedAuthoritySid) {
			grantedSidStr = ((GrantedAuthoritySid) grantedSid).getGrantedAuthority();
		}

		if (grantedSidStr != null) {
			Authority authorityScope = this.authorityScopeService.findByAuthority(grantedSidStr);
			logger.trace("Inside checkTenancy method in CustomAclPermissionEvaluator. AuthorityScope found :-" + authorityScope);

			return _checkScopeClosure(authenticatedUser, authorityScope, objectIdentity);
		} else if (grantedSid instanceof PrincipalSid) {
			// FIXME: the scope can be fetched from granted authority
			if ("com.galvedex.model.User".equalsIgnoreCase(objectIdentity.getType())) {
				// Scope is on user object, check granted user id same
				if (!authenticatedUser.getId().equals(objectIdentity.getIdentifier())) {
				    logger.trace("Inside checkTenancy method in CustomAclPermissionEvaluator. User Id is not same. Authenticated tenant : " + authenticatedUser.getId() + " checked against user : " + objectIdentity.getIdentifier());
					return false;
				}
			}
		}
		return true;
	}

	private boolean _checkScopeClosure(User authenticatedUser, Authority authorityScope, ObjectIdentity objectIdentity) {
	    logger.trace("Entered method _checkScopeClosure. Scope :- " + authorityScope + " objectIdentity :- " + objectIdentity);
		GenericDAO dao = null;
		if (!authorityScope.getScope().getScopeClass().equals(objectIdentity.getType())) {
			// Derive Dao Bean Name
			for (SecurityContextScope.Scope scope : SecurityContextScope.Scope.values()) {
				if (scope.getScopeClass().equals(objectIdentity.getType())) {
					dao = (GenericDAO) applicationContext.getBean(scope.getDaoBeanName());
					break;
				}
			}
		} else {
			dao = (GenericDAO) applicationContext.getBean(authorityScope.getScope().getDaoBeanName());
		}

		Long id = null;

		try {
			id = Long.parseLong(objectIdentity.getIdentifier().toString());
		} catch (NumberFormatException e) {
			logger.error("should never happen!!", e);
		}

		Map<String, Object> conditions = new HashMap<String, Object>();
		conditions.put("id_eq", id);

		Object obj = dao.findDistinctByCriteria(conditions);

		logger.trace("Inside method _checkScopeClosure. object derived from ObjectIdentity :- " + obj);

		Object targetObj = null;

		String methodName = authorityScope.getScope().getMethodName();

		Object authenticatedObj = null;

		authenticatedObj = _getObject(authenticatedUser, methodName);

		logger.trace("Inside method _checkScopeClosure. authenticatedObject :- "+ authenticatedObj);

		if (!authorityScope.getScope().getScopeClass().equals(objectIdentity.getType())) {
			// Derive scope object from the top level object
			targetObj = _getObject(obj, methodName, (Object[]) null);
		} else {
			targetObj = obj;
		}

		logger.trace("Inside method _checkScopeClosure. targetObject :- "+ targetObj);

		return this._compare(targetObj, authenticatedObj);
	}

	private Object _getObject(Object obj, String methodName, Object... objArgs) {
		try {
			Method m = obj.getClass().getMethod(methodName);
			return m.invoke(obj, objArgs);
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		return null;
	}

	private boolean _compare(Object obj1, Object obj2) {
		return _getId(obj1).equals(_getId(obj2));
	}

	private Long _getId(Object obj) {
		return (Long) _getObject(obj, "getId", (Object[]) null);
	}

	private List<Permission> _resolveRequiredPermission(Object permission) {
		PermissionFactory permissionFactory = new PermissionsFactory();
		if (permission instanceof Integer) {
			return Arrays.asList(permissionFactory.buildFromMask(((Integer) permission).intValue()));
		}

		if (permission instanceof Permission) {
			return Arrays.asList((Permission) permission);
		}

		if (permission instanceof Permission[]) {
			return Arrays.asList((Permission[]) permission);
		}

		if (permission instanceof String) {
			String permString = (String) permission;
			Permission p = null;
			try {
				p = permissionFactory.buildFromName(permString);
			} catch (IllegalArgumentException notfound) {
				p = permissionFactory.buildFromName(permString.toUpperCase());
			}
			if (p != null) {
				return Arrays.asList(p);
			}
		}

		throw new IllegalArgumentException("Unsupported permission: " + permission);
	}

	/**
	 * Finds the SID of the first granting ACE that exactly matches one of the
	 * required permissions and one of the given SIDs. Returns <code>null</code>
	 * if no granting ACE matched but a denying one did. If nothing matched,
	 * the parent Acl is searched when entries are inheriting.
	 *
	 * @param permission those permissions required
	 * @param sids the SIDs represented by the current <code>Authentication</code> object
	 * @param administrativeMode not used
	 * @param acl the <code>Acl</code> to enumerate over
	 *
	 * @return the granted SID, or <code>null</code> if access was denied
	 *
	 * @throws NotFoundException if no ACE matches any of the given permissions and SIDs
	 * @throws UnloadedSidException if the <code>Acl</code> was loaded with missing ACE SID
	 *                              information
	 */
	private Sid _getGrantedSid(List<Permission> permission, List<Sid> sids, boolean administrativeMode, Acl acl)
	throws NotFoundException, UnloadedSidException {
		AccessControlEntry firstRejection = null;
		List<AccessControlEntry> aces = acl.getEntries();

		for (Permission p : permission) {
			for (Sid sid : sids) {
				// Attempt to find exact match for this permission mask and SID
				boolean scanNextSid = true;

				for (AccessControlEntry ace : aces) {
					if ((ace.getPermission().getMask() == p.getMask()) && ace.getSid().equals(sid)) {
						// Found a matching ACE, so its authorization decision will prevail
						if (ace.isGranting()) {
							return ace.getSid();
						} else {
							// Failure for some reason
							if (firstRejection == null) {
								// Remember the first rejection
								firstRejection = ace;
							}

							// Exit from scanning this particular Acl
							scanNextSid = false;

							break;
						}
					}
				}

				if (!scanNextSid) {
					break; // exit SID for loop (now try next permission)
				}
			}
		}

		if (firstRejection != null) {

			return null;
		} else if (acl.isEntriesInheriting() && (acl.getParentAcl() != null)) {
			return _getGrantedSid(permission, sids, false, acl.getParentAcl());
		} else {
			throw new NotFoundException("Unable to locate a matching ACE for passed permissions and SIDs");
		}
	}

	private boolean isSystemUser(Authentication auth){
		User user = getAuthenticatedUser(auth);
		for(GrantedAuthority grantedAuth: user.getAuthorities()){
			if(grantedAuth.getAuthority().equals(SYSTEM_ROLE)){
				return true;
			}
		}
		return false;
	}

}
