/*
 * Contract for tenant lifecycle actions: register, restrict, suspend, reactivate, terminate and
 * update. It also reads and writes a tenant's map of string controls.
 */
package com.pelvaro.cpbm.platform.spi;

import com.galvedex.model.Tenant;

import java.util.Map;

public interface AccountLifecycleHandler {
	public void register(Tenant tenant, Map<String, String> controls);

	public void restrict(Tenant tenant);

	public void suspend(Tenant tenant);

	public void reactivate(Tenant tenant);

	public void terminate(Tenant tenant);

	public void update(Tenant tenant);

	public void setControls(Tenant tenant, Map<String, String> controls);

	public Map<String, String> getControls(Tenant tenant);

}
