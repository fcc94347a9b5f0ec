/*
 * Manages workflow tasks: paged lookups by tenant, state and the caller's profile authorities,
 * state changes, and rendering a task's details from a localized template. getTasks is the shared
 * query. It collects the user's authority scopes, restricts results to the tenant unless that is
 * the system tenant, and passes the conditions to TaskDAO.findByCriteria. The map methods pair
 * each task with an action URL from ActionUrlResolverRegistry, or null when none resolves.
 * completeTask(Task, ...) saves the new state, then either completes the task's business
 * transaction once nothing in it is pending, or, on TERMINATED, terminates the transaction's
 * pending tasks and clears its state.
 */
package com.galvedex.service.impl;

import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;
import com.pelvaro.cpbm.core.workflow.model.Task;
import com.pelvaro.cpbm.core.workflow.service.BusinessTransactionService;
import com.pelvaro.cpbm.core.workflow.service.TaskService;
import com.pelvaro.cpbm.workflow.pendingaction.resolver.ActionUrlResolverRegistry;
import com.pelvaro.cpbm.workflow.pendingaction.resolver.NoSuchActionUrlException;
import com.pelvaro.cpbm.workflow.pendingaction.resolver.NoSuchActionUrlResolverException;
import com.galvedex.model.Authority;
import com.galvedex.model.EmailTemplates;
import com.galvedex.model.ProfileAuthority;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.persistence.TaskDAO;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.service.EmailTemplateService;
import com.galvedex.service.TenantService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.ui.velocity.VelocityEngineUtils;

@Service("taskService")
public class TaskServiceImpl implements TaskService {
    private static Logger logger = Logger.getLogger(TaskServiceImpl.class);

    @Autowired
    private TenantService tenantService;
    @Autowired
    private TaskDAO taskDAO;
    @Autowired
    private ActionUrlResolverRegistry actionUrlResolverRegistry;
    @Resource(name="velocityEngine")
    private VelocityEngine velocity;
    @Autowired
    private EmailTemplateService emailTemplateService;
    
    @Resource(name="messageSource")
    protected MessageSource messageSource;

    @Autowired
    private BusinessTransactionService businessTransactionService;
    
    /**
     * Template names are TASK_ followed by the transaction type name, this separator and the task
     * type, both upper-cased.
     */
    private static final String TASK_TEMPLATE_PREFIX ="TASK_";
    
    private static final String SEPARATOR ="_";
    
    @Override
    @Transactional
    public List<Task> getPendingTasks(Tenant tenant, Integer page, Integer perPage) {
        logger.debug("### Entering in get pending action for tenant: " + tenant.toString());
        
        // Unlike getTasks, this applies no ordering and no authority filter; it returns only the
        // tenant's PENDING tasks.
        SearchParams params = new SearchParams();
        if(perPage != null) {
            params.setMaxResults(perPage);
        }
        if(page != null && page > 0) {
            // page is 1-based, and the offset uses the limit already in params, so page 3 with
            // perPage 5 starts at 10.
            params.setStart((page - 1) * params.getMaxResults());
        }
        
        Map<String, Object> conditions = new HashMap<String, Object>();
        conditions.put("state_eq", Task.State.PENDING);
        conditions.put("tenant_eq", tenant);
        
        List<Task> pendingTasks = taskDAO.findByCriteria(params, conditions);
        
        logger.debug("### Exiting getPendingActions");
        return pendingTasks;
    }
    
    @Override
    @Transactional
    public Map<Task, String> getPendingTasksMap(Tenant tenant, User actor, Integer page, Integer perPage) {
        return getTasksMap(tenant, actor, new Task.State[] {Task.State.PENDING}, page, perPage);
    }

    @Override
    @Transactional
    public Task update(Task task) {
    	return taskDAO.merge(task);
    }
    
    @Override
    @Transactional
    public Task save(Task task) {
    	return taskDAO.save(task);
    }
    
    /**
     * The common lookup behind getTasksMap and completeTask(Tenant, User, String). It orders tasks
     * newest first by createdAt.
     */
    private List<Task> getTasks(Tenant tenant, User user, Task.State [] states, Integer page, Integer perPage) {
    	logger.debug("### Entering in get pending action for tenant: " + tenant.toString());
    	
    	// Collects the authority scope of each profile authority. Only tasks whose actorRole is
    	// one of these scopes are returned.
    	List<ProfileAuthority> authorities = user.getProfile().getAuthorityList();    	
		List<Authority> authorityTypes = new ArrayList<Authority>();
    	for(ProfileAuthority auth : authorities) {    		
    		authorityTypes.add(auth.getAuthorityScope());
    	}
    	
        SearchParams params = new SearchParams();
        if(perPage != null) {
            params.setMaxResults(perPage);
        }
        if(page != null && page > 0) {
            params.setStart((page - 1) * params.getMaxResults());
        }
        params.setOrderBy("createdAt", SearchParams.Order.DESC);
        Map<String, Object> conditions = new HashMap<String, Object>();
        // The system tenant gets no tenant condition and so sees tasks of every tenant.
        if(!tenant.equals(tenantService.getSystemTenant())) {
        	conditions.put("tenant_eq", tenant);
        }
        // A null states array means tasks in any state are returned.
        if(states != null) {
        	conditions.put("state_in", states);
        }
        conditions.put("actorRole_in", authorityTypes.toArray());
        List<Task> tasks = taskDAO.findByCriteria(params, conditions);
        
        logger.debug("### Exiting getPendingActions");
        return tasks;
    }
    
    @Override
    @Transactional
    public void completeTask(Tenant tenant, User actor, String type) {
    	logger.debug("###Entering markPendingActionCompleteForTenant ");
    	// Passes 0 for both paging values. page 0 sets no offset, while perPage 0 becomes a limit
    	// of 0, whose meaning is left to findByCriteria.
    	List<Task> tasks = getTasks(tenant, actor, new Task.State [] {Task.State.PENDING}, 0, 0);
    	if (tasks != null && !tasks.isEmpty()) {
    		for (Task task : tasks) {
    			// Only the first pending task of the given type, which is the newest by createdAt,
    			// is marked SUCCESS. Others of the same type stay pending.
    			if (task.getType().equals(type)){
    				task.setState(Task.State.SUCCESS);
    				update(task);
    				break;
    			}
    	    }   
    	}
    	logger.debug("###Leaving markPendingActionCompleteForTenant ");
    }
    
    @Override
    @Transactional
    public Task get(String uuid) {
        logger.debug("### Entering in get for uuid: " + uuid);
        
        Task action = taskDAO.findByUuid(uuid);
        
        logger.debug("### Exiting get uuid");
        return action;
    }
    
    @Override
    @Transactional
    public Task completeTask(Task task, Task.State changeStateTo, String memo) {
        logger.debug("Entering actOnPendingAction, new state is:" + changeStateTo);
        
        // The state and memo are saved before the transaction is examined. The pending lookup then
        // runs against the same transaction's tasks.
        task.setState(changeStateTo);
        task.setMemo(memo);        
        save(task);
        // an approved task completes its transaction once no other task is pending; a
        // denied one ends the transaction unapplied.
        BusinessTransaction transaction = task.getBusinessTransaction();
        // A state other than SUCCESS or TERMINATED only updates the task and leaves the
        // transaction untouched.
        if (transaction != null && changeStateTo == Task.State.SUCCESS) {
            List<Task> pending = taskDAO.getTasks(transaction, new Task.State[] {Task.State.PENDING});
            if (pending == null || pending.isEmpty()) {
                businessTransactionService.complete(transaction);
            }
        } else if (transaction != null && changeStateTo == Task.State.TERMINATED) {
            // The transaction's remaining pending tasks are terminated first. Then the
            // transaction's state is cleared and the transaction is stored.
            terminate(transaction);
            transaction.setState(null);
            businessTransactionService.update(transaction);
        }
        
        logger.debug("Leaving actOnPendingAction");
        return task;
    }

    @Override
    @Transactional
    public Map<Task, String> getTasksMap(Tenant tenant, User actor, Task.State[] states, Integer page, Integer perPage) {
        logger.debug("### Entering in get tasks for: " + tenant.toString() + " User:"+actor.toString());
        List<Task> tasks = getTasks(tenant, actor, states, page, perPage);
        
        // LinkedHashMap keeps the newest-first order from getTasks. A task whose URL cannot be
        // resolved maps to null.
        Map<Task, String> actionUrlMap = new LinkedHashMap<Task, String>();
        for(Task task : tasks) {
            actionUrlMap.put(task, getActionUrl(task));
        }
        logger.debug("### Exiting getTasksMap");
        return actionUrlMap;
    }

	@Override
	@Transactional
	public Map<Task, String> getTaskMap(Tenant tenant, String taskId) {
		// taskId is looked up as the task's uuid.
		Task task = get(taskId);
		String actionUrl = getActionUrl(task);
		Map<Task, String> taskMap = new LinkedHashMap<Task, String>();
		taskMap.put(task, actionUrl);
		return taskMap;
	}
	
	private String getActionUrl(Task task) {
		String actionUrl = null;
		try {
		    // Both a missing resolver and an unresolvable URL are logged as warnings and give
		    // null; any other exception propagates.
		    actionUrl = actionUrlResolverRegistry.getResolver(task.getType()).resolve(task);
		} catch(NoSuchActionUrlResolverException e) {
		    logger.warn("### could not find resolver for  task id:"+ task.getId() +  " and task type:" + task.getType());
		} catch (NoSuchActionUrlException e) {
		    logger.warn("### could not resolve the actionURL for task id:"+ task.getId() +  " and task type:" + task.getType());
		}
		return actionUrl;
	}

    @Override
    @Transactional
    public void terminate(BusinessTransaction businessTransaction) {
        logger.debug("Terminating all tasks of the business transaction : "+businessTransaction);
        // Only PENDING tasks are moved to TERMINATED; tasks already finished keep their state.
        List<Task> tasksToTerminate = taskDAO.getTasks(businessTransaction, new Task.State[] {Task.State.PENDING});
        if(tasksToTerminate != null && tasksToTerminate.size() > 0) {
            for(Task task : tasksToTerminate) {
                task.setState(Task.State.TERMINATED);
                taskDAO.save(task);
            }
        }
        logger.debug("Terminated all tasks of the business transaction : "+businessTransaction);
    }

    @Override
    public String getDetails(Task task, Locale locale) {
        
        // Builds the template name from the transaction type and the task type, for example TASK_
        // plus both names joined by an underscore and upper-cased.
        String template= TASK_TEMPLATE_PREFIX+task.getBusinessTransaction().getType().name().toUpperCase()+SEPARATOR+task.getType().toUpperCase();
        
        logger.debug("Getting Email Tempalte for : "+template+" of locale : "+locale);
        // Templates are stored per locale and looked up with the locale's string form, such as
        // en_US.
        EmailTemplates emailTemplate = emailTemplateService.getEmailTemplateByLocale(template, locale.toString());
        
        if(emailTemplate == null) {
            // A missing template is an unchecked error, so the caller's transaction handling
            // decides what happens next.
            throw new RuntimeException("Could not find any tempalte for "+template+" of locale "+locale);
        }
        // The template can use task, messageSource and locale. Attributes from the business
        // transaction are added after them, so a same-named key replaces one of these three.
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("task", task);
        model.put("messageSource", messageSource);
        model.put("locale", locale);
        if(task.getBusinessTransaction() != null ) {
            Map<String, Object> attributes = businessTransactionService.getModelAttributesForDetails(task.getBusinessTransaction());
            if(attributes != null && ! attributes.isEmpty()) {
                model.putAll(attributes);
            }
        }
        
        // Renders the localized template file named by the stored record with UTF-8 encoding, and
        // returns the text.
        return VelocityEngineUtils.mergeTemplateIntoString(velocity, emailTemplate.getTemplateNameLocale(),"UTF-8",model);
    }
}
