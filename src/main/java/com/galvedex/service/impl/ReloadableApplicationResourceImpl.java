package com.galvedex.service.impl;

import com.galvedex.service.ReloadableApplicationResource;

import org.apache.log4j.Logger;
import org.synyx.messagesource.InitializableMessageSource;

/**
 * Reloads the application resources from the message source set most recently; published in the
 * OSGi registry as reloadableApplicationResource, where ApplicationResourceFiletoDBImporter finds it
 * after an import.
 */
public class ReloadableApplicationResourceImpl implements ReloadableApplicationResource {

	private static Logger logger = Logger.getLogger(ReloadableApplicationResourceImpl.class);

	private InitializableMessageSource messageSource;

	@Override
	public void reLoadApplicationResource() {
		logger.debug("Reloading application resources");
		// setMessageSource must have been called first. With no source set, this line throws
		// NullPointerException.
		messageSource.initialize();
	}

	@Override
	public void setMessageSource(InitializableMessageSource messageSource) {
		this.messageSource = messageSource;
	}
}
