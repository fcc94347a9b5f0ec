package com.pelvaro.cpbm.core.workflow.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galvedex.PortalTest;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.persistence.AccountTypeDAO;
import com.galvedex.persistence.TenantDAO;
import com.galvedex.service.TenantService;
import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;
import com.pelvaro.cpbm.core.workflow.model.Task;
import com.pelvaro.cpbm.core.workflow.model.TenantStateChangeTransaction;
import com.pelvaro.cpbm.core.workflow.service.BusinessTransactionService;
import com.pelvaro.cpbm.core.workflow.service.TaskService;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * J24: activating a tenant of a manually activated account type waits on a finance approval task; approving the task activates the tenant, denying it does not.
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

	/**
	 * A new tenant of the manually activated account type, and its activation triggered.
	 */
	private Tenant triggerActivation() {
		final User root = actAsRoot();
		Tenant tenant = new TransactionTemplate(transactionManager).execute(new TransactionCallback<Tenant>() {
			public Tenant doInTransaction(TransactionStatus status) {
				Tenant system = tenantService.getSystemTenant();
				Tenant tenant = new Tenant();
				String suffix = Long.toString(System.nanoTime(), 36);
				tenant.setName("wf" + suffix);
				tenant.setAccountId("W" + suffix);
				tenant.setUuid(UUID.randomUUID().toString());
				tenant.setAccountType(accountTypeDAO.find("7000"));
				tenant.setCurrency(system.getCurrency());
				tenant.setSourceChannel(system.getSourceChannel());
				tenant.setOwner(root);
				return tenantDAO.save(tenant);
			}
		});
		businessTransactionService.trigger(new TenantStateChangeTransaction(tenant, Tenant.State.NEW, Tenant.State.ACTIVE));
		return tenant;
	}

	@Test
	public void approvedTaskActivatesTheTenant() throws Exception {
		Tenant tenant = triggerActivation();
		assertEquals(Tenant.State.NEW, tenantService.get(tenant.getUuid()).getState());
		List<Task> tasks = taskService.getPendingTasks(tenant, null, null);
		assertEquals(1, tasks.size());
		Task task = tasks.get(0);
		Map<Task, String> urls = taskService.getTaskMap(tenant, task.getUuid());
		assertEquals("/finance-approval/tenant/" + tenant.getUuid() + "/task/" + task.getId(), urls.values().iterator().next());

		taskService.completeTask(task, Task.State.SUCCESS, "approved");
		assertEquals(Tenant.State.ACTIVE, tenantService.get(tenant.getUuid()).getState());
		BusinessTransaction transaction = businessTransactionService.locate(task.getBusinessTransaction().getId());
		assertNull(transaction.getState());
	}

	@Test
	public void deniedTaskLeavesTheTenantNew() throws Exception {
		Tenant tenant = triggerActivation();
		Task task = taskService.getPendingTasks(tenant, null, null).get(0);
		taskService.completeTask(task, Task.State.TERMINATED, "denied");
		assertEquals(Tenant.State.NEW, tenantService.get(tenant.getUuid()).getState());
		assertEquals(0, taskService.getPendingTasks(tenant, null, null).size());
		assertNull(businessTransactionService.locate(task.getBusinessTransaction().getId()).getState());
	}
}
