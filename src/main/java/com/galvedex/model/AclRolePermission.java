package com.galvedex.model;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import org.springframework.security.acls.model.Permission;

import com.galvedex.security.PermissionsFactory;

/**
 * The ACL permissions a role gets on each new object of one kind (a tenant or a user). The
 * permissions are stored as one mask of the permission bits.
 */
@Entity
@Table(name = "acl_role_permissions")
public class AclRolePermission extends EntityBase {

	private static final long serialVersionUID = 1L;

	/** The kind of object the permissions are granted on. */
	public enum AclObject {
		TENANT, USER
	}

	/**
	 * Stored by constant name; renaming TENANT or USER stops existing rows from loading.
	 */
	@Enumerated(EnumType.STRING)
	private AclObject aclObject;

	private String authority;

	private int permissionMask;

	public AclObject getAclObject() {
		return aclObject;
	}

	public void setAclObject(AclObject aclObject) {
		this.aclObject = aclObject;
	}

	public String getAuthority() {
		return authority;
	}

	public void setAuthority(String authority) {
		this.authority = authority;
	}

	public int getPermissionMask() {
		return permissionMask;
	}

	public void setPermissionMask(int permissionMask) {
		this.permissionMask = permissionMask;
	}

	/**
	 * The permissions of the mask, one per bit set, as the portal's permission factory names them.
	 */
	public List<Permission> getAllPermissionOnRole() {
		PermissionsFactory factory = new PermissionsFactory();
		List<Permission> permissions = new ArrayList<Permission>();
		// Each of the 32 int bits is tested alone, so a mask of 5 (bits 0 and 2) gives two
		// permissions, built from masks 1 and 4; a mask of 0 gives an empty list.
		for (int bit = 0; bit < 32; bit++) {
			int mask = 1 << bit;
			if ((permissionMask & mask) != 0) {
				permissions.add(factory.buildFromMask(mask));
			}
		}
		return permissions;
	}
}
