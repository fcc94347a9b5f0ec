package com.galvedex.persistence;

import com.galvedex.model.AclRolePermission;

import java.util.List;

/**
 * The Interface AclRolePermissionDAO.
 */
public interface AclRolePermissionDAO extends GenericDAO<AclRolePermission> {


	/**
	 * Find by acl object.
	 * 
	 * @param aclObject
	 *            the acl object
	 * @return the list
	 */
	public List<AclRolePermission> findByAclObject(AclRolePermission.AclObject aclObject);

}
