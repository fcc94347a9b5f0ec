/*
 * Spring service for per-bundle change-log records, where each method forwards straight to the
 * change-log DAO inside a Spring-managed transaction.
 */
package com.pelvaro.cpbm.platform.bootstrap.service.impl;

import com.pelvaro.cpbm.platform.bootstrap.service.ApplicationResourceChangeLogService;
import com.galvedex.model.ApplicationResourceChangeLog;
import com.galvedex.persistence.ApplicationResourcesChangeLogDAO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The class-level annotation runs save and delete in a read-write transaction, and the lookup
 * below overrides it.
 */
@Transactional
@Service("applicationResourceChangeLogService")
public class ApplicationResourceChangeLogServiceImpl implements ApplicationResourceChangeLogService {

    @Autowired
    ApplicationResourcesChangeLogDAO applicationResourcesChangeLogDAO;

    /**
     * Marked read-only because it only looks up the log for one bundle symbolic name and returns
     * whatever the DAO yields for it.
     */
    @Override
    @Transactional(readOnly = true)
    public ApplicationResourceChangeLog getApplicationResourceChangeLogForBundle(String bundleSymbolicName) {
        return applicationResourcesChangeLogDAO.getApplicationResourceChangeLogForBundle(bundleSymbolicName);

    }

    /**
     * Whether this inserts a new log or updates an existing one is left to the DAO's
     * save-or-update call.
     */
    @Override
    public void saveApplicationResourceChangeLog(ApplicationResourceChangeLog changeLog) {
        applicationResourcesChangeLogDAO.saveOrUpdateApplicationResourceChangeLog(changeLog);
    }

    @Override
    public void deleteApplicationResourceChangeLog(ApplicationResourceChangeLog changeLog) {
        applicationResourcesChangeLogDAO.delete(changeLog);
    }
}
