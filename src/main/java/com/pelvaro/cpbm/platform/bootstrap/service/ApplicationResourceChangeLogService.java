package com.pelvaro.cpbm.platform.bootstrap.service;

import com.galvedex.model.ApplicationResourceChangeLog;

/**
 * Entries are found by bundle name, while save and delete take the ApplicationResourceChangeLog
 * entity itself.
 */
public interface ApplicationResourceChangeLogService {
    /**
     * Get application resource change log for the resource by bundle name
     * @param bundleName
     * @return
     */
    public ApplicationResourceChangeLog getApplicationResourceChangeLogForBundle(String bundleName);

    /**
     * Save the application resource for the give bundle
     * @param applicationResourceChangeLog
     */
    public void saveApplicationResourceChangeLog(ApplicationResourceChangeLog applicationResourceChangeLog);

    /**
     * Delete the application resource entry
     * @param applicationResourceChangeLog
     */
    public void deleteApplicationResourceChangeLog(ApplicationResourceChangeLog applicationResourceChangeLog);

}
