/*
 * Drives tenant activation through the workflow services and checks its effects on the tenant, its
 * pending tasks and the business transaction. The helper triggerActivation saves a tenant of
 * account type "7000" directly through TenantDAO and then triggers a NEW to ACTIVE
 * TenantStateChangeTransaction. The helper registeredOwner creates such a tenant through
 * RegistrationService instead. The first two tests complete the single pending task with SUCCESS
 * or TERMINATED and read the outcome back. The third test seeds the task's details template by
 * JDBC and then calls detailsAs for the tenant's owner and for another tenant's owner. Every
 * helper that writes does so inside its own TransactionTemplate.
 */
package com.pelvaro.cpbm.core.workflow.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.galvedex.PortalTest;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.persistence.AccountTypeDAO;
import com.galvedex.persistence.TenantDAO;
import com.galvedex.service.CurrencyValueService;
import com.galvedex.service.RegistrationService;
import com.galvedex.service.TenantService;
import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;
import com.pelvaro.cpbm.core.workflow.model.Task;
import com.pelvaro.cpbm.core.workflow.model.TenantStateChangeTransaction;
import com.pelvaro.cpbm.core.workflow.service.BusinessTransactionService;
import com.pelvaro.cpbm.core.workflow.service.TaskService;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Activating a tenant of a manually activated account type waits on a finance approval task; approving the task activates the tenant, denying it does not.
 */
public class WorkflowJobTest extends PortalTest {

	@Autowired
	private TenantService tenantService;

	@Autowired
	private TaskService taskService;

	@Autowired
	private BusinessTransactionService businessTransactionService;

	@Autowired
	private TenantDAO tenantDAO;

	@Autowired
	private AccountTypeDAO accountTypeDAO;

	@Autowired
	private PlatformTransactionManager transactionManager;

	@Autowired
	private RegistrationService registrationService;

	@Autowired
	private CurrencyValueService currencyValueService;

	@Autowired
	private DataSource dataSource;

	/**
	 * A new tenant of the manually activated account type, and its activation triggered.
	 */
	private Tenant triggerActivation() {
		// The user returned by actAsRoot becomes the new tenant's owner, and root stays the acting
		// user for the trigger below.
		final User root = actAsRoot();
		// The tenant is saved in a TransactionTemplate, which commits when execute returns unless
		// an outer transaction is already running. The tenant is therefore stored before the
		// activation is triggered.
		Tenant tenant = new TransactionTemplate(transactionManager).execute(new TransactionCallback<Tenant>() {
			public Tenant doInTransaction(TransactionStatus status) {
				Tenant system = tenantService.getSystemTenant();
				Tenant tenant = new Tenant();
				// The suffix is nanoTime written in base 36, so 123456789 gives "21i3v9". This
				// keeps the name and account id of each call unlikely to clash with those of
				// earlier calls or runs.
				String suffix = Long.toString(System.nanoTime(), 36);
				tenant.setName("wf" + suffix);
				tenant.setAccountId("W" + suffix);
				tenant.setUuid(UUID.randomUUID().toString());
				tenant.setAccountType(accountTypeDAO.find("7000"));
				// The currency and source channel are the system tenant's own objects, so the new
				// tenant refers to ones that already exist.
				tenant.setCurrency(system.getCurrency());
				tenant.setSourceChannel(system.getSourceChannel());
				tenant.setOwner(root);
				return tenantDAO.save(tenant);
			}
		});
		// The trigger only asks for the change from NEW to ACTIVE. The tests then expect a pending
		// task, not an active tenant.
		businessTransactionService.trigger(new TenantStateChangeTransaction(tenant, Tenant.State.NEW, Tenant.State.ACTIVE));
		return tenant;
	}

	@Test
	public void approvedTaskActivatesTheTenant() throws Exception {
		Tenant tenant = triggerActivation();
		// Right after the trigger the tenant is still NEW, because activation waits on the task.
		assertEquals(Tenant.State.NEW, tenantService.get(tenant.getUuid()).getState());
		List<Task> tasks = taskService.getPendingTasks(tenant, null, null);
		// Exactly one pending task is expected, and the tests below take it without a further
		// check.
		assertEquals(1, tasks.size());
		Task task = tasks.get(0);
		// Only the first value of the task map is checked. It is the approval page's path, built
		// from the tenant's uuid and the task's numeric id, not the task's uuid.
		Map<Task, String> urls = taskService.getTaskMap(tenant, task.getUuid());
		assertEquals("/finance-approval/tenant/" + tenant.getUuid() + "/task/" + task.getId(), urls.values().iterator().next());

		// Completing the task with SUCCESS is the step that activates the tenant.
		taskService.completeTask(task, Task.State.SUCCESS, "approved");
		assertEquals(Tenant.State.ACTIVE, tenantService.get(tenant.getUuid()).getState());
		// The business transaction is located again by the id the task refers to. After completion
		// its state is expected to be null.
		BusinessTransaction transaction = businessTransactionService.locate(task.getBusinessTransaction().getId());
		assertNull(transaction.getState());
	}

	@Test
	public void deniedTaskLeavesTheTenantNew() throws Exception {
		Tenant tenant = triggerActivation();
		Task task = taskService.getPendingTasks(tenant, null, null).get(0);
		// Completing the task with TERMINATED is the denial. The tenant must stay NEW and no new
		// task may take its place.
		taskService.completeTask(task, Task.State.TERMINATED, "denied");
		assertEquals(Tenant.State.NEW, tenantService.get(tenant.getUuid()).getState());
		assertEquals(0, taskService.getPendingTasks(tenant, null, null).size());
		assertNull(businessTransactionService.locate(task.getBusinessTransaction().getId()).getState());
	}

	/**
	 * Registers a tenant of the manually activated account type as the registration page does, which
	 * triggers its activation; returns its owner, as the pages log one in.
	 */
	private User registeredOwner() {
		// Registration runs as root. The result is returned from execute, so the transaction has
		// ended when the caller uses it.
		actAsRoot();
		return new TransactionTemplate(transactionManager).execute(new TransactionCallback<User>() {
			public User doInTransaction(TransactionStatus status) {
				String suffix = Long.toString(System.nanoTime(), 36);
				Tenant tenant = new Tenant();
				tenant.setName("wf" + suffix);
				tenant.setAccountType(accountTypeDAO.find("7000"));
				// The currency is looked up by the code "USD", not taken from the system tenant as
				// triggerActivation does.
				tenant.setCurrency(currencyValueService.locateBYCurrencyCode("USD"));
				User owner = new User();
				owner.setUserName("wf" + suffix);
				owner.setFirstName("Olga");
				owner.setLastName("Owner");
				owner.setEmail(owner.getUsername() + "@example.com");
				owner.setClearPassword("Passw0rd!");
				try {
					registrationService.registerTenant(tenant, owner,
							registrationService.getChannelByName("Default").getUuid(), null);
				} catch (Exception e) {
					// doInTransaction cannot throw checked exceptions, so a failure is wrapped. A
					// runtime exception from the callback makes TransactionTemplate roll back.
					throw new IllegalStateException(e);
				}
				// The owner is reloaded through the tenant the registration stored, so it is the
				// persisted user.
				owner = tenantDAO.find(tenant.getId().toString()).getOwner();
				// The authorities and the tenant's name are read while the transaction is open,
				// and the results are discarded. The caller uses both later through actAs and
				// owner.getTenant().
				owner.getAuthorities();
				owner.getTenant().getName();
				return owner;
			}
		});
	}

	/** The details of the task, loaded as root and read as the given user, within one request. */
	private String detailsAs(final User user, final String taskUuid) {
		// The task is loaded before actAs switches the user, so the load runs as root and only
		// getDetails runs as the given user. Both happen in the same transaction.
		return new TransactionTemplate(transactionManager).execute(new TransactionCallback<String>() {
			public String doInTransaction(TransactionStatus status) {
				Task task = taskService.get(taskUuid);
				actAs(user);
				return taskService.getDetails(task, Locale.US);
			}
		});
	}

	/**
	 * The template insert only adds a row when no row with that locale name exists, so repeated
	 * runs leave a single row. The rendered text, 'Activate $task.tenant.name', is the one
	 * compared below.
	 */
	@Test
	public void taskDetailsAreGivenToTheTenantsOwnerOnly() throws Exception {
		// the template of the finance approval task's details, which the reference data lacks
		new JdbcTemplate(dataSource).update("INSERT INTO email_templates (category, last_updated_at, locale, template_name, "
				+ "template_name_locale, template_text) SELECT 'EMAILS', NOW(), 'en_US', ?, ?, 'Activate $task.tenant.name' "
				+ "FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM email_templates WHERE template_name_locale = ?)",
				"TASK_TENANTSTATECHANGE_FINANCE_APPROVAL", "TASK_TENANTSTATECHANGE_FINANCE_APPROVAL_en_US",
				"TASK_TENANTSTATECHANGE_FINANCE_APPROVAL_en_US");
		User owner = registeredOwner();
		// A second registration gives the owner of a different tenant, used as the stranger.
		User stranger = registeredOwner();
		actAsRoot();
		// The pending task is read as root, and only its uuid is passed on, so detailsAs loads it
		// afresh in its own transaction.
		String taskUuid = taskService.getPendingTasks(owner.getTenant(), null, null).get(0).getUuid();

		assertEquals("Activate " + owner.getTenant().getName(), detailsAs(owner, taskUuid));
		try {
			// The owner of the other tenant must get AccessDeniedException. If getDetails returns,
			// the test fails.
			detailsAs(stranger, taskUuid);
			fail("the owner of another tenant was given the task's details");
		} catch (AccessDeniedException expected) {
		}
	}
}
