package com.galvedex.internal.service;

import com.galvedex.model.MediationConfiguration;

import java.io.File;
import java.util.List;

/**
 * Proxy interface for managing pushing of usage data to a remote/global billing system.
 */
public interface UsageTransferService {
   
    
    /**
     * The boolean result tells whether init succeeded; callers should check it before
     * transferring.
     */
    public boolean init();  

    /**
     * Sets the configuration set before preProcess and transfer run.
     */
    public void setMediationConfiguration (List<MediationConfiguration> configSet);

    /**
     * Call before transfer.
     */
    public void preProcess();
    /**
     * Transfers one file per call.
     */
    public void transfer(File file2Process);

    /**
     * Transfers each file of the list in turn.
     */
    public void transfer(List<File> fileList);
    
}
