package com.galvedex.model;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A product of the price book: a metered item of a service instance that usage is rated against.
 * Soft-deleted: removing it sets its removed date and, when it is replaced, the revision it leaves in.
 */
@Entity
@Table(name = "products")
@SoftDelete
public class Product extends EntityBase {

	private static final long serialVersionUID = 1L;

	private String name;

	private String code;

	/**
	 * Boxed, so an unset sort order reads as null, but setSortOrder takes a primitive and can
	 * never clear it.
	 */
	private Long sortOrder;

	private String uom;

	@ManyToOne
	@JoinColumn(name = "category_id")
	private Category category;

	@ManyToOne
	@JoinColumn(name = "service_instance_id")
	private ServiceInstance serviceInstance;

	/**
	 * A bare id, not a mapped relation.
	 */
	private Long componentId;

	/**
	 * Accessed as getIsReplaced/setIsReplaced, so bean tools see a property named isReplaced.
	 */
	private boolean isReplaced;

	@ManyToOne
	@JoinColumn(name = "removed_in_revision_id")
	private Revision removedInRevision;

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

	public Long getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(long sortOrder) {
		this.sortOrder = sortOrder;
	}

	public String getUom() {
		return uom;
	}

	public void setUom(String uom) {
		this.uom = uom;
	}

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public ServiceInstance getServiceInstance() {
		return serviceInstance;
	}

	public void setServiceInstance(ServiceInstance serviceInstance) {
		this.serviceInstance = serviceInstance;
	}

	public Long getComponentId() {
		return componentId;
	}

	public void setComponentId(Long componentId) {
		this.componentId = componentId;
	}

	public boolean getIsReplaced() {
		return isReplaced;
	}

	public void setIsReplaced(boolean isReplaced) {
		this.isReplaced = isReplaced;
	}

	public Revision getRemovedInRevision() {
		return removedInRevision;
	}

	public void setRemovedInRevision(Revision removedInRevision) {
		this.removedInRevision = removedInRevision;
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
	 * Equal when both carry the same id, so that products read in another session (the channel revisions
	 * are cached across sessions and keyed by them) still match. Unsaved ones are equal only to themselves.
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		// instanceof also lets subclass instances match, and the other side's id is read through
		// getId().
		if (!(other instanceof Product)) {
			return false;
		}
		// With no id, only the same instance is equal, so two unsaved products never match.
		Long id = getId();
		return id != null && id.equals(((Product) other).getId());
	}

	@Override
	public int hashCode() {
		Long id = getId();
		// The hash changes when an id is assigned, so an unsaved product kept in a hash set or as
		// a map key is not found there after it is saved.
		return id == null ? System.identityHashCode(this) : id.hashCode();
	}
}
