package com.galvedex.model;

import java.util.Date;

/**
 * A comment on a support ticket, as the ticketing service holds it. Not stored by the portal.
 */
public class TicketComment {

	/**
	 * Refers to Ticket.caseNumber by value. Nothing here checks that such a ticket exists.
	 */
	private String ticketCaseNumber;

	private String comment;

	private User createdBy;

	/**
	 * Has no default and stays null until set.
	 */
	private Date createdAt;

	public String getTicketCaseNumber() {
		return ticketCaseNumber;
	}

	public void setTicketCaseNumber(String ticketCaseNumber) {
		this.ticketCaseNumber = ticketCaseNumber;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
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
}
