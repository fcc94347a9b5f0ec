/*
 * Listens to every PortalEvent but acts only on a TriggerTransaction whose source is a tenant
 * state change. When that change targets ACTIVE and the tenant's account type requires manual
 * activation, it saves a PENDING Task. The task has the configured type, goes to the configured
 * role, and is linked to both the transaction and the tenant. Because trigger looks for pending
 * tasks after publishing the event, this task keeps the transaction RUNNING instead of letting it
 * complete at once.
 */
package com.pelvaro.cpbm.core.workflow.service.impl;

import com.galvedex.event.PortalEvent;
import com.galvedex.model.Tenant;
import com.galvedex.persistence.AuthorityDAO;
import com.galvedex.persistence.TaskDAO;
import com.pelvaro.cpbm.core.workflow.event.TriggerTransaction;
import com.pelvaro.cpbm.core.workflow.model.Task;
import com.pelvaro.cpbm.core.workflow.model.TenantStateChangeTransaction;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;

/**
 * The workflow's first step: when a transaction is triggered that activates a tenant whose account
 * type is activated manually, a pending task is created for the role that must approve it; the
 * transaction then waits until the task is completed (TaskService.completeTask).
 */
public class TransactionTaskListener implements ApplicationListener<PortalEvent> {

    private static Logger logger = Logger.getLogger(TransactionTaskListener.class);

    @Autowired
    private TaskDAO taskDAO;

    @Autowired
    private AuthorityDAO authorityDAO;

    /**
     * Set from configuration through its setter and used as the type of every task created.
     */
    private String taskType;

    /**
     * The authority name that is looked up, once for each task created, to assign the task's role.
     */
    private String actorRole;

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public void setActorRole(String actorRole) {
        this.actorRole = actorRole;
    }

    @Override
    public void onApplicationEvent(PortalEvent event) {
        if (!(event.getPayload() instanceof TriggerTransaction) || !(event.getSource() instanceof TenantStateChangeTransaction)) {
            return;
        }
        TenantStateChangeTransaction transaction = (TenantStateChangeTransaction) event.getSource();
        Tenant tenant = transaction.getTenant();
        // A change to any state other than ACTIVE, or a tenant with no account type, gets no task,
        // so trigger may then complete the transaction at once.
        if (transaction.getTenantTargetState() == Tenant.State.ACTIVE && tenant.getAccountType() != null
                && tenant.getAccountType().isManualActivation()) {
            Task task = new Task();
            task.setType(taskType);
            task.setState(Task.State.PENDING);
            task.setTenant(tenant);
            task.setActorRole(authorityDAO.findByAuthority(actorRole));
            task.setBusinessTransaction(transaction);
            taskDAO.save(task);
            logger.debug("Created task " + task.getType() + " for business transaction " + transaction.getId());
        }
    }
}
