/*
 * Finds a TenantHandle within one service instance, either by its plain handle value or by the
 * owning tenant's numeric id. Both lookups go through the inherited distinct criteria lookup with
 * two conditions.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.TenantHandle;
import com.galvedex.persistence.TenantHandleDAO;
import com.galvedex.utils.CryptoUtils;

import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

@Repository("tenantHandleDAO")
public class TenantHandleDAOImpl extends GenericHibernateDAO<TenantHandle> implements TenantHandleDAO {

    private Logger logger = Logger.getLogger(TenantHandleDAOImpl.class);

    @Override
    public TenantHandle findByHandle(String handle, String serviceInstanceUUID) {
        logger.debug("#### in TenantHandleDAOImpl method findByHandle handle" + handle);
        Map<String, Object> conditions = getConditionsTemplate();
        // The stored column holds the encrypted handle, so the plain value is encrypted with the
        // same seed and compared for equality. This matches only if encrypt returns the same
        // output for the same input.
        conditions.put("cryptedHandle", CryptoUtils.encrypt(handle, CryptoUtils.keyGenerationSeed));
        conditions.put("serviceInstanceId", serviceInstanceUUID);
        return findDistinctByCriteria(conditions);
    }

    @Override
    public TenantHandle findByTenantId(String tenantid, String serviceInstanceUUID) {
        logger.debug("#### in findByTenantId method findByTenantId tenantid" + tenantid);
        Map<String, Object> conditions = getConditionsTemplate();
        // The tenant.id path filters on the associated tenant's id. A non-numeric tenantid throws
        // NumberFormatException before querying.
        conditions.put("tenant.id", new Long(tenantid));
        conditions.put("serviceInstanceId", serviceInstanceUUID);
        return findDistinctByCriteria(conditions);
    }
}
