/*
 * Builds the dashboard data for a user by running SQL against the reporting data source. Users
 * with account admin privilege get tenant-wide usage; other users get their own usage and spend.
 * For each non-empty product code in the configured dashboard mapping, getHomeObject queries the
 * usage summed over the billing period that contains the given date. The helpers share one
 * connection, which getHomeObject opens and closes, and they write their results into the same
 * HomeObject keyed by dashboard area. Errors are logged rather than thrown, so a partly filled
 * HomeObject can be returned.
 */
package com.galvedex.service.impl;

import com.pelvaro.cpbm.platform.admin.service.ConnectorManagementService;
import com.galvedex.model.HomeObject;
import com.galvedex.model.Product;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.portal.config.Configuration;
import com.galvedex.service.HomeService;
import com.galvedex.service.ProductService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("homeService")
public class HomeServiceImpl extends AbstractService implements HomeService {

	private static Logger logger = Logger.getLogger(HomeServiceImpl.class);

    @Autowired
    private DataSource reportDataSource;
    
    @Autowired
    ProductService productService;
    
    @Autowired
    ConnectorManagementService connectorManagementService;

    /**
     * Ignores its arguments and returns a list holding one empty map.
     */
    public List<HashMap<String, String>> getUserHomeObjectList(Tenant tenant,
			User user) {
		List<HashMap<String, String>> filterList = new ArrayList<HashMap<String, String>>();
		LinkedHashMap<String, String> valueHash = new LinkedHashMap<String, String>();
		filterList.add(valueHash);
		return filterList;
	}


	public HomeObject getHomeObject(Tenant tenant, User user,
			Date date) {
		logger.debug("###getHomeObject method  in HomeServiceImp starting...");
		// Number of decimal places passed to MySQL FORMAT in the usage queries; it stays 4 when
		// the configured value cannot be read.
		int fractionalpartlength = 4;
	
		// read fractional number length from configuration
		try {
		    fractionalpartlength = config.getIntValue(Configuration.Names.com_pelvaro_cpbm_portal_appearance_usage_precision);
		} catch (Exception e1) {
	  	    logger.error("failed to read decimal number fractional lenght", e1);
		}
		
		
		Connection conn = null;
		HomeObject homeObject = new HomeObject();

		try {
			conn = reportDataSource.getConnection();
			String queryString = null;
			String homeObjectFilterId = null;

			logger.debug("Getting Dashboard data for Master User");
			// Account admins see totals from tenant_usage filtered by tenant id. Everyone else
			// sees user_usage filtered by their own user id, plus a spend summary.
			if (userHasAccountAdminPrivilege(user)) {

				homeObjectFilterId = tenant.getId().toString();
				
				
				// create date constraint
				
				DateFormat format = new SimpleDateFormat("yyyy-MM-dd");

				String strDate = format.format(date);
				
                // Matches rows whose billing period, compared as yyyy-MM-dd strings, contains the
                // given day, so only that period's usage is summed.
                String dateConstraint = " AND '" + strDate +"' BETWEEN DATE_FORMAT(billing_period_start_date,'%Y-%m-%d') AND DATE_FORMAT(billing_period_end_date,'%Y-%m-%d'); ";		

				//go over each product defined in resource usage panel and get the usage display
				for (Map.Entry<String, String> areaAndCode : config.getDashboardStatsMapping().entrySet()) {
					String code = areaAndCode.getValue();
					if (code != null && !code.equals("")) {
						Product product =  productService.locateProductByCode(code);
		                // FORMAT rounds the sum to the configured precision and adds thousands
		                // separators, which REPLACE strips: with precision 4, a sum of 1234.5
		                // comes back as "1234.5000". The product id is placed in the query text;
		                // only the tenant id is bound as the parameter.
		                queryString = "SELECT REPLACE(FORMAT(sum(usage_to_date),"+ fractionalpartlength + "),\",\",\"\") usage_to_date, usage_units"
                               + " FROM tenant_usage" + " WHERE tenant_id=? AND product_id  = " +  product.getId() + dateConstraint;

						addUsageToHomeObject(conn, homeObject, queryString, homeObjectFilterId, areaAndCode.getKey(), product );
					}
				}

        		
			}
			else {
					homeObjectFilterId = user.getId().toString();
					
								
					// create date constraint
					
					DateFormat format = new SimpleDateFormat("yyyy-MM-dd");

					String strDate = format.format(date);
					
	                String dateConstraint = " AND '" + strDate +"' BETWEEN DATE_FORMAT(billing_period_start_date,'%Y-%m-%d') AND DATE_FORMAT(billing_period_end_date,'%Y-%m-%d'); ";		

					//go over each product defined in resource usage panel and get the usage display
					for (Map.Entry<String, String> areaAndCode : config.getDashboardStatsMapping().entrySet()) {
						String code = areaAndCode.getValue();
						if (code != null && !code.equals("")) {
							Product product =  productService.locateProductByCode(code);
			                queryString = "SELECT REPLACE(FORMAT(sum(usage_to_date),"+ fractionalpartlength + "),\",\",\"\") usage_to_date, usage_units"
	                               + " FROM user_usage" + " WHERE user_id=? AND product_id  = " +  product.getId() + dateConstraint;

							addUsageToHomeObject(conn, homeObject, queryString, homeObjectFilterId, areaAndCode.getKey(), product );
						}
						
						// This sits inside the mapping loop, so it runs once per mapping entry and
						// replaces the spend summary each time. With an empty mapping it never
						// runs.
						queryString = "SELECT sum(spend_to_date) spend_to_date FROM user_usage WHERE user_id=?" + dateConstraint;

						getSpendSummary(conn, homeObject, queryString,  homeObjectFilterId);
					}
			}


               // allocated instances are the running plus the stopped instances
               int allocatedInstances;
               
               // If either count is not a number, parseInt throws and the catch below logs it.
               // Instances then stays unset while the rest of homeObject is kept.
               allocatedInstances = Integer.parseInt(homeObject.getRunningInstances()) + Integer.parseInt(homeObject.getStoppedInstances()); 
               
               homeObject.setInstances(Integer.toString(allocatedInstances));

		} catch (Exception e) {
			logger.error("Error found ... ", e);
		} finally {
			try {
				// Closing here releases the connection shared by both helpers, whether or not a
				// query failed.
				if (conn != null) conn.close();
			} catch (SQLException e) {
				logger.error(e);
			}
		}
	
	

		logger.debug("###getHomeObject method end");
		return homeObject;
	}

	/**
	 * An aggregate sum yields one row, so the loop sets the summary once. SUM over no rows gives
	 * NULL, and a null or failed result is replaced by "0.0".
	 */
	private void getSpendSummary(Connection conn, HomeObject homeObject, String queryString,  String id) {

		logger.debug("###getSpendSummary method starting ");
		logger.trace("Spend Sumary Query :" + queryString);
		PreparedStatement pstmt;

		try {
			if (!"".equals(queryString)) {
				pstmt = conn.prepareStatement(queryString);
				if (id != null && id != "")
					pstmt.setString(1, id);

				// execute query and display spend to date data for user

				ResultSet rs = pstmt.executeQuery();
				while (rs.next()) {
					String spend_to_date = rs.getString("spend_to_date");
					homeObject.setSpendSummary(spend_to_date);
				}
			}

		} catch (SQLException e) {
			logger.error("Error found ... ", e);
		}
     	
		if (homeObject.getSpendSummary() == null) {
			homeObject.setSpendSummary("0.0");
		}
		logger.debug("###getSpendSummary method end ");
	}

	
	
	/**
	 * Every call stores an entry under locationOnDashBoard, even when the query fails or finds no
	 * usage. In that case only the unit, taken from the product's unit of measure, is set, and
	 * usage keeps the value createAreaStat gave it.
	 */
	private void addUsageToHomeObject(Connection conn, HomeObject homeObject,
			String queryString, String homeObjectFilterId, String locationOnDashBoard, Product product) {

		logger.debug("###addUsageToHomeObject method starting ");
		HomeObject.AreaStat areaStat = homeObject.createAreaStat(product.getName());
		PreparedStatement pstmt;
		
		try {
			if (!"".equals(queryString)) {
					pstmt = conn.prepareStatement(queryString);
					if (homeObjectFilterId != null && homeObjectFilterId != "")
						pstmt.setString(1, homeObjectFilterId);
	
					// execute query and display resource usage data for user or tenant as per its id
					ResultSet rs = pstmt.executeQuery();
					while (rs.next()) {
						String usage_to_date = rs.getString("usage_to_date");
						// A null sum, meaning there are no usage rows in the period, leaves the
						// usage untouched.
						if (usage_to_date != null) areaStat.setUsage(usage_to_date.toString());
					}
			}

		} catch (SQLException e) {
			logger.error("Error found ... ", e);
		}

		areaStat.setUsageUnit(product.getUom());
		homeObject.getAreaStatMap().put(locationOnDashBoard, areaStat);
		logger.trace("usage for " + product.getCode() + " is " + homeObject.getAreaStatMap().get(locationOnDashBoard).getUsage() + " " + homeObject.getAreaStatMap().get(locationOnDashBoard).getUsageUnit() );
		logger.debug("###addUsageToHomeObject method end ");
	
	}
}
