/*
 * Checks tenant access and the audit log on top of TenantTestBase, using its register, unique, tx
 * and db. Tenants are registered as root; the test then switches the security context to a
 * tenant's owner, an anonymous token or the portal identity and calls tenantService, where a
 * refusal shows as AccessDeniedException. Each test starts as root, since register needs it.
 */
package com.galvedex.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvedex.internal.service.ActorService;
import com.galvedex.internal.service.PrivilegeService;
import com.galvedex.model.AuditLog;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.persistence.TenantDAO;
import com.galvedex.service.AuditLogService;
import com.galvedex.service.impl.TenantTestBase;

import java.security.PrivilegedAction;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * A tenant's owner reads the tenant through the grant its registration gave them, the owner of
 * another tenant is refused; a run-as-portal call runs as the portal user; a change of a tenant is
 * read back from the audit log, once.
 */
public class SecurityAuditJobTest extends TenantTestBase {

	@Autowired
	private TenantDAO tenantDAO;

	@Autowired
	private PrivilegeService privilegeService;

	@Autowired
	private ActorService actorService;

	@Autowired
	private AuditLogService auditLogService;

	/** The owner of a newly registered tenant, as the pages log one in. */
	private User ownerOf(final Tenant tenant) {
		// Loaded and its authorities touched inside the transaction, so the lazily loaded
		// authorities are already there when actAs builds the token after the session closes.
		return tx.execute(s -> {
			User owner = tenantDAO.find(tenant.getId().toString()).getOwner();
			owner.getAuthorities();
			return owner;
		});
	}

	@Test
	public void ownerIsGrantedOthersRefused() throws Exception {
		actAsRoot();
		Tenant own = register("Own " + unique());
		Tenant other = register("Other " + unique());

		actAs(ownerOf(own));
		assertEquals(own.getId(), tenantService.get(own.getUuid()).getId());
		try {
			tenantService.get(other.getUuid());
			throw new AssertionError("the owner of another tenant was let in");
		} catch (AccessDeniedException expected) {
		}
	}

	@Test
	public void anAnonymousCallerAndATenantWithNoGrantsAreRefused() throws Exception {
		actAsRoot();
		Tenant own = register("Anon " + unique());
		String bare = UUID.randomUUID().toString();
		// Inserted by SQL, around registration, so this tenant has no owner and no grant to
		// anyone.
		db.update("INSERT INTO tenants (account_id, name, uuid, state, account_type, currency, source_channel_id, "
				+ "payment_alerts_counter, spend_budget) VALUES (?, ?, ?, 1, 2, 1, 1, 0, 0)", "bare" + unique(), "Bare", bare);

		actAs(ownerOf(own));
		try {
			tenantService.get(bare);
			throw new AssertionError("a tenant that grants no one was let in");
		} catch (AccessDeniedException expected) {
		}
		// An anonymous token replaces the owner, so the same read the owner passed before must now
		// be refused.
		SecurityContextHolder.getContext().setAuthentication(new AnonymousAuthenticationToken("anonymous",
				"anonymousUser", AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS")));
		try {
			tenantService.get(own.getUuid());
			throw new AssertionError("an anonymous caller was let in");
		} catch (AccessDeniedException expected) {
		}
	}

	@Test
	public void runAsPortalActsAsThePortalUser() {
		actAsRoot();
		// An owner is logged in first, so the actor returned inside runAsPortal shows the switch
		// to the portal identity.
		actAs(ownerOf(register("RunAs " + unique())));
		User actor = privilegeService.runAsPortal(new PrivilegedAction<User>() {
			public User run() {
				return actorService.getActor();
			}
		});
		assertEquals("portal", actor.getUsername());
	}

	@Test
	public void tenantChangeIsAuditedOnce() {
		actAsRoot();
		final Tenant tenant = register("Audited " + unique());
		Tenant renamed = tenantService.get(tenant.getUuid());
		renamed.setName("renamed" + tenant.getName());
		tenantService.update(renamed);
		AuditLog update = null;
		Set<String> updates = new HashSet<String>();
		// Each Update entry's state must be new, so a repeated state fails as a double write; if
		// no entry holds the new name, update stays null and the check below throws
		// NullPointerException.
		for (AuditLog log : auditLogService.getAuditLogsByTypeId(tenant)) {
			if ("Update".equals(log.getAction())) {
				assertTrue("written twice: " + log.getCurrentState(), updates.add(log.getCurrentState()));
				if (log.getCurrentState().contains("New Value=renamed")) {
					update = log;
				}
			}
		}
		assertTrue(update.getCurrentState().contains("New Value=renamed" + tenant.getName()));
		// The change was made while acting as root, so the entry is attributed to root.
		assertEquals("root", update.getUser().getUsername());
	}
}
