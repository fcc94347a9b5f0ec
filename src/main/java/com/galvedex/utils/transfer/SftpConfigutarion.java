/*
 * Holds the settings SftpTransfer reads: source and target URLs plus SSH options. SftpTransfer
 * applies an option only when it is set, meaning non-null or, for the proxy port, non-zero, and
 * otherwise leaves the library default in place.
 */
package com.galvedex.utils.transfer;

import java.io.File;

/**
 * Secured FTP Configuration class. Defines properties for SFTP transfer.
 */
public class SftpConfigutarion implements TransferConfiguration {
    private String sourceResouceUrl = null;

    private String targetResourceUrl = null;

    /**
     * Passed to the SFTP options as the timeout when not null.
     */
    private Integer timeout = null;

    /**
     * Passed unchanged to the SFTP compression setting when not null.
     */
    private String compression;

    /**
     * Key files handed to the SFTP options as identities when the array is not null.
     */
    private File[] identities;

    private boolean userDirIsRoot;

    /**
     * Known-hosts file handed to the SFTP options when not null.
     */
    private File knownHosts;

    private String proxyHost;

    /**
     * A value of 0 counts as unset, so no proxy port is applied.
     */
    private int proxyPort;

    /**
     * Passed unchanged as the strict host key checking setting when not null.
     */
    private String hostKeyChecking;

    /*
     * Returns the source resource URL.
     */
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

    public String getCompression() {
        return compression;
    }

    public void setCompression(String compression) {
        this.compression = compression;
    }

    public File[] getIdentities() {
        return identities;
    }

    public void setIdentities(File[] identities) {
        this.identities = identities;
    }

    public boolean isUserDirIsRoot() {
        return userDirIsRoot;
    }

    public void setUserDirIsRoot(boolean userDirIsRoot) {
        this.userDirIsRoot = userDirIsRoot;
    }

    public File getKnownHosts() {
        return knownHosts;
    }

    public void setKnownHosts(File knownHosts) {
        this.knownHosts = knownHosts;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getHostKeyChecking() {
        return hostKeyChecking;
    }

    public void setHostKeyChecking(String hostKeyChecking) {
        this.hostKeyChecking = hostKeyChecking;
    }

}
