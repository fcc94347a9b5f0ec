/*
 * Persists one provisioned resource of a subscription: its handle string, the UUID of the service
 * instance and the resource type name, plus who created and deactivated it and when. The handle
 * holds the join column to its subscription; Subscription.addHandle sets it and appends the handle
 * to the list. A handle starts active and is deactivated by clearing the flag, with deactivatedAt
 * and deactivatedBy set separately, and getState derives its value from that flag alone.
 */
package com.galvedex.model;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A resource that a connector provisioned for a subscription: its handle at the service instance
 * and its resource type. A replaced or vanished resource keeps its handle, deactivated.
 */
@Entity
@Table(name = "subscription_handles")
public class SubscriptionHandle extends EntityBase {

	private static final long serialVersionUID = 1L;

	/** State of the resource behind the handle. */
	public enum State {
		PROVISIONING, ACTIVE, INACTIVE
	}

	@ManyToOne
	@JoinColumn(name = "subscription_id")
	private Subscription subscription;

	private String resourceHandle;

	/**
	 * Kept as a UUID string rather than a link to a service instance entity, so no foreign key
	 * ties it to one.
	 */
	private String serviceInstanceUuid;

	private String resourceTypeName;

	/**
	 * New handles start active; Subscription.getActiveHandle chooses handles by this flag.
	 */
	private boolean active = true;

	@ManyToOne
	@JoinColumn(name = "created_by_id")
	private User createdBy;

	/**
	 * Set at construction; a loaded handle gets the stored value instead.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date createdAt = new Date();

	@Temporal(TemporalType.TIMESTAMP)
	private Date deactivatedAt;

	@ManyToOne
	@JoinColumn(name = "deactivated_by_id")
	private User deactivatedBy;

	/**
	 * No-argument constructor for JPA, which instantiates entities through it.
	 */
	public SubscriptionHandle() {
	}

	/**
	 * Leaves active true and createdAt at construction time; it does not add the handle to the
	 * subscription's list, so Subscription.addHandle is still needed for the handle to show up
	 * there.
	 */
	public SubscriptionHandle(Subscription subscription, String resourceHandle, String serviceInstanceUuid,
			String resourceTypeName, User createdBy) {
		this.subscription = subscription;
		this.resourceHandle = resourceHandle;
		this.serviceInstanceUuid = serviceInstanceUuid;
		this.resourceTypeName = resourceTypeName;
		this.createdBy = createdBy;
	}

	public Subscription getSubscription() {
		return subscription;
	}

	public void setSubscription(Subscription subscription) {
		this.subscription = subscription;
	}

	public String getResourceHandle() {
		return resourceHandle;
	}

	public void setResourceHandle(String resourceHandle) {
		this.resourceHandle = resourceHandle;
	}

	public String getServiceInstanceUuid() {
		return serviceInstanceUuid;
	}

	public void setServiceInstanceUuid(String serviceInstanceUuid) {
		this.serviceInstanceUuid = serviceInstanceUuid;
	}

	public String getResourceTypeName() {
		return resourceTypeName;
	}

	public void setResourceTypeName(String resourceTypeName) {
		this.resourceTypeName = resourceTypeName;
	}

	/** The name of the resource's type, as the billing export names it. */
	public String getResourceName() {
		return resourceTypeName;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/** ACTIVE while the handle is active, else INACTIVE. */
	public State getState() {
		// PROVISIONING is never returned here: an active handle reads ACTIVE and an inactive one
		// INACTIVE.
		return active ? State.ACTIVE : State.INACTIVE;
	}

	public User getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(User createdBy) {
		this.createdBy = createdBy;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public Date getDeactivatedAt() {
		return deactivatedAt;
	}

	public void setDeactivatedAt(Date deactivatedAt) {
		this.deactivatedAt = deactivatedAt;
	}

	public User getDeactivatedBy() {
		return deactivatedBy;
	}

	public void setDeactivatedBy(User deactivatedBy) {
		this.deactivatedBy = deactivatedBy;
	}
}
