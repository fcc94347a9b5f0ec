/*
 * Finds one APIHandle at a time through the inherited criteria helpers. Each finder starts from
 * getConditionsTemplate(), adds property-value pairs and hands the map to findDistinctByCriteria
 * for a single result.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.APIHandle;
import com.galvedex.model.ServiceInstance;
import com.galvedex.persistence.APIHandleDAO;

import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

@Repository("apiHandleDAO")
public class APIHandleDAOImpl extends GenericHibernateDAO<APIHandle> implements APIHandleDAO {
    private Logger logger = Logger.getLogger(APIHandleDAOImpl.class);

    @Override
    public APIHandle findByHandle(String handle) {
        logger.debug("#### in APIHandleDAOImpl method findByHandle handle" + handle);
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("handle", handle);
        return findDistinctByCriteria(conditions);
    }

    @Override
    public APIHandle findByName(String name, ServiceInstance serviceInstance) {
        // Both name and serviceInstance go into the same conditions map, so a handle is matched
        // only under the given service instance and not by name alone.
        logger.debug("#### in APIHandleDAOImpl method getAPIHandleByName name" + name);
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("name", name);
        conditions.put("serviceInstance", serviceInstance);
        return findDistinctByCriteria(conditions);
    }
}
