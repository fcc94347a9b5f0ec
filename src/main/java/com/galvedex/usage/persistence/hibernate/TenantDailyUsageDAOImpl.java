/*
 * Looks up tenant daily usage records by tenant, day or day range, product, billing period
 * sequence and rated flag. Some methods build HQL text and pass it to the inherited findByQuery;
 * one fills a condition map for findByCriteria. Calendars are rendered as yyyy-MM-dd strings, so
 * only their calendar day takes part in matching, not the time of day.
 */
package com.galvedex.usage.persistence.hibernate;

import com.galvedex.model.Tenant;
import com.galvedex.persistence.hibernate.GenericHibernateReportsDAO;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.portal.config.SearchParams.Order;
import com.galvedex.usage.model.TenantDailyUsage;
import com.galvedex.usage.persistence.TenantDailyUsageDAO;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("tenantDailyUsageDAO")
public class TenantDailyUsageDAOImpl extends
		GenericHibernateReportsDAO<TenantDailyUsage> implements
		TenantDailyUsageDAO {
    
	/**
	 * Finds the record for usageDate that shares tenant, product and billing period sequence with
	 * originalUsage, returning the first match or null when none is found.
	 */
	@Override
	public TenantDailyUsage getTenantDailyUsageOfSameBillingPeriod(TenantDailyUsage originalUsage, Calendar usageDate) {
    	
		String query = " from TenantDailyUsage where tenantId = "+originalUsage.getTenantId()+" and usageDate = '"+ new SimpleDateFormat("yyyy-MM-dd").format(usageDate.getTime())+"'" +
	 				   " and productId = "+originalUsage.getProductId()+" and billingPeriodSequence = "+originalUsage.getBillingPeriodSequence();
	    
		// With a null subscriptionId no subscription clause is added, so records of any
		// subscription, or of none, can match.
		if(originalUsage.getSubscriptionId()!=null) {
			query += " and subscriptionId = "+originalUsage.getSubscriptionId();
	    }
		
		List<TenantDailyUsage> list =  findByQuery(query, null,null);
		
	    // The query sets no order, so when several rows match, which one comes first is not fixed
	    // by this code.
	    if(list!=null && !list.isEmpty()) {
	    	return list.get(0);
	    }else {
	    	return null;
	    }
    }
    
    
	/**
	 * Returns the tenant's rows whose rated flag equals 0, ordered by productId ascending.
	 */
	@Override
	public List<TenantDailyUsage> getUnratedTenantDailyUsage(Tenant tenant) {
			
			SearchParams params = new SearchParams("productId",
					Order.ASC, 0);
			Map<String, Object> conditions = getConditionsTemplate();
			conditions.put("tenantId", tenant.getId());
			conditions.put("rated", 0);

			return findByCriteria(params, conditions);
	 }
	
	
	/**
	 * Delegates with null SearchParams, so findByQuery gets no order or paging settings from the
	 * caller.
	 */
	@Override
	public List<TenantDailyUsage> findAllDailyUsage(Tenant tenant, Calendar day) {
		return findAllDailyUsage(tenant, day, null);
	}

	@Override
	public List<TenantDailyUsage> findAllDailyUsage(Tenant tenant,
			Calendar day, SearchParams params) {
		
	    String query = " from TenantDailyUsage where tenantId = "+tenant.getId()+" and usageDate = '"+ new SimpleDateFormat("yyyy-MM-dd").format(day.getTime())+"'";
	      
	    return findByQuery(query, null,params);
	    
	}

	@Override
	public List<TenantDailyUsage> findAllDailyUsageInRange(Tenant tenant,
			Calendar startDate, Calendar endDate, SearchParams params) {
		
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		
	    // SQL between includes both ends, so a range from the 1st to the 3rd of a month returns
	    // records for all three days.
	    String query = " from TenantDailyUsage where tenantId = "+tenant.getId()+" and usageDate between '"+ df.format(startDate.getTime())+"'"+" and "+"'"+df.format(endDate.getTime())+"'";
	      
	    return findByQuery(query, null,params);
	}
}
