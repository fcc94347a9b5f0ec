/*
 * Gathers audit logs for an Auditable. findByTypeId runs one criteria query for each entry of
 * getAuditables(), merges the results into the first returned list and re-sorts the whole list.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.AuditLog;
import com.galvedex.model.Auditable;
import com.galvedex.persistence.AuditLogDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("auditLogDAO")
public class AuditLogDAOImpl extends GenericHibernateDAO<AuditLog> implements AuditLogDAO {
	
	@Override
	public List<AuditLog> findByTypeId(Auditable auditable) {
		// A new SearchParams is needed because the two-argument form calls setOrderBy on params.
		return findByTypeId(auditable, new SearchParams());
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<AuditLog> findByTypeId(Auditable auditable, SearchParams params) {
		List<AuditLog> list = null;
		// getAuditables() needs at least one entry, because list is created only by the first
		// query and is sorted afterwards.
		Iterator<Auditable> it = auditable.getAuditables().iterator();
		while (it.hasNext()) {
			Map<String, Object> conditions = getConditionsTemplate();
			conditions.put("auditable", it.next());
			params.setOrderBy("creationDate", SearchParams.Order.DESC);
			if (list == null) {
				list = findByCriteria(params, conditions);
			} else {
				list.addAll(findByCriteria(params, conditions));
			}
		}
		// sort the elements, newest first
		Collections.sort(list, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				AuditLog a1 = (AuditLog) o1;
				AuditLog a2 = (AuditLog) o2;
				// DESC ordering holds only within each query's results, so the merged list is
				// sorted again; the reversed operands put a log created on day 5 ahead of one from
				// day 3.
				return a2.getCreationDate().compareTo(a1.getCreationDate());
			}
		});

		return list;
	};


}
