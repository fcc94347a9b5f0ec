/*
 * Integration tests that drive the tenant service as root and check each effect both through the
 * service and straight in the tables through the inherited db template. Calls whose results must
 * be read inside a transaction go through tx. One test takes tenants through registration,
 * renaming, suspension and reactivation, a deposit, an account type conversion, listing and
 * search. The other tests check which state changes are refused, and that a taken owner name
 * leaves no tenant row behind. Names carry a unique suffix, so the queries here find only rows
 * made by this run.
 */
package com.galvedex.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvedex.model.AdvancedSearchField;
import com.galvedex.model.BillingInfo;
import com.galvedex.model.DepositRecord;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.persistence.TenantDAO;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.service.SearchService;
import com.galvedex.service.exceptions.TenantStateChangeFailedException;
import com.galvedex.service.exceptions.UserAlreadyExistsException;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;


/**
 * Tenant accounts registered, changed and listed from the start's context.
 */
public class AccountsJobTest extends TenantTestBase {

	@Autowired
	private SearchService searchService;

	/**
	 * Runs the generated search query directly, so the search test checks the query text rather
	 * than the service's listing.
	 */
	@Autowired
	private TenantDAO tenantDAO;

	@Test
	public void registerChangeConvertAndSearchTenants() throws Exception {
		actAsRoot();
		// Both tenant names share this suffix, so the listing and the search later in the test can
		// match exactly these two tenants.
		String suffix = unique();
		Tenant first = register("Acme " + suffix);
		Tenant second = register("Bolt " + suffix);
		assertEquals(Tenant.State.ACTIVE, tenantService.get(first.getUuid()).getState());
		// Checks the owner link in the stored row itself, not only on the entity that was
		// returned.
		assertEquals(first.getOwner().getId(),
				db.queryForObject("select owner_id from tenants where uuid = ?", Long.class, first.getUuid()));

		first.setName("Acme Two " + suffix);
		tenantService.update(first);
		assertEquals(first.getName(), db.queryForObject("select name from tenants where id = ?", String.class, first.getId()));
		// The state column holds the enum's ordinal, so the expected value is SUSPENDED.ordinal()
		// rather than the name.
		tenantService.changeState(first.getUuid(), "SUSPENDED", "UNKNOWN", "late");
		assertEquals(Integer.valueOf(Tenant.State.SUSPENDED.ordinal()),
				db.queryForObject("select state from tenants where uuid = ?", Integer.class, first.getUuid()));
		tenantService.changeState(first.getUuid(), "ACTIVE", null, "paid");
		// Two changes were made, suspension and reactivation, so a size of 2 also shows that
		// registration recorded none.
		assertEquals(2, tx.execute(s -> tenantService.getStateChanges(tenantService.get(first.getUuid()))).size());

		DepositRecord deposit = new DepositRecord();
		deposit.setAmount(new BigDecimal("25.00"));
		deposit.setReceivedOn(new Date());
		tenantService.recordDeposit(second, deposit);
		// compareTo is used because BigDecimal.equals also compares scale: 25.00 and 25 are not
		// equal, but compareTo gives 0.
		assertEquals(0, new BigDecimal("25").compareTo(
				tx.execute(s -> tenantService.getDepositRecordByTenant(second)).getAmount()));

		tx.execute(s -> {
			tenantService.convertAccountType(tenantService.get(second.getUuid()), new BillingInfo(), null, "CORPORATE", null);
			return null;
		});
		// the conversion is handed to the workflow as a business transaction towards CORPORATE
		assertEquals("CORPORATE", db.queryForObject("select t.name from business_transactions b join account_types t"
				+ " on t.id = b.discriminator_target_state where b.discriminator_id = ? and b.type = ?", String.class,
				second.getId(), "tenantAccountTypeConversion"));
		// with no pending task the transaction completes: the tenant is converted to the target type, its
		// spend limit and user limit raised to those of the type, and the conversion recorded
		assertEquals("CORPORATE", db.queryForObject("select t.name from tenants x join account_types t"
				+ " on t.id = x.account_type where x.id = ?", String.class, second.getId()));
		// Compared with compareTo for the same reason as the deposit, since the column's scale may
		// differ from that of 10000.
		assertEquals(0, new BigDecimal("10000").compareTo(
				db.queryForObject("select spend_limit from tenants where id = ?", BigDecimal.class, second.getId())));
		assertEquals(Long.valueOf(100), db.queryForObject("select max_users from tenants where id = ?", Long.class, second.getId()));
		assertEquals(Integer.valueOf(1), db.queryForObject("select count(*) from tenant_changes where tenant_id = ?"
				+ " and action = 'CONVERTED' and new_account_type_id = 3", Integer.class, second.getId()));

		// Only the two tenants with this suffix come back, and "Acme Two …" sorts before "Bolt …",
		// so first is expected at index 0.
		List<Tenant> found = tenantService.list(0, 0, suffix, "name", true, null, null, null, null, null, null, null, null);
		assertEquals(2, found.size());
		assertEquals(first.getUuid(), found.get(0).getUuid());

		HashMap<String, String> searchable = new HashMap<String, String>();
		searchable.put(Tenant.class.getName() + ".name", "Name");
		List<AdvancedSearchField> fields = searchService.getSerachField(Arrays.asList(Tenant.class.getName()), searchable);
		// The value is lower case while the stored name starts with "Bolt", so the generated query
		// must match regardless of case; "Acme Two" does not contain it, hence exactly one hit.
		fields.get(0).setValue("bolt " + suffix);
		String query = searchService.generateQuery(fields, Tenant.class.getName());
		List<Tenant> searched = tx.execute(s -> tenantDAO.findByQuery(query, null, new SearchParams()));
		assertEquals(1, searched.size());
		assertEquals(second.getUuid(), searched.get(0).getUuid());
	}

	@Test
	public void terminatedTenantStaysTerminated() throws Exception {
		actAsRoot();
		Tenant tenant = register("Gone " + unique());
		try {
			// The tenant is ACTIVE right after registration, and even from there a return to NEW
			// must throw.
			tenantService.changeState(tenant.getUuid(), "NEW", null, null);
			fail("a tenant goes back to NEW");
		} catch (TenantStateChangeFailedException expected) {
		}
		// Termination is allowed from ACTIVE, but once terminated the tenant cannot leave that
		// state, as the next call shows.
		tenantService.changeState(tenant.getUuid(), "TERMINATED", "PAYMENT_FAILURE", "unpaid");
		assertEquals(Tenant.State.TERMINATED, tenantService.get(tenant.getUuid()).getState());
		try {
			tenantService.changeState(tenant.getUuid(), "ACTIVE", null, null);
			fail("a terminated tenant is activated");
		} catch (TenantStateChangeFailedException expected) {
		}
	}

	@Test
	public void ownerNameTakenRefusesRegistration() {
		actAsRoot();
		String name = "Twin " + unique();
		try {
			tx.execute(s -> {
				Tenant tenant = newTenant(name);
				User owner = newUser("own");
				// The name "root" is already held by the user the test acts as, so registering
				// this owner must fail.
				owner.setUserName("root");
				return registerInRequest(tenant, owner);
			});
			fail("a second user root is registered");
		} catch (IllegalStateException e) {
			assertTrue(e.getCause() instanceof UserAlreadyExistsException);
		}
		// No row with the tenant's name exists, so the tenant was not saved when its owner was
		// refused.
		assertEquals(Integer.valueOf(0), db.queryForObject("select count(*) from tenants where name = ?", Integer.class, name));
	}
}
