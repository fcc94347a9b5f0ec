/*
 * Adds account and user lifecycle handler accessors to BaseConnector.
 */
package com.pelvaro.cpbm.platform.spi;

public interface Connector extends BaseConnector{

	public AccountLifecycleHandler getAccountLifeCycleHandler();

	public UserLifecycleHandler getUserLifeCycleHandler();
}
