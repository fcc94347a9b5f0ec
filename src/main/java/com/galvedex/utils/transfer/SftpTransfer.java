/*
 * Copies one resource from a source URL to a target URL over SFTP using Commons VFS. init checks
 * both URLs, copies each set option from an SftpConfigutarion into the SFTP options, always sets
 * userDirIsRoot to false, and only then initialises a fresh manager. transfer resolves the target
 * with these options and the source without them, copies the file, and closes the manager;
 * failures are logged, not thrown.
 */
package com.galvedex.utils.transfer;

import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemException;
import org.apache.commons.vfs.FileSystemOptions;
import org.apache.commons.vfs.Selectors;
import org.apache.commons.vfs.impl.StandardFileSystemManager;
import org.apache.commons.vfs.provider.sftp.SftpFileSystemConfigBuilder;

import org.apache.log4j.Logger;

public class SftpTransfer implements GenericTransfer {

    private static Logger logger = Logger.getLogger(SftpTransfer.class);

    private SftpConfigutarion sftpConfig;

    private StandardFileSystemManager fsManager;

    private FileSystemOptions opts;

    public TransferConfiguration getSftpConfig() {
        return sftpConfig;
    }

    @Override
    public void setConfig(TransferConfiguration sftpConfig) {
        // Any other TransferConfiguration type fails here with a ClassCastException.
        this.sftpConfig = (SftpConfigutarion) sftpConfig;
    }

    private void init() throws FileSystemException {
        logger.debug("### in init() SFTP Transfer");
        this.fsManager = new StandardFileSystemManager();
        this.opts = new FileSystemOptions();

        // The URL checks run before the manager is initialised, so a missing URL stops init before
        // fsManager.init.
        if (sftpConfig.getSourceResouceUrl() == null) {
            logger.error("### Source no defined");
            throw new FileSystemException("Source no defined");
        }
        if (sftpConfig.getTargetResourceUrl() == null) {
            logger.error("### Target no defined");
            throw new FileSystemException("Target no defined");
        }
        // Each setting is applied only when present, so unset fields keep the library defaults.
        if (sftpConfig.getHostKeyChecking() != null)
            SftpFileSystemConfigBuilder.getInstance().setStrictHostKeyChecking(opts,
                    sftpConfig.getHostKeyChecking());
        if (sftpConfig.getCompression() != null)
            SftpFileSystemConfigBuilder.getInstance().setCompression(opts,
                    sftpConfig.getCompression());
        if (sftpConfig.getIdentities() != null)
            SftpFileSystemConfigBuilder.getInstance().setIdentities(opts, sftpConfig.getIdentities());
        if (sftpConfig.getKnownHosts() != null)
            SftpFileSystemConfigBuilder.getInstance()
                    .setKnownHosts(opts, sftpConfig.getKnownHosts());
        if (sftpConfig.getProxyHost() != null)
            SftpFileSystemConfigBuilder.getInstance().setProxyHost(opts, sftpConfig.getProxyHost());
        if (sftpConfig.getProxyPort() != 0)
            SftpFileSystemConfigBuilder.getInstance().setProxyPort(opts, sftpConfig.getProxyPort());
        if (sftpConfig.getTimeout() != null)
            SftpFileSystemConfigBuilder.getInstance().setTimeout(opts, sftpConfig.getTimeout());
        if (sftpConfig.getKnownHosts() != null)
            SftpFileSystemConfigBuilder.getInstance()
                    .setKnownHosts(opts, sftpConfig.getKnownHosts());
        // With false, paths in the URL are taken from the server's root rather than the user's
        // home folder.
        SftpFileSystemConfigBuilder.getInstance().setUserDirIsRoot(opts, false);
        fsManager.init();
        logger.debug("### leaving init() SFTP Transfer");
    }

    @Override
    public void transfer() {

        logger.debug("### in SFTP Transfer");
        try {
            // An init failure is only logged and execution goes on to resolution; callers of
            // transfer get no exception.
            init();
        } catch (FileSystemException ex) {
            logger.error("### Exception while initializing SFTP file transfer", ex);
        }

        FileObject targetFileObject = null;
        FileObject sourceFileObject = null;
        try {
            // Resolve both source and target
            targetFileObject = fsManager.resolveFile(sftpConfig.getTargetResourceUrl(), opts);
            sourceFileObject = fsManager.resolveFile(sftpConfig.getSourceResouceUrl());

            // Copy resource to target
            targetFileObject.copyFrom(sourceFileObject, Selectors.SELECT_SELF);
        } catch (FileSystemException ex) {
            // The message names the resolved source path when resolution got that far, else the
            // configured source URL.
            logger.error("### Exception while transfering file "
                    + (sourceFileObject != null ? sourceFileObject.getName().getPath()
                            : sftpConfig.getSourceResouceUrl()), ex);
        } finally {
            // Closing the manager releases the SFTP connections opened for this transfer.
            fsManager.close();
        }
        logger.debug("### leaving SFTP Transfer");
    }

}
