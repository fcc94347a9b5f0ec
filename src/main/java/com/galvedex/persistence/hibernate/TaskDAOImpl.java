/*
 * Looks up workflow Task entities by uuid, or by business transaction with an optional set of
 * states.
 */
package com.galvedex.persistence.hibernate;

import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;
import com.pelvaro.cpbm.core.workflow.model.Task;
import com.galvedex.persistence.TaskDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("TaskDAO")
public class TaskDAOImpl extends GenericHibernateDAO<Task> implements TaskDAO {

    @Override
    public Task findByUuid(String uuid) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("uuid", uuid);
        return findDistinctByCriteria(conditions);
    }

    @Override
    public List<Task> getTasks(BusinessTransaction businessTransaction, Task.State[] states) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("businessTransaction_eq", businessTransaction);
        // A null or empty states array adds no state filter, so every task of the transaction is
        // returned. The default SearchParams supplies the paging and order.
        if (states != null && states.length > 0) {
            conditions.put("state_in", states);
        }
        SearchParams searchParams = new SearchParams();
        return findByCriteria(searchParams, conditions);
    }
}
