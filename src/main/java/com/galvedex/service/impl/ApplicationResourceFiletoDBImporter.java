/*
 * Copies message resources from files under a directory into the database-backed message store,
 * then reinitializes the given message source and asks the reloadable application resource OSGi
 * service to reload. If that service is not yet registered, the lookup is retried up to five
 * times, two seconds apart. A missing service or a failed reload is only logged. A failure during
 * the import or the reinitialization deletes the database messages for every base name found in
 * the source files, then rethrows.
 */
package com.galvedex.service.impl;

import com.pelvaro.cpbm.platform.bootstrap.service.BootstrapActivator;
import com.pelvaro.cpbm.platform.bootstrap.util.ApplicationResourceJdbcMessageProvider;
import com.galvedex.service.ReloadableApplicationResource;

import java.io.File;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.osgi.framework.ServiceReference;
import org.springframework.beans.factory.annotation.Autowired;
import org.synyx.messagesource.InitializableMessageSource;
import org.synyx.messagesource.filesystem.FileSystemMessageProvider;
import org.synyx.messagesource.importer.Importer;

public class ApplicationResourceFiletoDBImporter {
	static Logger logger = Logger.getLogger(ApplicationResourceFiletoDBImporter.class);
	@Autowired
	 ApplicationResourceJdbcMessageProvider applicationResourceJdbcMessageProvider;

	/**
	 * Synchronized so that imports and their rollbacks on one instance do not interleave.
	 */
	public synchronized void importToDB(final String sourcePath, InitializableMessageSource messageSource) throws Exception {
		  FileSystemMessageProvider fileSystemMessageProvider=null;
		logger.debug("###Entering in Importer...");
		try {
			 // The source files are read as UTF-8.
			 fileSystemMessageProvider=new FileSystemMessageProvider(new File(sourcePath), "UTF-8");
			Importer importer = new Importer(fileSystemMessageProvider, applicationResourceJdbcMessageProvider);
			importer.importMessages();
			messageSource.initialize();
			// Look up the reloadable application resource service, retrying a few times, and reload it.
			ServiceReference<?> ref = (ServiceReference<?>) BootstrapActivator.findAdapterBundleForService(ReloadableApplicationResource.class.getName(), "(org.springframework.osgi.bean.name=reloadableApplicationResource)");
			// Waits at most about 10 seconds more (5 tries × 2000 ms) before giving up on the
			// reload.
			if (ref == null) {
				for (int i = 0; i < 5; i++) {
					Thread.sleep(2000);
					ref = (ServiceReference<?>) BootstrapActivator.findAdapterBundleForService(ReloadableApplicationResource.class.getName(),
							"(org.springframework.osgi.bean.name=reloadableApplicationResource)");
					if (ref != null) {
						break;
					}
				}
			}
			if (ref != null) {
				try {
					ReloadableApplicationResource appres = (ReloadableApplicationResource) BootstrapActivator.getServiceObject(ref);
					appres.reLoadApplicationResource();

				} catch (Exception e) {
					logger.error(e);
				}

			}
		} catch (Exception e) {
			logger.error(e);
			// Rolls back by deleting the stored messages for the base names present in the source,
			// then rethrows the original exception.
			deleteFailedBaseNames(fileSystemMessageProvider);
			throw e;
		}
	}

	private void deleteFailedBaseNames(FileSystemMessageProvider fileSystemMessageProvider) {
		Collection<String> baseNames = fileSystemMessageProvider.getAvailableBaseNames();
		for (String basename : baseNames) {
			applicationResourceJdbcMessageProvider.deleteMessages(basename);
		}
	}
	/**
	 * Overload for callers that hold only the directory path; it builds the provider without
	 * naming an encoding.
	 */
	public void deleteFailedBaseNames(String applicationResourceTempPath) {
		FileSystemMessageProvider fileSystemMessageProvider = new FileSystemMessageProvider(applicationResourceTempPath);
		deleteFailedBaseNames(fileSystemMessageProvider);
	}
	
}
