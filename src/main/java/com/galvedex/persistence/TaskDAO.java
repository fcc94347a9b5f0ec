/*
 * Finds workflow Tasks by uuid, or finds the tasks of one BusinessTransaction whose state is in a
 * given set.
 */
package com.galvedex.persistence;

import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;
import com.pelvaro.cpbm.core.workflow.model.Task;

import java.util.List;

public interface TaskDAO extends GenericDAO<Task> {

	public Task findByUuid(String uuid);

	public List<Task> getTasks(BusinessTransaction businessTransaction, Task.State[] states);

}
