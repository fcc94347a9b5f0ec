/*
 * Records a notification about a service instance: its kind, subject, description, who recorded it
 * and when, and for maintenance windows a planned start and end. The nested Type enum ties each
 * kind to a Health value. OrderBy names the entity fields that a notification list can be sorted
 * by.
 */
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

/**
 * A status update about a service instance: a disruption, an issue, its resolution, or a planned
 * maintenance window.
 */
@Entity
@Table(name = "service_notifications")
public class ServiceNotification extends EntityBase {

	private static final long serialVersionUID = 1L;

	/**
	 * The kind of notification and the health of the service instance it stands for.
	 */
	public enum Type {
		/**
		 * Each kind maps to one Health value. For example, RESOLUTION maps to Health.NORMAL, so
		 * resolving a problem reports the instance as normal again.
		 */
		DISRUPTION(Health.DOWN), ISSUE(Health.ISSUE), MAINTENANCE(Health.MAINTENANCE), RESOLUTION(Health.NORMAL);

		private final Health health;

		private Type(Health health) {
			this.health = health;
		}

		public Health getHealth() {
			return health;
		}
	}

	/**
	 * Properties the notification lists are ordered by.
	 */
	public enum OrderBy {
		/**
		 * Each string must equal the name of a field of this entity. Renaming serviceInstance,
		 * recordedOn or plannedStart without updating it here breaks any sort that uses the old
		 * name.
		 */
		SERVICE_INSTANCE("serviceInstance"), RECORDED_ON("recordedOn"), PLANNED_START("plannedStart");

		private final String fieldName;

		private OrderBy(String fieldName) {
			this.fieldName = fieldName;
		}

		public String getFieldName() {
			return fieldName;
		}
	}

	/**
	 * Stored as the constant's name, so renaming a Type constant leaves existing rows holding a
	 * name that can no longer be read.
	 */
	@Enumerated(EnumType.STRING)
	private Type notificationType;

	private String subject;

	@Column(length = 4000)
	private String description;

	@ManyToOne
	@JoinColumn(name = "service_instance_id")
	private ServiceInstance serviceInstance;

	@Temporal(TemporalType.TIMESTAMP)
	private Date recordedOn;

	@ManyToOne
	@JoinColumn(name = "recorded_by_id")
	private User recordedBy;

	@Temporal(TemporalType.TIMESTAMP)
	private Date plannedStart;

	@Temporal(TemporalType.TIMESTAMP)
	private Date plannedEnd;

	/**
	 * The no-argument constructor that JPA uses to build instances when loading rows.
	 */
	public ServiceNotification() {
	}

	public ServiceNotification(User recordedBy, Type notificationType, String subject, String description,
			ServiceInstance serviceInstance) {
		this.recordedBy = recordedBy;
		this.notificationType = notificationType;
		this.subject = subject;
		this.description = description;
		this.serviceInstance = serviceInstance;
		// Stamped with the current time when the object is built, not when it is saved.
		this.recordedOn = new Date();
	}

	/**
	 * A planned maintenance window from plannedStart to plannedEnd.
	 */
	public ServiceNotification(User recordedBy, Date plannedStart, Date plannedEnd, String subject,
			String description, ServiceInstance serviceInstance) {
		// Delegates with Type.MAINTENANCE first and then sets the planned window. Notifications
		// built with the other constructor keep both planned dates null.
		this(recordedBy, Type.MAINTENANCE, subject, description, serviceInstance);
		this.plannedStart = plannedStart;
		this.plannedEnd = plannedEnd;
	}

	public Type getNotificationType() {
		return notificationType;
	}

	public void setNotificationType(Type notificationType) {
		this.notificationType = notificationType;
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

	public ServiceInstance getServiceInstance() {
		return serviceInstance;
	}

	public void setServiceInstance(ServiceInstance serviceInstance) {
		this.serviceInstance = serviceInstance;
	}

	public Date getRecordedOn() {
		return recordedOn;
	}

	public void setRecordedOn(Date recordedOn) {
		this.recordedOn = recordedOn;
	}

	public User getRecordedBy() {
		return recordedBy;
	}

	public void setRecordedBy(User recordedBy) {
		this.recordedBy = recordedBy;
	}

	public Date getPlannedStart() {
		return plannedStart;
	}

	public void setPlannedStart(Date plannedStart) {
		this.plannedStart = plannedStart;
	}

	public Date getPlannedEnd() {
		return plannedEnd;
	}

	public void setPlannedEnd(Date plannedEnd) {
		this.plannedEnd = plannedEnd;
	}
}
