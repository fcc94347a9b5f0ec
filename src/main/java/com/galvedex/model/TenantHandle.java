/*
 * Maps the tenant_handles table: each row ties a tenant to a service instance uuid, with an
 * encrypted external handle, a state, free-form data and two name-value maps held in their own
 * collection tables. The plain handle passes through CryptoUtils with the shared key seed on each
 * get and set, so only the encrypted form is held or stored. Tenant.addHandle sets this handle's
 * tenant, which is the side JPA writes.
 */
package com.galvedex.model;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import com.galvedex.utils.CryptoUtils;

/**
 * A tenant's account on one service instance (cloud platform connector): the external handle the
 * connector gave it, kept encrypted, its state and the account configuration it was enabled with.
 */
@Entity
@Table(name = "tenant_handles")
public class TenantHandle extends EntityBase {

	private static final long serialVersionUID = 1L;

	/** State of the tenant's account on the service instance. */
	public enum State {
		PROVISIONING, ACTIVE, ERROR
	}

	@ManyToOne
	@JoinColumn(name = "tenant_id")
	private Tenant tenant;

	/**
	 * The Java name differs from the column name service_instance_uuid; getServiceInstanceUuid
	 * returns this same field.
	 */
	@Column(name = "service_instance_uuid")
	private String serviceInstanceId;

	/**
	 * Holds ciphertext; setCryptedHandle stores its argument as given, so plain text goes through
	 * setHandle.
	 */
	private String cryptedHandle;

	/**
	 * Stored by name, for example "PROVISIONING"; the no-argument constructor leaves it null.
	 */
	@Enumerated(EnumType.STRING)
	private State state;

	@Column(length = 4000)
	private String data;

	/**
	 * A primitive, so it is false until set.
	 */
	private boolean shared;

	@Temporal(TemporalType.TIMESTAMP)
	private Date createdAt = new Date();

	/**
	 * Each entry is a row of tenant_handle_account_config keyed by name; as in any map, putting a
	 * name twice keeps the last value.
	 */
	@ElementCollection
	@CollectionTable(name = "tenant_handle_account_config", joinColumns = @JoinColumn(name = "tenant_handle_id"))
	@MapKeyColumn(name = "name")
	@Column(name = "value")
	private Map<String, String> accountConfig = new HashMap<String, String>();

	@ElementCollection
	@CollectionTable(name = "tenant_handle_api_credentials", joinColumns = @JoinColumn(name = "tenant_handle_id"))
	@MapKeyColumn(name = "name")
	@Column(name = "value")
	private Map<String, String> apiCredentials = new HashMap<String, String>();

	public TenantHandle() {
	}

	public TenantHandle(Tenant tenant, String serviceInstanceUuid, Map<String, String> accountConfig, State state,
			String data) {
		this.tenant = tenant;
		this.serviceInstanceId = serviceInstanceUuid;
		// Copies the entries, so later changes to the caller's map do not reach this handle; a
		// null map leaves the config empty.
		if (accountConfig != null) {
			this.accountConfig.putAll(accountConfig);
		}
		this.state = state;
		this.data = data;
	}

	public Tenant getTenant() {
		return tenant;
	}

	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}

	public String getServiceInstanceId() {
		return serviceInstanceId;
	}

	public void setServiceInstanceId(String serviceInstanceId) {
		this.serviceInstanceId = serviceInstanceId;
	}

	/** The uuid of the service instance; the same value as getServiceInstanceId. */
	public String getServiceInstanceUuid() {
		return serviceInstanceId;
	}

	public String getCryptedHandle() {
		return cryptedHandle;
	}

	public void setCryptedHandle(String cryptedHandle) {
		this.cryptedHandle = cryptedHandle;
	}

	/** The connector's handle in plain text; it is stored encrypted as cryptedHandle. */
	public String getHandle() {
		// Null maps to null in both directions, so an unset handle never reaches CryptoUtils.
		return cryptedHandle == null ? null : CryptoUtils.decrypt(cryptedHandle, CryptoUtils.keyGenerationSeed);
	}

	public void setHandle(String handle) {
		// Encrypts on each call; getHandle decrypts anew on each read and caches nothing.
		this.cryptedHandle = handle == null ? null : CryptoUtils.encrypt(handle, CryptoUtils.keyGenerationSeed);
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public boolean isShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public Map<String, String> getAccountConfig() {
		return accountConfig;
	}

	public void setAccountConfig(Map<String, String> accountConfig) {
		// Replaces the map itself, whereas the constructor copies the entries.
		this.accountConfig = accountConfig;
	}

	public Map<String, String> getApiCredentials() {
		return apiCredentials;
	}

	public void setApiCredentials(Map<String, String> apiCredentials) {
		this.apiCredentials = apiCredentials;
	}
}
