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
 * Task service API.
 */
public interface TaskService {
	/**
	 * Locate existing pending task for a given tenant. 
	 * @param tenant The tenant for which the tasks are to be retrievd.
	 * @return List of task or empty list if none found.
	 */
	@PreAuthorize("hasPermission(#tenant,'read')")
	List<Task> getPendingTasks(Tenant tenant, Integer startIndex, Integer pageSize);
	
	@PreAuthorize("hasPermission(#tenant,'read')")
	public Map<Task, String> getTasksMap(Tenant tenant, User user, Task.State[] states, Integer startIndex, Integer pageSize);
	
	@PreAuthorize("hasPermission(#tenant,'read')")
	Map<Task, String> getTaskMap(Tenant tenant, String taskUuid);
	
	@PreAuthorize("hasPermission(#tenant,'read')")
	Map<Task, String> getPendingTasksMap(Tenant tenant, User user, Integer startIndex, Integer pageSize);
	
	/**
	 * The task is found by type, and the caller needs write permission on the tenant passed in.
	 */
	@PreAuthorize("hasPermission(#tenant,'write')")	
	void completeTask(Tenant tenant,  User user, String type);
	
	/**
	 * The check reads task.tenant, so both the task and its tenant must be set before the call.
	 */
	@PreAuthorize("hasPermission(#task.tenant,'write')")
	Task update(Task task);
	
	@PreAuthorize("hasPermission(#task.tenant,'write')")
	Task save(Task task);

    /**
     * Checked after the lookup: a null result passes, otherwise the caller needs read permission
     * on the returned task's tenant.
     */
    @PostAuthorize("returnObject == null or hasPermission(returnObject.tenant, 'read')")
	Task get(String uuid);
	
	
	/**
	 * Completes the task, the result would be none, approved or denied.
	 * @param task
	 * @param state
	 * @param comment
	 */
	@PreAuthorize("hasPermission(#task.tenant,'write')")
	Task completeTask(Task task, Task.State state, String comment);
	
	
	/**
	 * Remotely cancel the task without waiting for user action. This is different from completeTask.
	 * @param businessTransaction
	 */

    @PreAuthorize(value = "hasAnyRole('ROLE_USER')")
	void terminate(BusinessTransaction businessTransaction);


	/**
	 * Needs ROLE_USER and read permission on the task's tenant.
	 */
	@PreAuthorize(value = "hasAnyRole('ROLE_USER') and hasPermission(#task.tenant,'read')")
	public String getDetails(Task task, Locale locale);



}
