package com.galvedex.model;

/**
 * Whoever an account's events and spend alerts are kept for: a tenant or a user.
 */
public interface AccountHolder {

	/**
	 * Implementations supply their own id; only the runtime type tells a tenant from a user.
	 */
	Long getId();

	String getAccontHolderName();
}
