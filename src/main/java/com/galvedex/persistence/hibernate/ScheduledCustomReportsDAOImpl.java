/*
 * Looks up scheduled custom reports by frequency, all at once, or by id, using the reports-side
 * generic DAO. The overloads without SearchParams preset them and forward to the overloads that
 * take them.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.ScheduledCustomReports;
import com.galvedex.persistence.ScheduledCustomReportsDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("scheduledCustomReportsDAO")
public class ScheduledCustomReportsDAOImpl extends
		GenericHibernateReportsDAO<ScheduledCustomReports> implements
		ScheduledCustomReportsDAO {

	@Override
	public List<ScheduledCustomReports> getScheduledCustomReport(
			String frequencyType) {
		SearchParams params = new SearchParams();
		// Defaults to descending order with at most 10 results.
		params.setOrder(SearchParams.Order.DESC);
		params.setMaxResults(10);

		return getScheduledCustomReport(frequencyType, params);
	}

	@Override
	public List<ScheduledCustomReports> getScheduledCustomReport(
			String frequencyType, SearchParams params) {
		Map<String, Object> conditions = getConditionsTemplate();

		conditions.put("frequency", frequencyType);

		return findByCriteria(params, conditions);
	}

	@Override
	public List<ScheduledCustomReports> getAllScheduledCustomReports() {
		SearchParams params = new SearchParams();
		params.setOrder(SearchParams.Order.DESC);
		// Defaults to descending order, with a maxResults of 0 handed to the base finder.
		params.setMaxResults(0);

		return getAllScheduledCustomReports(params);
	}

	@Override
	public List<ScheduledCustomReports> getAllScheduledCustomReports(
			SearchParams params) {
		Map<String, Object> conditions = getConditionsTemplate();

		return findByCriteria(params, conditions);
	}

	@Override
	public ScheduledCustomReports getScheduledCustomReportById(String reportId) {
		Map<String, Object> conditions = getConditionsTemplate();
		// The id arrives as text: Long.parseLong turns "42" into 42 and throws
		// NumberFormatException for null or non-numeric input.
		conditions.put("id", Long.parseLong(reportId));

		return findDistinctByCriteria(conditions);
	}

}
