/*
 * Reads audit log entries through AuditLogDAO; the class-level @Transactional makes every public
 * method run in a transaction. Entries can be listed for an auditable object, with or without
 * paging. A user's logins, matched on the action name AuditLogInterceptor.Action.Login, can be
 * counted or fetched in order.
 */
package com.galvedex.service.impl;

import com.galvedex.model.AuditLog;
import com.galvedex.model.Auditable;
import com.galvedex.persistence.AuditLogDAO;
import com.galvedex.persistence.hibernate.interceptor.AuditLogInterceptor;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.service.AuditLogService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service implementation providing access to static model objects.
 * 
 */
@Service("auditLogService")
@Transactional
public class AuditLogServiceImpl implements AuditLogService {

    @Autowired
    private AuditLogDAO auditLogDAO;

    public List<AuditLog> getAuditLogsByTypeId(Auditable auditable) {
        return auditLogDAO.findByTypeId(auditable);
    }

    public List<AuditLog> getAuditLogsByTypeId(Auditable auditable, Integer page, Integer perPage) {
        SearchParams params = new SearchParams();
        if (perPage != null) {
            params.setMaxResults(perPage);
        }
        // Pages are 1-based and the offset uses whatever limit params holds: page 2 with perPage
        // 10 starts at row 10.
        if (page != null && page.intValue() > 0) {
            params.setStart((page.intValue() - 1) * params.getMaxResults());
        }
        return auditLogDAO.findByTypeId(auditable, params);
    }

    public int getLoginCount(Long userId) {
        String query = null;

        Map<String, Object> parameters = new HashMap<String, Object>();
        // The action name is placed in the query text, while the user id is bound as a parameter.
        query = "from AuditLog a where a.user.id=:uId and a.action='"
                + AuditLogInterceptor.Action.Login.name() + "'";
        parameters.put("uId", userId);

        // The count comes from loading every matching row and taking the list size; a null result
        // counts as 0.
        List<AuditLog> logs = auditLogDAO.findByQuery(query, parameters, null);

        return logs != null ? logs.size() : 0;
    }

    /**
     * The user's login audit entries, newest first.
     */
    public List<AuditLog> getLatestLoginAuditLog(Long userId) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("uId", userId);
        parameters.put("action", AuditLogInterceptor.Action.Login.name());
        // Both the user id and the action are bound as parameters; no row limit is set.
        return auditLogDAO.findByQuery("from AuditLog a where a.user.id=:uId and a.action=:action", parameters,
                new SearchParams("creationDate", SearchParams.Order.DESC));
    }
}
