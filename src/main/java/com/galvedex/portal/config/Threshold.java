package com.galvedex.portal.config;

/**
 * Numeric limits of the portal. Each carries the default value that applies when the settings
 * bean configures none for it.
 */
public enum Threshold {
	/**
	 * No constants are declared, so values() is empty. Each added constant must pass its default.
	 */
	;

	private final int defaultValue;

	private Threshold(int defaultValue) {
		this.defaultValue = defaultValue;
	}

	public int getDefaultValue() {
		return defaultValue;
	}
}
