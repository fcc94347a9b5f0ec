package com.pelvaro.cpbm.access;

import citrix.cpbm.custom.field.annotation.Encrypt;

/**
 * The view of a user that CustomProxy builds: calls go to the wrapped entity where it has the
 * method, and any other getter or setter reads or writes one of its custom fields.
 */
public interface User {

	/**
	 * The wrapped entity.
	 */
	com.galvedex.model.User getObject();

	String getUsername();

	/** Custom field user.EmployeeId, stored encrypted. */
	String getEmployeeId();

	/**
	 * The annotation is on the setter, so encryption applies when the value is written.
	 */
	@Encrypt
	void setEmployeeId(String employeeId);
}
