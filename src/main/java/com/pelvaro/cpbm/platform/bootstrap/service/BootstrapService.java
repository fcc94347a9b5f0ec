package com.pelvaro.cpbm.platform.bootstrap.service;

import org.osgi.framework.Bundle;

/**
 * Bootstrap service that should be implemented by the client
 *
 */
public interface BootstrapService {

    /**
     * Bootstrapping logic that needs to run
     * @param bundle
     */
    void bootStrap(Bundle bundle);
}
