/*
 * Sends local files to a remote host over FTP or SFTP, using settings read from a list of
 * mediation configuration entries. The list is set first. Then init looks up each transfer
 * property through the usage service, checks the required ones and builds one transfer object and
 * one configuration that match the protocol. Each transfer call builds a target URL from the
 * stored fields, writes the source and target into that shared configuration and runs the
 * transfer. init must return true before any transfer call, since transfer relies on the fields it
 * assigns.
 */
package com.galvedex.service.impl;

import com.galvedex.internal.service.UsageService;
import com.galvedex.internal.service.UsageTransferService;
import com.galvedex.model.MediationConfiguration;
import com.galvedex.utils.transfer.GenericTransfer;
import com.galvedex.utils.transfer.TransferConfiguration;
import com.galvedex.utils.transfer.impl.FtpConfiguration;
import com.galvedex.utils.transfer.impl.FtpTransfer;
import com.galvedex.utils.transfer.impl.SftpConfigutarion;
import com.galvedex.utils.transfer.impl.SftpTransfer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class UsageTransferServiceImpl implements UsageTransferService {

	private static Logger logger = Logger.getLogger(UsageTransferServiceImpl.class);

	/**
	 * Holds the entries init reads. The setter replaces the whole list, so it must be called
	 * before init.
	 */
	List<MediationConfiguration> mediationConfiguration = new ArrayList<MediationConfiguration>();
	GenericTransfer transferrer;
	TransferConfiguration configuration;

	String protocol			= null;
	String host				= null;
	String path				= null;
	String user				= null;
	String password			= "";
	String knownhosts 		= null;
	String key_file			= null;

	@Autowired UsageService usageService;
	
	public UsageTransferServiceImpl() { };
	
	public void setMediationConfiguration( List<MediationConfiguration> mediationConfiguration) {
		this.mediationConfiguration = mediationConfiguration;	
	}
	
	/**
	 * Returns false and leaves transferrer and configuration unassigned when the protocol is
	 * missing or is neither ftp nor sftp (case ignored), or when host, path or user is null.
	 * Password, known hosts and key file may be absent.
	 */
	public boolean init() {

		protocol = usageService.getPropertyValueForConfigSet( mediationConfiguration, MediationConfiguration.MediationProperty.transfer_protocol);
		host     = usageService.getPropertyValueForConfigSet( mediationConfiguration, MediationConfiguration.MediationProperty.transfer_location_host );
		path     = usageService.getPropertyValueForConfigSet( mediationConfiguration, MediationConfiguration.MediationProperty.transfer_location_path );
		user     = usageService.getPropertyValueForConfigSet( mediationConfiguration, MediationConfiguration.MediationProperty.transfer_protocol_username );
		password = usageService.getPropertyValueForConfigSet( mediationConfiguration, MediationConfiguration.MediationProperty.transfer_protocol_password );
		knownhosts = usageService.getPropertyValueForConfigSet( mediationConfiguration, MediationConfiguration.MediationProperty.transfer_sftp_knowhosts);
		key_file = usageService.getPropertyValueForConfigSet( mediationConfiguration, MediationConfiguration.MediationProperty.transfer_sftp_private_key);
		
		if(protocol == null || !(protocol.equalsIgnoreCase("sftp") || protocol.equalsIgnoreCase("ftp"))) {
			logger.error("file transfer protocol is not supported");
			return false;
		}
		if(host == null) {
			logger.error("Invalid Host");
			return false;
		}
		if (path == null) {
			logger.error("Invalid transfer location");
			return false;
		}
		if(user == null) {
			logger.error("Invalid username");
			return false;
		}
		
		// Any accepted protocol other than ftp reaches the else branch as sftp. Passive mode is
		// always enabled for FTP.
		if(protocol.equalsIgnoreCase("ftp")) {
			transferrer = new FtpTransfer();
			FtpConfiguration ftpConfig = new FtpConfiguration();
			ftpConfig.setPassiveMode(true);
			configuration = ftpConfig;
		}
		else {
			transferrer = new SftpTransfer();
			SftpConfigutarion sftpConfig = new SftpConfigutarion();
			// A non-empty known-hosts path turns host key checking on. The private key is attached
			// only inside this branch, so a key file given without a known-hosts path is not used.
			if ( knownhosts != null && knownhosts.length() > 0 ) {
				sftpConfig.setHostKeyChecking("yes");
				File knownHost = new File( knownhosts );
				logger.debug("### Knowhost File :"+knownHost.getAbsolutePath() );
				sftpConfig.setKnownHosts(knownHost);
				if ( key_file != null && key_file.length() > 0 ) {
					File keyFile = new File( key_file );
					logger.debug("### Knowhost File :"+keyFile.getAbsolutePath() );

					File[] keyList = { keyFile };
					sftpConfig.setIdentities( keyList );
				}
			}
			else {
				sftpConfig.setHostKeyChecking("no");
			}
			configuration = sftpConfig;
		}
		return true;
	}
	
	@Override
	public void preProcess() {
	}
	
	@Override
	public void transfer( java.io.File fileName) {
		logger.debug("### in transfer Data " );
		String sourceUri = fileName.getAbsolutePath().toString();
		String targetUri = protocol.toLowerCase()+"://"+user;
		if( password != null && password.length() > 0 ) {
			targetUri = targetUri + ":"+password;
		}
		targetUri = targetUri + "@"+host+"/"+path +"/"+fileName.getName();
		// The configuration object is shared across calls, so each file's URLs overwrite those of
		// the previous file before setConfig.
		configuration.setSourceResouceUrl( sourceUri );
		configuration.setTargetResourceUrl( targetUri );
		
		transferrer.setConfig( configuration );
		
		transferrer.transfer();
			
		logger.debug("### leaving transfer Data" );
	}
		
	@Override
	public void transfer( List<File> fileList ) {
		logger.debug("### in transfer Data (list) " );
		// Files are sent one at a time in list order, each through the single-file method.
		for( File file : fileList ) {
			transfer( file );
		}
		logger.debug("### leaving transfer Data (list) " );
	}
}
