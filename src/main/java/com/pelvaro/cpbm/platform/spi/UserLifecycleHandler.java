/*
 * Contract for user lifecycle actions: register, update and terminate, plus lock, unlock, disable
 * and enable. It also reads and writes a user's map of string controls.
 */
package com.pelvaro.cpbm.platform.spi;

import com.galvedex.model.User;

import java.util.Map;


public interface UserLifecycleHandler {

	public void register(User user);

	public void update(User user);

	public void terminate(User user);
	
	public void lock(User user);

	public void disable(User user);

	public void unlock(User user);
	
	public void enable(User user);
	
	public void setControls(User user, Map<String, String> controls);

	public Map<String, String> getControls(User user);
}
