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
	 * <code>useConfigSearchHandle</code> is true, the user is searched with
	 * the configured search filter, otherwise by common name.
	 * 
	 * @param userName
	 *            : The user name for whom details need to be fetched
	 * @param useConfigSearchHandle:
	 *            If set to true, the configured search filter (when it
	 *            holds {0}) is used to find the user
	 * @return: map with user information, if available from the directory
	 *          service
	 */

	public Map<String, String> getUserDetails(String userName,
			boolean useConfigSearchHandle);

}
