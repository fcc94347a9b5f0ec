package com.pelvaro.cpbm.core.workflow.service;

import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;
import com.pelvaro.cpbm.core.workflow.model.Task;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.security.access.prepost.PostAuthorize;
import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Most methods check permission on the tenant argument or on task.tenant. Reads need 'read'
 * permission and changes need 'write'.
 */
public interface TaskService {

	/**
	 * lists all the pending tasks for a tenant.
	 * @param tenant tenant.
	 * @return returns list of pending tasks.
	 */
	@PreAuthorize("hasPermission(#tenant,'read')")
	List<Task> getPendingTasks(Tenant tenant, Integer firstResult, Integer maxResults);
		
	/**
	 * Provides the details of the task list along with the description
	 *
	 * @param tenant
	 * @param states
	 * @param firstResult
	 * @param maxResults
	 * @return
	 */
	@PreAuthorize("hasPermission(#tenant,'read')")
	Map<Task, String> getTasksMap(Tenant tenant, User user, Task.State[] states, Integer firstResult, Integer maxResults);
	
	/**
	 * Provides the details of a particular task along with the description
	 *
	 * @param tenant
	 * @param uuid
	 * @return
	 */
	@PreAuthorize("hasPermission(#tenant,'read')")
	Map<Task, String> getTaskMap(Tenant tenant, String uuid);
	
	/**
	 * lists all the pending tasks for a tenant with descriptions.
	 * @param tenant tenant.
	 * @return returns map containing the task and description.
	 */
	@PreAuthorize("hasPermission(#tenant,'read')")
	Map<Task, String> getPendingTasksMap(Tenant tenant, User user, Integer firstResult, Integer maxResults);
	
	/**
	 * completes a task for a tenant
	 * @param tenant
	 * @param uuid
	 */
	@PreAuthorize("hasPermission(#tenant,'write')")
	void completeTask(Tenant tenant, User user, String uuid);
	
	/**
	 * updates the task to db.
	 * @param task 
	 */
	@PreAuthorize("hasPermission(#task.tenant,'write')")
	Task update(Task task);
	
	/**
	 * Saves a task to db.
	 * @param task
	 */
	@PreAuthorize("hasPermission(#task.tenant,'write')")
    Task save(Task task);
	
	/**
	 * Gets the task present in Db.
	 * @param uuid
	 * @return Task
	 */
	@PostAuthorize("returnObject == null or hasPermission(returnObject.tenant, 'read')")
	Task get(String uuid);

	/**
	 * Completes the task
	 * @param task
	 * @param comment
	 * @return
	 */
	@PreAuthorize("hasPermission(#task.tenant,'write')")
    Task completeTask(Task task, Task.State state, User user, String comment);
	
	/**
	 * This needs only ROLE_USER. The transaction's tenant is not checked for permission, unlike
	 * the task methods that check task.tenant.
	 */
	@PreAuthorize("hasAnyRole('ROLE_USER')")
    public void terminate(BusinessTransaction businessTransaction);
	
	/**
	 * This needs ROLE_USER and, like getActionUrl, read permission on the task's tenant.
	 */
	@PreAuthorize("hasAnyRole('ROLE_USER') and hasPermission(#task.tenant,'read')")
	public String getDetails(Task task, Locale locale);
	
	/**
	 * Returns the task count for the following states for a tenant
	 * @param tenant
     * @param user
	 * @param states
	 * @return
	 */
	@PreAuthorize("hasPermission(#tenant,'read')")
	public int getTasksCount(Tenant tenant, User user, Task.State[] states);
		
	/**
	 * Returns the list of tasks for a tenant for the following states
	 * @param tenant
     * @param user
	 * @param states
	 * @param firstResult
	 * @param maxResults
	 * @return
	 */
	@PreAuthorize("hasPermission(#tenant,'read')")
	public List<Task> getTasks(Tenant tenant, User user, Task.State[] states, Integer firstResult, Integer maxResults);
	
	/**
	 * Returns the action url to be used for the task
	 * @param task
	 * @return
	 */
	@PreAuthorize("hasPermission(#task.tenant,'read')")
	public String getActionUrl(Task task);
}
