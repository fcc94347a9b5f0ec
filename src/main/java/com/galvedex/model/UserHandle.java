package com.galvedex.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import com.galvedex.utils.CryptoUtils;

/**
 * A user's account on one service instance (cloud platform connector): the handle the connector
 * gave it, kept encrypted, its state and the connector's message. A handle that is given up keeps
 * its row with the removed date set.
 */
@Entity
@Table(name = "user_handles")
public class UserHandle extends EntityBase {

	private static final long serialVersionUID = 1L;

	/** State of the user's account on the service instance. */
	public enum State {
		ACTIVE, ERROR, INVALID
	}

	@ManyToOne
	@JoinColumn(name = "user_id")
	private User user;

	private String serviceInstanceUuid;

	private String cryptedHandle;

	/**
	 * Connector message is limited to 4000 characters by the column.
	 */
	@Column(length = 4000)
	private String data;

	/**
	 * Stored by constant name, so renaming a constant breaks saved rows.
	 */
	@Enumerated(EnumType.STRING)
	private State state;

	@Temporal(TemporalType.TIMESTAMP)
	private Date createdAt = new Date();

	@Temporal(TemporalType.TIMESTAMP)
	private Date removed;

	@ManyToOne
	@JoinColumn(name = "removed_by")
	private User removedBy;

	public UserHandle() {
	}

	public UserHandle(User user, String serviceInstanceUuid, String handle, String data, State state) {
		this.user = user;
		this.serviceInstanceUuid = serviceInstanceUuid;
		// Goes through setHandle so the plain value is encrypted before any field holds it.
		setHandle(handle);
		this.data = data;
		this.state = state;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getServiceInstanceUuid() {
		return serviceInstanceUuid;
	}

	public void setServiceInstanceUuid(String serviceInstanceUuid) {
		this.serviceInstanceUuid = serviceInstanceUuid;
	}

	/** The connector's handle in plain text; it is stored encrypted as cryptedHandle. */
	public String getHandle() {
		// Decrypted again on each call; no field holds the plain handle, so only the encrypted
		// form is persisted.
		return CryptoUtils.decrypt(cryptedHandle, CryptoUtils.keyGenerationSeed);
	}

	public void setHandle(String handle) {
		this.cryptedHandle = CryptoUtils.encrypt(handle, CryptoUtils.keyGenerationSeed);
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public Date getRemoved() {
		return removed;
	}

	public void setRemoved(Date removed) {
		this.removed = removed;
	}

	public User getRemovedBy() {
		return removedBy;
	}

	public void setRemovedBy(User removedBy) {
		this.removedBy = removedBy;
	}
}
