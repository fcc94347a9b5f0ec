/*
 * Usage collector whose collect and inventory methods both take a tenant, a start marker and an
 * end date. The inherited tenant-less collect is final and always returns null, so subclasses
 * cannot override it.
 */
package com.pelvaro.cpbm.platform.spi;

import com.pelvaro.cpbm.platform.exception.UsageCollectionException;
import com.pelvaro.cpbm.platform.model.UsageResultSet;
import com.galvedex.model.Tenant;

import java.util.Date;

public abstract class TenantBasedUsageCollector implements UsageCollector{

	    public abstract UsageResultSet collect(Tenant tenant, String startMarker, Date endDate)throws UsageCollectionException;
	    
		
	    public abstract UsageResultSet inventory(Tenant tenant,String startMarker, Date endDate)throws UsageCollectionException;


	    @Override
	    public final UsageResultSet collect(String startMarker, Date endDate)throws UsageCollectionException { return null; }
	}
