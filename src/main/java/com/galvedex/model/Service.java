/*
 * Maps one row of the services table, plus the metadata collections loaded and cascaded with it.
 * Persist, merge and remove on a Service carry through to its images, configuration metadata,
 * resource types, usage types, units and filters. Service implements both configurer interfaces,
 * so ServiceConfiguration and ServiceInstanceConfig rows can point back to it through their
 * polymorphic configurer columns under the meta value "Service". getServiceConfigurers hands out
 * only the service itself, so a lookup of configuration values by configurer finds only the rows
 * that this service owns.
 */
package com.galvedex.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.LazyCollection;
import org.hibernate.annotations.LazyCollectionOption;

/**
 * A cloud or OSS service registered from a connector bundle's service definition xml: its type,
 * category, vendor, the connector (adapter) reference, and the metadata it declares (configuration
 * properties, account configuration and controls, resource types, usage types and their units,
 * filters, images). A service configures its own instances and holds its own configuration values.
 */
@Entity
@Table(name = "services")
public class Service extends EntityBase implements ServiceConfigurer, ServiceInstanceConfigurer {

	private static final long serialVersionUID = 1L;

	/**
	 * Filled with a random UUID when the object is built, so a new service has an identifier
	 * before it is first saved. setUuid can replace it, and a value that another row already holds
	 * breaks the unique constraint when the row is flushed.
	 */
	@Column(nullable = false, unique = true)
	private String uuid = UUID.randomUUID().toString();

	private String type;

	private String category;

	private String serviceName;

	private String vendor;

	private String vendorVersion;

	private String adapterRef;

	/**
	 * Kept as a wrapper with default FALSE. A new service is therefore not a singleton and is
	 * disabled until one of the setters changes it. The setters accept null, so a caller that
	 * unboxes these values must check for null first.
	 */
	private Boolean singleton = Boolean.FALSE;

	private Boolean enabled = Boolean.FALSE;

	private String locales;

	@Temporal(TemporalType.TIMESTAMP)
	private Date createdAt;

	@Temporal(TemporalType.TIMESTAMP)
	private Date updatedAt;

	/**
	 * The inverse side: the service_id column is written from ServiceImage.service. An image added
	 * only to this set, and not given its service, is saved without a link back to this service.
	 */
	@OneToMany(mappedBy = "service", cascade = CascadeType.ALL)
	@LazyCollection(LazyCollectionOption.FALSE)
	private Set<ServiceImage> images = new LinkedHashSet<ServiceImage>();

	/**
	 * A one-way join on service_id that is neither inserted nor updated from this side. Adding an
	 * element here never writes its service_id, so a metadata row shows up in this set only if its
	 * own row already carries the service's id. The two sets after this one work the same way.
	 */
	@OneToMany(cascade = CascadeType.ALL)
	@JoinColumn(name = "service_id", insertable = false, updatable = false)
	@LazyCollection(LazyCollectionOption.FALSE)
	private Set<ServiceConfigurationMetadata> serviceConfigurationMetadata = new LinkedHashSet<ServiceConfigurationMetadata>();

	@OneToMany(cascade = CascadeType.ALL)
	@JoinColumn(name = "service_id", insertable = false, updatable = false)
	@LazyCollection(LazyCollectionOption.FALSE)
	private Set<AccountConfigurationServiceConfigMetadata> accountConfigServiceConfigMetadata = new LinkedHashSet<AccountConfigurationServiceConfigMetadata>();

	@OneToMany(cascade = CascadeType.ALL)
	@JoinColumn(name = "service_id", insertable = false, updatable = false)
	@LazyCollection(LazyCollectionOption.FALSE)
	private Set<AccountControlServiceConfigMetadata> accountControlServiceConfigMetadata = new LinkedHashSet<AccountControlServiceConfigMetadata>();

	/**
	 * Like the other mappedBy lists below, these children own the service_id column through their
	 * service field, which must be set for the link to be stored. No order column is mapped, so
	 * the list keeps its insertion order only in memory, and after a reload it follows whatever
	 * order the database returns.
	 */
	@OneToMany(mappedBy = "service", cascade = CascadeType.ALL)
	@LazyCollection(LazyCollectionOption.FALSE)
	private List<ServiceResourceType> serviceResourceTypes = new ArrayList<ServiceResourceType>();

	@OneToMany(mappedBy = "service", cascade = CascadeType.ALL)
	@LazyCollection(LazyCollectionOption.FALSE)
	private List<ServiceUsageTypeUom> serviceUsageTypeUoms = new ArrayList<ServiceUsageTypeUom>();

	@OneToMany(mappedBy = "service", cascade = CascadeType.ALL)
	@LazyCollection(LazyCollectionOption.FALSE)
	private List<ServiceUsageType> serviceUsageTypes = new ArrayList<ServiceUsageType>();

	@OneToMany(mappedBy = "service", cascade = CascadeType.ALL)
	@LazyCollection(LazyCollectionOption.FALSE)
	private List<ServiceFilter> serviceFilters = new ArrayList<ServiceFilter>();

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public String getVendorVersion() {
		return vendorVersion;
	}

	public void setVendorVersion(String vendorVersion) {
		this.vendorVersion = vendorVersion;
	}

	public String getAdapterRef() {
		return adapterRef;
	}

	public void setAdapterRef(String adapterRef) {
		this.adapterRef = adapterRef;
	}

	public Boolean getSingleton() {
		return singleton;
	}

	public void setSingleton(Boolean singleton) {
		this.singleton = singleton;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public String getLocales() {
		return locales;
	}

	public void setLocales(String locales) {
		this.locales = locales;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public Date getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(Date updatedAt) {
		this.updatedAt = updatedAt;
	}

	public Set<ServiceImage> getImages() {
		return images;
	}

	public void setImages(Set<ServiceImage> images) {
		this.images = images;
	}

	public Set<ServiceConfigurationMetadata> getServiceConfigurationMetadata() {
		return serviceConfigurationMetadata;
	}

	public void setServiceConfigurationMetadata(Set<ServiceConfigurationMetadata> serviceConfigurationMetadata) {
		this.serviceConfigurationMetadata = serviceConfigurationMetadata;
	}

	public Set<AccountConfigurationServiceConfigMetadata> getAccountConfigServiceConfigMetadata() {
		return accountConfigServiceConfigMetadata;
	}

	public void setAccountConfigServiceConfigMetadata(
			Set<AccountConfigurationServiceConfigMetadata> accountConfigServiceConfigMetadata) {
		this.accountConfigServiceConfigMetadata = accountConfigServiceConfigMetadata;
	}

	public Set<AccountControlServiceConfigMetadata> getAccountControlServiceConfigMetadata() {
		return accountControlServiceConfigMetadata;
	}

	public void setAccountControlServiceConfigMetadata(
			Set<AccountControlServiceConfigMetadata> accountControlServiceConfigMetadata) {
		this.accountControlServiceConfigMetadata = accountControlServiceConfigMetadata;
	}

	public List<ServiceResourceType> getServiceResourceTypes() {
		return serviceResourceTypes;
	}

	public void setServiceResourceTypes(List<ServiceResourceType> serviceResourceTypes) {
		this.serviceResourceTypes = serviceResourceTypes;
	}

	public List<ServiceUsageTypeUom> getServiceUsageTypeUoms() {
		return serviceUsageTypeUoms;
	}

	public void setServiceUsageTypeUoms(List<ServiceUsageTypeUom> serviceUsageTypeUoms) {
		this.serviceUsageTypeUoms = serviceUsageTypeUoms;
	}

	public List<ServiceUsageType> getServiceUsageTypes() {
		return serviceUsageTypes;
	}

	public void setServiceUsageTypes(List<ServiceUsageType> serviceUsageTypes) {
		this.serviceUsageTypes = serviceUsageTypes;
	}

	public List<ServiceFilter> getServiceFilters() {
		return serviceFilters;
	}

	public void setServiceFilters(List<ServiceFilter> serviceFilters) {
		this.serviceFilters = serviceFilters;
	}

	/**
	 * The discriminators of the given usage type.
	 */
	public List<ServiceDiscriminator> getServiceUsageTypeDiscriminator(ServiceUsageType serviceUsageType) {
		// Builds a fresh list on every call. A caller can change the result without touching the
		// usage type's own collection. A null usage type, or one whose discriminators are null,
		// gives an empty list rather than null. Only the argument is read, not this service's
		// fields.
		List<ServiceDiscriminator> discriminators = new ArrayList<ServiceDiscriminator>();
		if (serviceUsageType != null && serviceUsageType.getServiceUsageTypeDiscriminators() != null) {
			discriminators.addAll(serviceUsageType.getServiceUsageTypeDiscriminators());
		}
		return discriminators;
	}

	/**
	 * A service holds its own configuration values.
	 */
	@Override
	public List<ServiceConfigurer> getServiceConfigurers() {
		// Returns an immutable one-element list. Callers may iterate over it, but calling add or
		// remove on it throws UnsupportedOperationException.
		return Collections.<ServiceConfigurer> singletonList(this);
	}
}
