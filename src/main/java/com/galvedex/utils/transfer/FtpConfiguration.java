/*
 * Holds the settings FtpTransfer reads: the source and target URLs and the passive mode flag, plus
 * a timeout. The URLs start as null and must be set before a transfer.
 */
package com.galvedex.utils.transfer;

/**
 * FTP Configuration class. Defines properties for FTP transfer.
 */
public class FtpConfiguration implements TransferConfiguration {
    private String sourceResouceUrl = null;
    private String targetResourceUrl = null;
    private Integer timeout = null;
    /**
     * Passive mode is on unless changed; FtpTransfer puts it into the options used to resolve the
     * target.
     */
    private boolean passiveMode = true;

    public String getSourceResouceUrl() {
        return sourceResouceUrl;
    }

    @Override
    public void setSourceResouceUrl(String sourceResouceUrl) {
        this.sourceResouceUrl = sourceResouceUrl;
    }

    public String getTargetResourceUrl() {
        return targetResourceUrl;
    }

    @Override
    public void setTargetResourceUrl(String targetResourceUrl) {
        this.targetResourceUrl = targetResourceUrl;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    public boolean isPassiveMode() {
        return passiveMode;
    }

    public void setPassiveMode(boolean passiveMode) {
        this.passiveMode = passiveMode;
    }

}
