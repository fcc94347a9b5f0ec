/*
 * Declares an operation that bootstraps an OSGi bundle and a getter for active threads.
 */
package com.pelvaro.cpbm.platform.bootstrap.service;

import java.util.LinkedList;

import org.osgi.framework.Bundle;

public interface BootstrapService {
	void bootStrap(Bundle bundle);

	LinkedList<Thread> getActiveThreadList();

}
