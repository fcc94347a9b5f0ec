/*
 * Contract for looking up a stream's export settings by name and exporting a StreamResult with
 * those settings.
 */
package com.pelvaro.cpbm.billing.export.stream.service;

import com.pelvaro.cpbm.billing.export.model.StreamConfigurationInstance;
import com.pelvaro.cpbm.billing.export.model.StreamResult;

public interface StreamExportService
{
    public StreamConfigurationInstance getStreamConfiguration(String streamName);
    
    public void process(StreamResult transformObj,StreamConfigurationInstance streamConfigurationInstance);
    
}
