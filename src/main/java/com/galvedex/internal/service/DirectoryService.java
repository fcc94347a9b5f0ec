package com.galvedex.internal.service;

import java.util.Map;

/**
 * Authenticates users against an external directory and reads their attributes.
 */
public interface DirectoryService {

	/**
	 * This method can be used to authenticate the user specified by
	 * <code>userName</code> using <code>password</code>
	 * 
	 * @param userName
	 *            : The login
	 * @param password
	 *            : The login password
	 * @return: <code>true</code> if the user has been authenticated
	 * <code>false</code> otherwise
	 */
	public boolean authenticateUser(String userName, String password);

	/**
	 * This method will return a map of the user's details. If
	 * <code>includeGroupDetails</code> is true, the group details such as
	 * group name, group identifier etc. will be included in the map.
	 * 
	 * @param userName
	 *            : The user name for whom details need to be fetched
	 * @param includeGroupDetails:
	 *            If set to true, group details such as group name, group
	 *            identifier etc. will be included in the response
	 * @return: map with user information, if available from the directory
	 *          service
	 */

	public Map<String, String> getUserDetails(String userName,
			boolean includeGroupDetails);

}
