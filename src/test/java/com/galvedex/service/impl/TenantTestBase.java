package com.galvedex.service.impl;

import com.galvedex.PortalTest;
import com.galvedex.model.Channel;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.service.CurrencyValueService;
import com.galvedex.service.RegistrationService;
import com.galvedex.service.TenantService;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Base of the account and user job tests: registers tenants as the registration page does, and runs
 * a caller's request in one transaction (the pages keep one session open per request).
 */
public abstract class TenantTestBase extends PortalTest {

	@Autowired
	protected RegistrationService registrationService;

	@Autowired
	protected TenantService tenantService;

	@Autowired
	private CurrencyValueService currencyValueService;

	@Autowired
	protected DataSource dataSource;

	protected JdbcTemplate db;

	protected TransactionTemplate tx;

	@Autowired
	void setTransactionManager(PlatformTransactionManager transactionManager) {
		tx = new TransactionTemplate(transactionManager);
	}

	@Autowired
	void setDataSource(DataSource dataSource) {
		db = new JdbcTemplate(dataSource);
	}

	static String unique() {
		return Long.toString(System.nanoTime(), 36);
	}

	/** Registers a RETAIL tenant in USD on the default channel, within one request. */
	protected Tenant register(String name) {
		return tx.execute(s -> registerInRequest(newTenant(name), newUser("own")));
	}

	Tenant newTenant(String name) {
		Tenant tenant = new Tenant();
		tenant.setName(name);
		tenant.setAccountType(registrationService.getAccountTypeById("2"));
		tenant.setCurrency(currencyValueService.locateBYCurrencyCode("USD"));
		return tenant;
	}

	static User newUser(String prefix) {
		User user = new User();
		user.setUserName(prefix + unique());
		user.setFirstName("Olga");
		user.setLastName("Owner");
		user.setEmail(user.getUsername() + "@example.com");
		user.setClearPassword("Passw0rd!");
		return user;
	}

	Tenant registerInRequest(Tenant tenant, User owner) {
		Channel channel = registrationService.getChannelByName("Default");
		try {
			registrationService.registerTenant(tenant, owner, channel.getUuid(), null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return tenant;
	}
}
