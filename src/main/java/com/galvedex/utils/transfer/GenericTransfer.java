package com.galvedex.utils.transfer;

/**
 * Abstract API for Generic Transfer.
 */
public interface GenericTransfer {

    /**
     * Must be given before transfer(), or transfer throws a NullPointerException.
     */
    void setConfig(TransferConfiguration ftpConfig);

    /**
     * Copies the configured source to the target. Failures are logged, not thrown.
     */
    void transfer();
}
