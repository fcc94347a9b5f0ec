package com.galvedex.model;

/**
 * Components that configuration entries are grouped under; ALL stands for every component of a
 * module.
 */
public enum ComponentType {

	/**
	 * The lowercase text is the form matched against stored component names.
	 */
	ALL("all");

	private final String componentName;

	private ComponentType(String componentName) {
		this.componentName = componentName;
	}

	public String getComponentName() {
		return componentName;
	}
}
