package com.galvedex.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvedex.PortalTest;
import com.galvedex.internal.service.ActorService;
import com.galvedex.internal.service.PrivilegeService;
import com.galvedex.model.AuditLog;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.persistence.ProfileDAO;
import com.galvedex.persistence.TenantDAO;
import com.galvedex.service.AuditLogService;
import com.pelvaro.cpbm.core.workflow.service.TaskService;

import java.security.PrivilegedAction;
import java.util.UUID;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.acls.domain.BasePermission;
import org.springframework.security.acls.domain.GrantedAuthoritySid;
import org.springframework.security.acls.domain.ObjectIdentityImpl;
import org.springframework.security.acls.model.MutableAcl;
import org.springframework.security.acls.model.MutableAclService;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * J20: a tenant's users get what its ACL grants their role, users of other tenants are refused;
 * a run-as-portal call runs as the portal user; a change of a tenant is read back from the audit log.
 */
public class SecurityAuditJobTest extends PortalTest {

	@Autowired
	private TenantDAO tenantDAO;

	@Autowired
	private ProfileDAO profileDAO;

	@Autowired
	private MutableAclService aclService;

	@Autowired
	private TaskService taskService;

	@Autowired
	private PrivilegeService privilegeService;

	@Autowired
	private ActorService actorService;

	@Autowired
	private AuditLogService auditLogService;

	@Autowired
	private PlatformTransactionManager transactionManager;

	private <T> T inTransaction(TransactionCallback<T> callback) {
		return new TransactionTemplate(transactionManager).execute(callback);
	}

	/** A new tenant whose ACL grants read to its users' role. */
	private Tenant tenant() {
		final User root = actAsRoot();
		return inTransaction(new TransactionCallback<Tenant>() {
			public Tenant doInTransaction(TransactionStatus status) {
				Tenant system = tenantDAO.find("1");
				Tenant tenant = new Tenant();
				String suffix = Long.toString(System.nanoTime(), 36);
				tenant.setName("sec" + suffix);
				tenant.setAccountId("S" + suffix);
				tenant.setUuid(UUID.randomUUID().toString());
				tenant.setAccountType(system.getAccountType());
				tenant.setCurrency(system.getCurrency());
				tenant.setSourceChannel(system.getSourceChannel());
				tenant.setOwner(root);
				tenantDAO.save(tenant);
				MutableAcl acl = aclService.createAcl(new ObjectIdentityImpl(tenant));
				acl.insertAce(0, BasePermission.READ, new GrantedAuthoritySid("ROLE_USER"), true);
				aclService.updateAcl(acl);
				return tenant;
			}
		});
	}

	/** A user of the tenant with the plain user profile (ROLE_USER), as the pages log one in. */
	private User userOf(final Tenant tenant) {
		return inTransaction(new TransactionCallback<User>() {
			public User doInTransaction(TransactionStatus status) {
				User user = new User();
				user.setUserName("u" + System.nanoTime());
				user.setTenant(tenant);
				user.setProfile(profileDAO.findByName("User"));
				user.getAuthorities();
				return user;
			}
		});
	}

	@Test
	public void tenantUsersAreGrantedOthersRefused() {
		Tenant tenant = tenant();
		User own = userOf(tenant);
		User other = userOf(tenant());

		actAs(own);
		assertEquals(0, taskService.getPendingTasks(tenant, null, null).size());
		actAs(other);
		try {
			taskService.getPendingTasks(tenant, null, null);
			throw new AssertionError("a user of another tenant was let in");
		} catch (AccessDeniedException expected) {
		}
	}

	@Test
	public void runAsPortalActsAsThePortalUser() {
		actAs(userOf(tenant()));
		User actor = privilegeService.runAsPortal(new PrivilegedAction<User>() {
			public User run() {
				return actorService.getActor();
			}
		});
		assertEquals("portal", actor.getUsername());
	}

	@Test
	public void tenantChangeIsAudited() {
		final Tenant tenant = tenant();
		inTransaction(new TransactionCallback<Object>() {
			public Object doInTransaction(TransactionStatus status) {
				tenantDAO.find(tenant.getId().toString()).setName("renamed" + tenant.getName());
				return null;
			}
		});
		AuditLog update = null;
		for (AuditLog log : auditLogService.getAuditLogsByTypeId(tenant)) {
			if ("Update".equals(log.getAction())) {
				update = log;
			}
		}
		assertTrue(update.getCurrentState().contains("New Value=renamed" + tenant.getName()));
		assertEquals("root", update.getUser().getUsername());
	}
}
