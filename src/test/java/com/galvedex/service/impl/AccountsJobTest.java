package com.galvedex.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galvedex.PortalTest;
import com.galvedex.model.Channel;
import com.galvedex.model.CurrencyValue;
import com.galvedex.model.DepositRecord;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.service.CurrencyValueService;
import com.galvedex.service.RegistrationService;
import com.galvedex.service.TenantService;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import javax.sql.DataSource;

/**
 * J1: tenant accounts registered, changed and listed from the start's context.
 */
public class AccountsJobTest extends PortalTest {

	@Autowired
	private RegistrationService registrationService;

	@Autowired
	private TenantService tenantService;

	@Autowired
	private CurrencyValueService currencyValueService;

	@Autowired
	private DataSource dataSource;

	private TransactionTemplate tx;

	@Autowired
	void setTransactionManager(PlatformTransactionManager transactionManager) {
		tx = new TransactionTemplate(transactionManager);
	}

	static String unique() {
		return Long.toString(System.nanoTime(), 36);
	}

	/** Registers a tenant as the registration page does, within one request. */
	Tenant register(String name) {
		return tx.execute(s -> registerInRequest(name));
	}

	Tenant registerInRequest(String name) {
		Tenant tenant = new Tenant();
		tenant.setName(name);
		tenant.setAccountType(registrationService.getAccountTypeById("2"));
		tenant.setCurrency(currencyValueService.locateBYCurrencyCode("USD"));
		User owner = new User();
		owner.setUserName("own" + unique());
		owner.setFirstName("Olga");
		owner.setLastName("Owner");
		owner.setEmail(owner.getUsername() + "@example.com");
		owner.setClearPassword("Passw0rd!");
		Channel channel = registrationService.getChannelByName("Default");
		try {
			registrationService.registerTenant(tenant, owner, channel.getUuid(), null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return tenant;
	}

	@Test
	public void registerChangeAndListTenants() throws Exception {
		actAsRoot();
		String suffix = unique();
		Tenant first = register("Acme " + suffix);
		Tenant second = register("Bolt " + suffix);
		JdbcTemplate db = new JdbcTemplate(dataSource);
		assertEquals("ACTIVE", tenantService.get(first.getUuid()).getState().name());
		assertNotNull(db.queryForObject("select owner_id from tenants where uuid = ?", Long.class, first.getUuid()));

		tenantService.changeState(first.getUuid(), "SUSPENDED", "UNKNOWN", "test");
		assertEquals(Integer.valueOf(Tenant.State.SUSPENDED.ordinal()),
				db.queryForObject("select state from tenants where uuid = ?", Integer.class, first.getUuid()));
		tenantService.changeState(first.getUuid(), "ACTIVE", null, "test");

		DepositRecord deposit = new DepositRecord();
		deposit.setAmount(new BigDecimal("25.00"));
		deposit.setReceivedOn(new Date());
		tenantService.recordDeposit(second, deposit);
		assertEquals(0, new BigDecimal("25").compareTo(
				tx.execute(s -> tenantService.getDepositRecordByTenant(second)).getAmount()));

		List<Tenant> found = tenantService.list(0, 0, suffix, "name", true, null, null, null, null, null, null, null, null);
		assertEquals(2, found.size());
		assertEquals(first.getUuid(), found.get(0).getUuid());
	}
}
