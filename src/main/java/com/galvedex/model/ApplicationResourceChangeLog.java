package com.galvedex.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * The version of the application resources (message bundles) last imported from a connector
 * bundle, by the bundle's symbolic name.
 */
@Entity
@Table(name = "applicationresourceschangelog")
public class ApplicationResourceChangeLog extends EntityBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Symbolic names longer than 100 characters do not fit the column.
	 */
	@Column(length = 100)
	private String bundleSymbolicName;

	/**
	 * Versions are kept as text of at most 20 characters; the underscored field name is also the
	 * bean property name.
	 */
	@Column(length = 20)
	private String application_resource_version;

	public String getBundleSymbolicName() {
		return bundleSymbolicName;
	}

	public void setBundleSymbolicName(String bundleSymbolicName) {
		this.bundleSymbolicName = bundleSymbolicName;
	}

	public String getApplication_resource_version() {
		return application_resource_version;
	}

	public void setApplication_resource_version(String application_resource_version) {
		this.application_resource_version = application_resource_version;
	}
}
