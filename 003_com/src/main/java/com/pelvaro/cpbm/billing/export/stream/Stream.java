/*
 * Contract for export data sources that prepare a StreamConfigurationInstance in initialize,
 * return batches from it through getData, and report their name.
 */
package com.pelvaro.cpbm.billing.export.stream;

import com.pelvaro.cpbm.billing.export.model.StreamConfigurationInstance;
import com.pelvaro.cpbm.billing.export.model.StreamResult;

public interface Stream {
    public StreamResult getData(StreamConfigurationInstance streamConfigurationInstance);

    public String getStreamName();

    public void cleanup();

    public void initialize(StreamConfigurationInstance streamConfigurationInstance);
}
