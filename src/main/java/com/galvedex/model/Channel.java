/*
 * Maps a sales channel to the channels table, with links to its catalog, billing group and handles
 * in service instances, and the removal timestamp and user. The handles are owned by
 * ChannelHandle, while the catalog and handles follow the channel through cascaded persistence
 * operations. Apart from the generated uuid, every value is set by callers through plain
 * accessors.
 */
package com.galvedex.model;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A sales channel: tenants sign up through it, and it sells from its own catalog. Removing a
 * channel sets its removed date.
 */
@Entity
@Table(name = "channels")
@SoftDelete
public class Channel extends EntityBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Each new instance gets a fresh random UUID string at construction, so it has a unique
	 * external key before it is first saved; the column rejects null and duplicates.
	 */
	@Column(nullable = false, unique = true)
	private String uuid = UUID.randomUUID().toString();

	private String name;

	/**
	 * The column holds at most 64 characters, so a longer code fails when the row is written.
	 */
	@Column(length = 64)
	private String code;

	private String fqdnPrefix;

	/**
	 * With cascade ALL, saving, merging or deleting a channel does the same to its catalog, so a
	 * new channel and its new catalog are persisted in one call.
	 */
	@OneToOne(cascade = CascadeType.ALL)
	@JoinColumn(name = "catalog_id")
	private Catalog catalog;

	@ManyToOne
	@JoinColumn(name = "billing_group_id")
	private BillingGroup billingGroup;

	/**
	 * The channel column of ChannelHandle owns this link, so a handle only joins the set in the
	 * database once its own channel is set. Adding it here without that leaves the column empty,
	 * even though cascade ALL still saves the handle with the channel.
	 */
	@OneToMany(mappedBy = "channel", cascade = CascadeType.ALL)
	private Set<ChannelHandle> channelHandles = new HashSet<ChannelHandle>();

	/**
	 * Kept with date and time, not just the date, and paired with removedBy below.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date removed;

	@ManyToOne
	@JoinColumn(name = "removed_by")
	private User removedBy;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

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

	public String getFqdnPrefix() {
		return fqdnPrefix;
	}

	public void setFqdnPrefix(String fqdnPrefix) {
		this.fqdnPrefix = fqdnPrefix;
	}

	public Catalog getCatalog() {
		return catalog;
	}

	public void setCatalog(Catalog catalog) {
		this.catalog = catalog;
	}

	public BillingGroup getBillingGroup() {
		return billingGroup;
	}

	public void setBillingGroup(BillingGroup billingGroup) {
		this.billingGroup = billingGroup;
	}

	public Set<ChannelHandle> getChannelHandles() {
		return channelHandles;
	}

	public void setChannelHandles(Set<ChannelHandle> channelHandles) {
		this.channelHandles = channelHandles;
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
