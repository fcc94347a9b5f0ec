/*
 * Reads, saves and deletes ApplicationResourceChangeLog entries, and looks them up by bundle
 * symbolic name through an HQL query rather than criteria.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.ApplicationResourceChangeLog;
import com.galvedex.persistence.ApplicationResourcesChangeLogDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("applicationResourcesChangeLogDAO")
public class ApplicationResourcesChangeLogDAOImpl extends GenericHibernateDAO<ApplicationResourceChangeLog> implements ApplicationResourcesChangeLogDAO{

	@Override
	public ApplicationResourceChangeLog getApplicationResourceChangeLogForBundle(String bundleSymbolicName) {
		Map<String, Object> conditions = new HashMap<String, Object>();
		conditions.put("bundleSymbolicName", bundleSymbolicName);

		// The map supplies the value for the named parameter :bundleSymbolicName. The query has no
		// ORDER BY, so when several rows share a bundle name, get(0) returns whichever the
		// database lists first. A null or empty result yields null.
		List<ApplicationResourceChangeLog> changeLogList = findByQuery("from ApplicationResourceChangeLog where bundleSymbolicName=:bundleSymbolicName", conditions, null);
		if(changeLogList != null && changeLogList.size() > 0){
			return changeLogList.get(0);
		}
		return null;
	}

	@Override
	public void saveOrUpdateApplicationResourceChangeLog(ApplicationResourceChangeLog changeLog){
		save(changeLog);
	}

	@Override
	public void delete(ApplicationResourceChangeLog changeLog) {
		super.delete(changeLog);

	}
}
