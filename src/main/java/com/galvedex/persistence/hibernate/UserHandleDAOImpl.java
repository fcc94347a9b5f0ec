/*
 * Lists UserHandle rows of a service instance that match a plain handle, which is encrypted for
 * comparison against the stored cryptedHandle. Soft-deleted rows are optional.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.UserHandle;
import com.galvedex.persistence.UserHandleDAO;
import com.galvedex.utils.CryptoUtils;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

@Repository("userHandleDAO")
public class UserHandleDAOImpl extends GenericHibernateDAO<UserHandle> implements UserHandleDAO {
	
	private Logger logger = Logger.getLogger(UserHandleDAOImpl.class);
	
	@Override
	public List<UserHandle> findByInstanceAndHandle(String serviceInstanceUuid,
			String handle, boolean includeRemoved) {
		
		logger.debug("#### in UserHandleDAOImpl method findByInstanceAndHandle handle : " + handle);
		Map<String, Object> conditions = getConditionsTemplate();
		conditions.put("serviceInstanceUuid", serviceInstanceUuid);	
		conditions.put("cryptedHandle", CryptoUtils.encrypt(handle, CryptoUtils.keyGenerationSeed));
		// Both branches pass null SearchParams and return every match as a list, because several
		// handles may share one value. Only the soft-delete filter differs.
		if (includeRemoved) {
			return findByCriteria(null, conditions);
		} else {
			return findByCriteriaExcludingSoftDeleted(null, conditions);
		}
	}

}
