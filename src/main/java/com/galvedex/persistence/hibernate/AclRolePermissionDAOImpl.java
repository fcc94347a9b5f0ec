/*
 * Lists the AclRolePermission rows tied to one AclObject value, passing null SearchParams so no
 * paging or order is set here.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.AclRolePermission;
import com.galvedex.persistence.AclRolePermissionDAO;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("aclRolePermissionDAO")
public class AclRolePermissionDAOImpl extends GenericHibernateDAO<AclRolePermission> implements AclRolePermissionDAO {

	@Override
	public List<AclRolePermission> findByAclObject(AclRolePermission.AclObject aclObject) {
		Map<String, Object> conditions = getConditionsTemplate();
		conditions.put("aclObject", aclObject);
		return findByCriteria(null, conditions);
	}
	
}
