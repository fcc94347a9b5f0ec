package com.galvedex.config;

import org.apache.log4j.Logger;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The program's start: loads the Spring context (portal-context.xml) with the settings in
 * cloud-portal.properties, overridden by the settings file named as the first argument, and keeps
 * running until the process is stopped.
 */
public class PortalStart {

	private static Logger logger = Logger.getLogger(PortalStart.class);

	public static final String CONTEXT = "classpath:portal-context.xml";

	public static void main(String[] args) throws InterruptedException {
		if (args.length > 0) {
			// The "file:" prefix turns the argument, a file-system path, into a Spring resource
			// location.
			System.setProperty("portal.settings", "file:" + args[0]);
		}
		final ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(CONTEXT);
		context.registerShutdownHook();
		logger.info("Portal started with " + context.getBeanDefinitionCount() + " beans; stop it with Ctrl-C");
		// Blocks forever on its own thread; the shutdown hook closes the context when the process
		// stops.
		Thread.currentThread().join();
	}
}
