/*
 * A plain bean with no JPA mapping, holding a case number, three texts, a status, an owner and two
 * timestamps, each with get and set access.
 */
package com.galvedex.model;

import java.util.Date;

/**
 * A support ticket as the ticketing service (a TicketService connector) holds it. Not stored by
 * the portal.
 */
public class Ticket {

	/**
	 * Where a ticket stands.
	 */
	public enum TicketStatus {
		NEW, WORKING, CLOSED
	}

	/**
	 * Kept as given; this class does not parse it or check its format.
	 */
	private String caseNumber;

	private String subject;

	private String description;

	private String category;

	/**
	 * A new ticket reads NEW until its status is set.
	 */
	private TicketStatus status = TicketStatus.NEW;

	private User owner;

	/**
	 * This class sets neither date, so both stay null until assigned.
	 */
	private Date createdAt;

	private Date updatedAt;

	public String getCaseNumber() {
		return caseNumber;
	}

	public void setCaseNumber(String caseNumber) {
		this.caseNumber = caseNumber;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public TicketStatus getStatus() {
		return status;
	}

	public void setStatus(TicketStatus status) {
		this.status = status;
	}

	public User getOwner() {
		return owner;
	}

	public void setOwner(User owner) {
		this.owner = owner;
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
}
