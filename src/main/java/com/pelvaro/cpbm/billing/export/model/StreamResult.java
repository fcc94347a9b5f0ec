package com.pelvaro.cpbm.billing.export.model;

/**
 * Marker for the result of processing a stream.
 */
public interface StreamResult {

}
