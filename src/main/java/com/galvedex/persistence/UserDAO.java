package com.galvedex.persistence;

import com.galvedex.model.User;

/**
 * User lookup where the property to match is named by the caller.
 */
public interface UserDAO extends GenericDAO<User> {

	/**
	 * Retrieves user by given parameter.
	 * @param parameterName
	 * @param parameter
	 * @param includeRemoved
	 */
	User getUserByParam(String parameterName, Object parameter, boolean includeRemoved);
}
