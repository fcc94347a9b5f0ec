/*
 * Maps a subscribable bundle to the product_bundles table, and the @SoftDelete marker sits beside
 * the removed timestamp and removedBy user kept on the row. Its rate card is owned through a
 * cascading one-to-one, so persisting, merging or removing a bundle does the same to its rate
 * card. Identity in equals and hashCode rests on the database id, so bundles match across sessions
 * once saved.
 */
package com.galvedex.model;

import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A product bundle: what a tenant subscribes to. It carries a rate card of one-time and recurring
 * charges, entitlements to products and provisioning constraints. Soft-deleted.
 */
@Entity
@Table(name = "product_bundles")
@SoftDelete
public class ProductBundle extends EntityBase {

	private static final long serialVersionUID = 1L;

	private String name;

	private String code;

	private String description;

	/**
	 * Boxed, so it reads null until set; the setter takes a primitive long, so a null Long passed
	 * to it throws on unboxing and the order cannot be cleared through it.
	 */
	private Long sortOrder;

	private boolean utility;

	private boolean publish;

	/**
	 * Despite its name this holds the whole ServiceInstance entity, joined through the
	 * service_instance_id column.
	 */
	@ManyToOne
	@JoinColumn(name = "service_instance_id")
	private ServiceInstance serviceInstanceId;

	@ManyToOne
	@JoinColumn(name = "resource_type_id")
	private ServiceResourceType resourceType;

	/**
	 * Stored as the constant's name, so reordering ResourceConstraint is harmless but renaming a
	 * constant leaves stored rows unreadable.
	 */
	@Enumerated(EnumType.STRING)
	private ServiceResourceType.ResourceConstraint businessConstraint;

	/**
	 * Every JPA operation on the bundle cascades here, and RateCard keeps its own
	 * product_bundle_id back to the bundle, so callers set both sides when linking them.
	 */
	@OneToOne(cascade = CascadeType.ALL)
	@JoinColumn(name = "rate_card_id")
	private RateCard rateCard;

	@Temporal(TemporalType.TIMESTAMP)
	private Date removed;

	@ManyToOne
	@JoinColumn(name = "removed_by")
	private User removedBy;

	@ManyToOne
	@JoinColumn(name = "created_by_id")
	private User createdBy;

	@ManyToOne
	@JoinColumn(name = "updated_by_id")
	private User updatedBy;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Long getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(long sortOrder) {
		this.sortOrder = sortOrder;
	}

	public boolean isUtility() {
		return utility;
	}

	public void setUtility(boolean utility) {
		this.utility = utility;
	}

	/**
	 * Named getPublish rather than isPublish, yet the bean property is still publish.
	 */
	public boolean getPublish() {
		return publish;
	}

	public void setPublish(boolean publish) {
		this.publish = publish;
	}

	public ServiceInstance getServiceInstanceId() {
		return serviceInstanceId;
	}

	public void setServiceInstanceId(ServiceInstance serviceInstanceId) {
		this.serviceInstanceId = serviceInstanceId;
	}

	public ServiceResourceType getResourceType() {
		return resourceType;
	}

	public void setResourceType(ServiceResourceType resourceType) {
		this.resourceType = resourceType;
	}

	public ServiceResourceType.ResourceConstraint getBusinessConstraint() {
		return businessConstraint;
	}

	public void setBusinessConstraint(ServiceResourceType.ResourceConstraint businessConstraint) {
		this.businessConstraint = businessConstraint;
	}

	public RateCard getRateCard() {
		return rateCard;
	}

	public void setRateCard(RateCard rateCard) {
		this.rateCard = rateCard;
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

	public User getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(User createdBy) {
		this.createdBy = createdBy;
	}

	public User getUpdatedBy() {
		return updatedBy;
	}

	public void setUpdatedBy(User updatedBy) {
		this.updatedBy = updatedBy;
	}

	/**
	 * Equal when both carry the same id, so that bundles read in another session (the channel revisions
	 * are cached across sessions and keyed by them) still match. Unsaved ones are equal only to themselves.
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof ProductBundle)) {
			return false;
		}
		// For example, two copies of id 7 read in separate sessions are equal, while two unsaved
		// bundles (id null) differ unless they are the same object.
		Long id = getId();
		return id != null && id.equals(((ProductBundle) other).getId());
	}

	@Override
	public int hashCode() {
		Long id = getId();
		// Falls back to identity hashing while unsaved, so the hash changes when the id is
		// assigned; a bundle placed in a hash set or map before it is saved is not found there
		// afterwards.
		return id == null ? System.identityHashCode(this) : id.hashCode();
	}
}
