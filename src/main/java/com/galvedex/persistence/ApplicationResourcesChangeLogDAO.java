package com.galvedex.persistence;

import com.galvedex.model.ApplicationResourceChangeLog;

/**
 * The Interface ApplicationResourcesChangeLogDAO.
 * 
 */
public interface ApplicationResourcesChangeLogDAO {

	/**
	 * Gets the application resource change log for bundle.
	 * 
	 * @param bundleName
	 *            the bundle name
	 * @return the application resource change log for bundle
	 */
	public ApplicationResourceChangeLog getApplicationResourceChangeLogForBundle(String bundleName);

	/**
	 * Save or update application resource change log.
	 * 
	 * @param applicationResourceChangeLog
	 *            the application resource change log
	 */
	public void saveOrUpdateApplicationResourceChangeLog(ApplicationResourceChangeLog applicationResourceChangeLog);

	/**
	 * Delete an application resource change log.
	 * 
	 * @param applicationResourceChangeLog
	 *            the application resource change log
	 */
	public void delete(ApplicationResourceChangeLog applicationResourceChangeLog);
}
