/*
 * Persists a record that a source subscription was replaced by a target subscription at a given
 * time. Both references are plain many-to-one links without cascade, so each subscription must
 * already be stored, and one subscription may appear in many changes as source or target.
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
 * A change from one subscription to another (the source replaced by the target) on a date.
 */
@Entity
@Table(name = "subscription_changes")
public class SubscriptionChange extends EntityBase {

	private static final long serialVersionUID = 1L;

	@ManyToOne
	@JoinColumn(name = "source_subscription_id")
	private Subscription sourceSubscription;

	@ManyToOne
	@JoinColumn(name = "target_subscription_id")
	private Subscription targetSubscription;

	/**
	 * Stored as a full timestamp, so changes on the same day keep their order by time.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date date;

	public Subscription getSourceSubscription() {
		return sourceSubscription;
	}

	public void setSourceSubscription(Subscription sourceSubscription) {
		this.sourceSubscription = sourceSubscription;
	}

	public Subscription getTargetSubscription() {
		return targetSubscription;
	}

	public void setTargetSubscription(Subscription targetSubscription) {
		this.targetSubscription = targetSubscription;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
}
