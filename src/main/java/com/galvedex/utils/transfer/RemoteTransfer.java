package com.galvedex.utils.transfer;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Sends a local file to a remote directory given by URL: sftp:// URLs go through
 * {@link SftpTransfer}, all others (ftp://, file://) through {@link FtpTransfer}.
 */
public class RemoteTransfer {

    private static Logger logger = Logger.getLogger(RemoteTransfer.class);

    private RemoteTransfer() {
    }

    /**
     * Copies the local source file, under its own name, into the directory at targetUrl, or at
     * exportConfigUrl, the configured default, when targetUrl is blank. With neither URL set the
     * file stays local. Transfer failures are logged, not thrown.
     */
    public static void exportFile(String exportConfigUrl, String targetUrl, String sourceUrl) {
        // isNotBlank means a targetUrl of only whitespace also falls back to the default.
        String directoryUrl = StringUtils.isNotBlank(targetUrl) ? targetUrl : exportConfigUrl;
        if (StringUtils.isBlank(directoryUrl)) {
            logger.info("No export URL configured, " + sourceUrl + " is not transferred");
            return;
        }
        String target = StringUtils.removeEnd(directoryUrl.trim(), "/") + "/" + new File(sourceUrl).getName();
        GenericTransfer transfer;
        TransferConfiguration configuration;
        if (StringUtils.startsWithIgnoreCase(target, "sftp:")) {
            transfer = new SftpTransfer();
            configuration = new SftpConfigutarion();
        } else {
            transfer = new FtpTransfer();
            configuration = new FtpConfiguration();
        }
        configuration.setSourceResouceUrl(sourceUrl);
        configuration.setTargetResourceUrl(target);
        transfer.setConfig(configuration);
        logger.debug("Transferring " + sourceUrl);
        transfer.transfer();
    }
}
