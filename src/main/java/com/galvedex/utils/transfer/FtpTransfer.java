/*
 * Copies one resource from a source URL to a target URL through Commons VFS, with FTP passive mode
 * applied to the target's options. setConfig must be given an FtpConfiguration before transfer
 * runs. Each transfer call builds a fresh manager and options in init, resolves both ends, copies,
 * and closes the manager. Errors are logged, not thrown. A separate static helper writes a list of
 * files into one zip archive.
 */
package com.galvedex.utils.transfer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemException;
import org.apache.commons.vfs.FileSystemOptions;
import org.apache.commons.vfs.Selectors;
import org.apache.commons.vfs.impl.StandardFileSystemManager;
import org.apache.commons.vfs.provider.ftp.FtpFileSystemConfigBuilder;
import org.apache.log4j.Logger;

/**
 * FTP File transfer implementation.
 */

public class FtpTransfer implements GenericTransfer {

    private static Logger logger = Logger.getLogger(FtpTransfer.class);

    private FtpConfiguration ftpConfig;

    /**
     * Recreated by every init call and closed at the end of transfer, so no manager outlives one
     * transfer.
     */
    private StandardFileSystemManager fsManager;

    private FileSystemOptions opts;

    public TransferConfiguration getFtpConfig() {
        return ftpConfig;
    }

    @Override
    public void setConfig(TransferConfiguration ftpConfig) {
        // Any other TransferConfiguration type fails here with a ClassCastException.
        this.ftpConfig = (FtpConfiguration) ftpConfig;
    }

    /**
     * Initializes the configuration for FTP.
     * @exception FileSystemException filesystem exception.
     */
    private void init() throws FileSystemException {
        logger.debug("### in init() FTP Transfer");
        this.fsManager = new StandardFileSystemManager();
        this.opts = new FileSystemOptions();
        // The manager is initialised before the URL checks, so a missing URL fails after it is set
        // up.
        fsManager.init();
        if (ftpConfig.getSourceResouceUrl() == null) {
            logger.error("### Source not defined");
            throw new FileSystemException("Source not defined");
        }
        if (ftpConfig.getTargetResourceUrl() == null) {
            logger.error("### Target not defined");
            throw new FileSystemException("Target not defined");
        }
        // Passive mode is stored in opts, which only the target resolution receives.
        FtpFileSystemConfigBuilder.getInstance().setPassiveMode(opts, ftpConfig.isPassiveMode());
        logger.debug("### leaving init() FTP Transfer");
    }

    /**
     * Starts FTP file transfer. File is copied from source directory to a
     * target directory.
     */
    @Override
    public void transfer() {

        logger.debug("### in FTP Transfer");

        try {
            // An init failure is only logged and execution goes on; callers of transfer get no
            // exception.
            init();
        } catch (FileSystemException ex) {
            logger.error("### Exception while initializing FTP file transfer", ex);
        }

        FileObject targetFileObject = null;
        FileObject sourceFileObject = null;
        try {
            // Resolve both source and target
            targetFileObject = fsManager.resolveFile(ftpConfig.getTargetResourceUrl(), opts);
            // The source is resolved with default options, without the passive mode setting.
            sourceFileObject = fsManager.resolveFile(ftpConfig.getSourceResouceUrl());

            // Copy resource to target
            targetFileObject.copyFrom(sourceFileObject, Selectors.SELECT_SELF);
        } catch (FileSystemException ex) {
            logger.error("### Exception while transfering file ", ex);
        } finally {
            // Closing the manager releases the connections opened for this transfer.
            fsManager.close();
        }
        logger.debug("### leaving FTP Transfer");

    }

    /**
     * Zips the listed files flat, named only by file name, so two files with the same name in
     * different folders give a duplicate entry error. A FileNotFoundException is logged and
     * rethrown, and leaves the streams open.
     */
    static public void zipFile(List<File> fileArray, File targetZipFile) throws IOException {

        try {
            FileOutputStream fos = new FileOutputStream(targetZipFile);
            ZipOutputStream zos = new ZipOutputStream(fos);

            // Files are copied in 128-byte chunks; read gives the count actually filled, which may
            // be less on the last chunk.
            byte[] buffer = new byte[128];
            for (int i = 0; i < fileArray.size(); i++) {
                File currentFile = fileArray.get(i);
                if (currentFile.isDirectory()) {
                    // we ignore directories in the fileset...
                    continue;
                }
                ZipEntry entry = new ZipEntry(currentFile.getName());
                FileInputStream fis = new FileInputStream(currentFile);
                // Each entry must be opened before its bytes are written and closed after them.
                zos.putNextEntry(entry);
                int read = 0;
                while ((read = fis.read(buffer)) != -1) {
                    zos.write(buffer, 0, read);
                }
                zos.closeEntry();
                fis.close();
            }
            // The zip stream is closed first so the archive's closing data is written before the
            // file stream closes.
            zos.close();
            fos.close();
        }
        catch (FileNotFoundException e) {
            logger.error("File not found : " + e.getMessage(),e);
            throw e;
        }

    }

}
