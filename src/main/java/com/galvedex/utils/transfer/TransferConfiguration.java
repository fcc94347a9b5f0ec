/*
 * Setters for source and target URLs, given to transfers through setConfig.
 */
package com.galvedex.utils.transfer;

public interface TransferConfiguration {
    void setSourceResouceUrl(String resource);

    void setTargetResourceUrl(String resource);
}
