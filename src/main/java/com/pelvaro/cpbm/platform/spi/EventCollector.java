/*
 * Contract for listing events from a start marker up to an end date, failing with
 * EventCollectionException.
 */
package com.pelvaro.cpbm.platform.spi;

import com.pelvaro.cpbm.platform.exception.EventCollectionException;
import com.pelvaro.cpbm.platform.model.EventResultSet;

import java.util.Date;

public interface EventCollector {

    public EventResultSet listEvents(String startMarker, Date endDate) throws EventCollectionException;
}
