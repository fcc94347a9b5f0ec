/*
 * Stores, queries, runs and ends business transactions through the Hibernate session bound to the
 * current Spring transaction. trigger saves a transaction as NEW, publishes a PortalEvent carrying
 * a TriggerTransaction with its id, and then marks it RUNNING. If TaskDAO then finds no pending
 * task for it, trigger completes it; otherwise it stays RUNNING until complete is called later.
 * complete and terminate both finish in end, which clears the state and writes the row. The
 * queries filter by tenant, state, scope or subscription, order by descending id, and page by a
 * 1-based page number.
 */
package com.pelvaro.cpbm.core.workflow.service.impl;

import com.galvedex.event.PortalEvent;
import com.galvedex.internal.service.ActorService;
import com.galvedex.model.PendingChange;
import com.galvedex.model.Subscription;
import com.galvedex.model.Tenant;
import com.galvedex.persistence.TaskDAO;
import com.galvedex.service.TenantService;
import com.pelvaro.cpbm.core.workflow.event.TriggerTransaction;
import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;
import com.pelvaro.cpbm.core.workflow.model.PaymentInfoChangeTransaction;
import com.pelvaro.cpbm.core.workflow.model.SubscriptionActivationTransaction;
import com.pelvaro.cpbm.core.workflow.model.Task;
import com.pelvaro.cpbm.core.workflow.model.TenantAccountTypeConversionTransaction;
import com.pelvaro.cpbm.core.workflow.model.TenantStateChangeTransaction;
import com.pelvaro.cpbm.core.workflow.service.BusinessTransactionService;
import com.pelvaro.cpbm.core.workflow.service.NoSuchBusinessTransactionException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.proxy.HibernateProxy;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps the business transactions in their table and runs them: a triggered transaction is stored,
 * announced on the event queue (TriggerTransaction) and, having no pending task, completed at once.
 * A transaction that has ended (completed or terminated) keeps its row with no state, so it no longer
 * counts as NEW or RUNNING.
 */
@Service("businessTransactionService")
public class BusinessTransactionServiceImpl implements BusinessTransactionService {

    private static Logger logger = Logger.getLogger(BusinessTransactionServiceImpl.class);

    /**
     * The states that count as open; both terminate methods use them to find the transactions
     * still to end.
     */
    private static final BusinessTransaction.State[] OPEN_STATES = new BusinessTransaction.State[] {
            BusinessTransaction.State.NEW, BusinessTransaction.State.RUNNING };

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private TaskDAO taskDAO;

    @Autowired
    private ActorService actorService;

    @Autowired
    private ApplicationContext context;

    @Autowired
    private TenantService tenantService;

    @Override
    @Transactional
    public BusinessTransaction locate(Long uuid) throws NoSuchBusinessTransactionException {
        BusinessTransaction businessTransaction = null;
        // A null id skips the lookup and falls through to the exception, whose message then ends
        // in "id: null".
        if (uuid != null) {
            businessTransaction = (BusinessTransaction) getSession().get(BusinessTransaction.class, uuid);
        }
        if (businessTransaction == null) {
            throw new NoSuchBusinessTransactionException("No business transaction found for id: " + uuid);
        }
        return businessTransaction;
    }

    @Override
    @Transactional
    public BusinessTransaction save(BusinessTransaction businessTransaction) {
        // saveOrUpdate inserts a new transaction or updates a known one; either way the given
        // instance is returned.
        getSession().saveOrUpdate(businessTransaction);
        return businessTransaction;
    }

    @Override
    @Transactional
    public BusinessTransaction trigger(BusinessTransaction businessTransaction) {
        logger.debug("Triggering business transaction : " + businessTransaction.getType());
        // The transaction is saved as NEW before the event is published, so a listener handling
        // the event can load the row by the id the event carries.
        businessTransaction.setState(BusinessTransaction.State.NEW);
        save(businessTransaction);
        context.publishEvent(new PortalEvent(businessTransaction, actorService.getActor(), new TriggerTransaction(
                businessTransaction.getId())));
        // Listeners that run inside publishEvent see the state NEW; it becomes RUNNING only after
        // they return.
        businessTransaction.setState(BusinessTransaction.State.RUNNING);
        save(businessTransaction);
        // Pending tasks are queried after the event, so a task that a listener created for this
        // transaction keeps it RUNNING instead of letting it complete here;
        // TransactionTaskListener's approval task is one such task.
        List<Task> pendingTasks = taskDAO.getTasks(businessTransaction, new Task.State[] { Task.State.PENDING });
        if (pendingTasks == null || pendingTasks.isEmpty()) {
            complete(businessTransaction);
        }
        logger.debug("Triggered business transaction : " + businessTransaction.getId());
        return businessTransaction;
    }

    @Override
    @Transactional
    public void update(BusinessTransaction businessTransaction) {
        // merge copies the argument's state onto the instance the session holds; the argument
        // itself stays detached, and the merged copy is discarded.
        getSession().merge(businessTransaction);
    }

    /**
     * Applies the transaction's change, writes the object it changed and ends the transaction.
     */
    @Override
    @Transactional
    public void complete(BusinessTransaction businessTransaction) {
        // The instanceof checks, the casts and getType below all go by the runtime class, so a
        // lazy proxy of the base class is swapped for the loaded subclass instance.
        BusinessTransaction transaction = unproxy(businessTransaction);
        logger.debug("Completing business transaction : " + transaction.getId());
        // The subclass applies its own change first; the account type conversion and the merge
        // below act on the state that change leaves.
        transaction.complete();
        if (transaction instanceof TenantAccountTypeConversionTransaction) {
            TenantAccountTypeConversionTransaction conversion = (TenantAccountTypeConversionTransaction) transaction;
            // For a conversion, the tenant service also converts the account type, given a
            // PendingChange that holds the target account type id and the transaction's payment
            // info.
            PendingChange change = new PendingChange();
            change.setTargetAccountTypeId(conversion.getAccountType().getId());
            change.setTargetPaymentInfo(conversion.getPaymentInfo());
            tenantService.convertAccountType(conversion.getTenant(), change);
        }
        // The object to write is the tenant, or the subscription in the case of an activation.
        Object changed = transaction.getTenant();
        if (transaction instanceof SubscriptionActivationTransaction) {
            changed = ((SubscriptionActivationTransaction) transaction).getSubscription();
        }
        // An object the session already holds is written when the session flushes; a detached one
        // is merged so its changes reach the database; a null one is skipped.
        if (changed != null && !getSession().contains(changed)) {
            getSession().merge(changed);
        }
        // end runs last, so the transaction is closed only after its change has been applied and
        // written.
        end(transaction);
    }

    /**
     * The uuid of a business transaction is its id written as a string (see getWorkflowUuid).
     */
    @Override
    @Transactional
    public BusinessTransaction getBusinessTransaction(String uuid) {
        // Only digits after trimming are accepted: " 42 " loads id 42, while "abc", "-5" or a
        // blank string give null. A run of digits too long for a long makes Long.valueOf throw
        // NumberFormatException.
        if (StringUtils.isBlank(uuid) || !StringUtils.isNumeric(uuid.trim())) {
            return null;
        }
        return (BusinessTransaction) getSession().get(BusinessTransaction.class, Long.valueOf(uuid.trim()));
    }

    @Override
    @Transactional
    public List<BusinessTransaction> getAllBusinessTransactions(Tenant tenant, Integer startIndex, Integer pageSize) {
        // With null states, null scope and the given paging, this lists every transaction of the
        // tenant, newest first.
        return getBusinessTransactions(tenant, null, null, startIndex, pageSize);
    }

    /**
     * Ends every NEW or RUNNING transaction of the tenant, terminating their pending tasks.
     */
    @Override
    @Transactional
    public void terminate(Tenant tenant) {
        logger.debug("Terminating the business transactions of tenant : " + tenant.getId());
        // No paging is applied, so every open transaction of the tenant is ended, each one through
        // the private terminate.
        for (BusinessTransaction businessTransaction : getBusinessTransactions(tenant, OPEN_STATES, null, null, null)) {
            terminate(businessTransaction);
        }
    }

    /**
     * Ends the NEW or RUNNING activation transactions of the subscription, terminating their
     * pending tasks.
     */
    @Override
    @SuppressWarnings("unchecked")
    @Transactional
    public void terminate(Subscription subscription) {
        logger.debug("Terminating the business transactions of subscription : " + subscription.getId());
        // Only activation transactions carry a subscription, so the query is limited to that
        // subclass.
        Criteria criteria = getSession().createCriteria(SubscriptionActivationTransaction.class);
        criteria.add(Restrictions.eq("subscription", subscription));
        criteria.add(Restrictions.in("state", OPEN_STATES));
        for (BusinessTransaction businessTransaction : (List<BusinessTransaction>) criteria.list()) {
            terminate(businessTransaction);
        }
    }

    /**
     * Newest first; null states or scope leave that filter out; startIndex is the 1-based page.
     */
    @Override
    @SuppressWarnings("unchecked")
    @Transactional
    public List<BusinessTransaction> getBusinessTransactions(Tenant tenant, BusinessTransaction.State[] states,
            BusinessTransaction.Scope scope, Integer startIndex, Integer pageSize) {
        Criteria criteria = getSession().createCriteria(BusinessTransaction.class);
        criteria.add(Restrictions.eq("tenant", tenant));
        if (states != null && states.length > 0) {
            criteria.add(Restrictions.in("state", states));
        }
        if (scope != null) {
            criteria.add(Restrictions.eq("scope", scope));
        }
        page(criteria, startIndex, pageSize);
        // Ordering by descending id keeps the pages consistent: page 2 with a pageSize of 10
        // returns rows 11 to 20 of that order.
        return criteria.addOrder(Order.desc("id")).list();
    }

    /**
     * The id, as a string, of the subscription's most recent activation transaction, or null when
     * it has none.
     */
    @Override
    @Transactional
    public String getWorkflowUuid(Subscription subscription) {
        Criteria criteria = getSession().createCriteria(SubscriptionActivationTransaction.class);
        criteria.add(Restrictions.eq("subscription", subscription));
        // setMaxResults(1) keeps uniqueResult from throwing when the subscription has several
        // activation transactions, and the one with the highest id wins.
        criteria.addOrder(Order.desc("id")).setMaxResults(1);
        BusinessTransaction businessTransaction = (BusinessTransaction) criteria.uniqueResult();
        // getBusinessTransaction parses this string back into an id.
        return businessTransaction == null ? null : businessTransaction.getId().toString();
    }

    /**
     * Newest first; a null type or states leave that filter out; startIndex is the 1-based page.
     */
    @Override
    @SuppressWarnings("unchecked")
    @Transactional
    public List<BusinessTransaction> getBusinessTransactions(Long tenantId, BusinessTransaction.Type type,
            BusinessTransaction.State[] states, int startIndex, int pageSize) {
        // transactionClass narrows the query to the subclass for the given type, or covers all
        // kinds when the type is null.
        Criteria criteria = getSession().createCriteria(transactionClass(type));
        // The filter matches on the tenant's id through the association, so no Tenant object has
        // to be loaded.
        criteria.add(Restrictions.eq("tenant.id", tenantId));
        if (states != null && states.length > 0) {
            criteria.add(Restrictions.in("state", states));
        }
        // The int arguments are boxed for page: a pageSize of 0 means no limit, and a startIndex
        // of 0 means the first page.
        page(criteria, startIndex, pageSize);
        return criteria.addOrder(Order.desc("id")).list();
    }

    /**
     * The values the task details template shows: the transaction, its tenant and what the
     * transaction changes from and to.
     */
    @Override
    public Map<String, Object> getModelAttributesForDetails(BusinessTransaction businessTransaction) {
        Map<String, Object> attributes = new HashMap<String, Object>();
        // A null transaction gives an empty map, never null.
        if (businessTransaction == null) {
            return attributes;
        }
        BusinessTransaction transaction = unproxy(businessTransaction);
        attributes.put("businessTransaction", transaction);
        attributes.put("tenant", transaction.getTenant());
        switch (transaction.getType()) {
        case tenantStateChange:
            TenantStateChangeTransaction stateChange = (TenantStateChangeTransaction) transaction;
            attributes.put("tenantInitialState", stateChange.getTenantInitialState());
            attributes.put("tenantTargetState", stateChange.getTenantTargetState());
            break;
        case tenantAccountTypeConversion:
            TenantAccountTypeConversionTransaction conversion = (TenantAccountTypeConversionTransaction) transaction;
            attributes.put("accountTypeInitial", conversion.getAccountTypeInitial());
            attributes.put("accountType", conversion.getAccountType());
            break;
        case subscriptionActivation:
            SubscriptionActivationTransaction activation = (SubscriptionActivationTransaction) transaction;
            attributes.put("subscription", activation.getSubscription());
            attributes.put("subscriptionInitialState", activation.getSubscriptionInitialState());
            attributes.put("subscriptionTargetState", activation.getSubscriptionTargetState());
            break;
        // paymentInfoChange ends up here and adds nothing beyond the transaction and the tenant.
        default:
            break;
        }
        return attributes;
    }

    /**
     * Ends one transaction whatever its state: each pending task is set to TERMINATED and saved,
     * and then end clears the transaction's state. Tasks that are already SUCCESS or TERMINATED
     * are left as they are.
     */
    private void terminate(BusinessTransaction businessTransaction) {
        List<Task> pendingTasks = taskDAO.getTasks(businessTransaction, new Task.State[] { Task.State.PENDING });
        if (pendingTasks != null) {
            for (Task task : pendingTasks) {
                task.setState(Task.State.TERMINATED);
                taskDAO.save(task);
            }
        }
        end(businessTransaction);
    }

    /**
     * An ended transaction is neither NEW nor RUNNING; the model has no state for it, so none is set.
     */
    private void end(BusinessTransaction businessTransaction) {
        businessTransaction.setState(null);
        // saveOrUpdate suits an instance the session already holds. A detached one is merged
        // instead, and the argument then stays detached.
        if (getSession().contains(businessTransaction)) {
            getSession().saveOrUpdate(businessTransaction);
        } else {
            getSession().merge(businessTransaction);
        }
    }

    /**
     * A null or unlisted type maps to the base class, which Hibernate queries across every
     * subclass stored in the single table.
     */
    private Class<? extends BusinessTransaction> transactionClass(BusinessTransaction.Type type) {
        if (type == null) {
            return BusinessTransaction.class;
        }
        switch (type) {
        case tenantStateChange:
            return TenantStateChangeTransaction.class;
        case tenantAccountTypeConversion:
            return TenantAccountTypeConversionTransaction.class;
        case paymentInfoChange:
            return PaymentInfoChangeTransaction.class;
        case subscriptionActivation:
            return SubscriptionActivationTransaction.class;
        default:
            return BusinessTransaction.class;
        }
    }

    private void page(Criteria criteria, Integer page, Integer pageSize) {
        // Paging applies only when pageSize is positive; a missing or non-positive page then means
        // the first page. For example, page 3 with a pageSize of 20 skips 40 rows and returns up
        // to 20.
        if (pageSize != null && pageSize > 0) {
            criteria.setMaxResults(pageSize);
            if (page != null && page > 0) {
                criteria.setFirstResult((page - 1) * pageSize);
            }
        }
    }

    private BusinessTransaction unproxy(BusinessTransaction businessTransaction) {
        // A lazy reference to the abstract base class is a proxy subclass of the base, not of the
        // real kind, so its loaded target is returned in its place.
        if (businessTransaction instanceof HibernateProxy) {
            return (BusinessTransaction) ((HibernateProxy) businessTransaction).getHibernateLazyInitializer()
                    .getImplementation();
        }
        return businessTransaction;
    }

    private Session getSession() {
        // getCurrentSession returns the session bound to the current transaction, and this method
        // is only called from the @Transactional methods and the private helpers they call.
        return sessionFactory.getCurrentSession();
    }
}
