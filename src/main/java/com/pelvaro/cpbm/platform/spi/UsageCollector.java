/*
 * Contract for collecting usage from a start marker up to an end date, failing with
 * UsageCollectionException.
 */
package com.pelvaro.cpbm.platform.spi;

import com.pelvaro.cpbm.platform.exception.UsageCollectionException;
import com.pelvaro.cpbm.platform.model.UsageResultSet;

import java.util.Date;

public interface UsageCollector{
    public UsageResultSet collect(String startMarker, Date endDate) throws UsageCollectionException;



    
}
