/*
 * Maps a dated price revision to the revisions table, numbered within its catalog and stamped with
 * its creator and creation time. ProductCharge and RateCardCharge rows refer to it to say from
 * when a price applies.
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
 * A dated revision of a catalog's prices (of the reference price book when the catalog is null).
 * A revision without a start date is the planned (future) one.
 */
@Entity
@Table(name = "revisions")
public class Revision extends EntityBase {

	private static final long serialVersionUID = 1L;

	@ManyToOne
	@JoinColumn(name = "catalog_id")
	private Catalog catalog;

	@Temporal(TemporalType.TIMESTAMP)
	private Date startDate;

	/**
	 * The sequence number of the revision within its catalog.
	 */
	private Long revisionNumber;

	/**
	 * Defaults to the moment the object is built through the no-argument constructor.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date createdAt = new Date();

	@ManyToOne
	@JoinColumn(name = "created_by")
	private User createdBy;

	/**
	 * No-argument constructor required by JPA; keeps the default createdAt.
	 */
	public Revision() {
	}

	/**
	 * Overwrites the default createdAt with the argument, so passing null leaves it null.
	 */
	public Revision(Catalog catalog, Date startDate, Long revisionNumber, Date createdAt, User createdBy) {
		this.catalog = catalog;
		this.startDate = startDate;
		this.revisionNumber = revisionNumber;
		this.createdAt = createdAt;
		this.createdBy = createdBy;
	}

	public Catalog getCatalog() {
		return catalog;
	}

	public void setCatalog(Catalog catalog) {
		this.catalog = catalog;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Long getRevisionNumber() {
		return revisionNumber;
	}

	public void setRevisionNumber(Long revisionNumber) {
		this.revisionNumber = revisionNumber;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public User getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(User createdBy) {
		this.createdBy = createdBy;
	}
}
