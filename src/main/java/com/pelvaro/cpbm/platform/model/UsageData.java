/*
 * JPA entity mapped to the usage_data table. Its attributes live in the separate
 * usage_data_attributes table, keyed by usage_data_id, and load together with the record. A caller
 * fills the fields through the setters, calls preSave to stamp any times still unset, and reads
 * one attribute back by name through getAttribute.
 */
package com.pelvaro.cpbm.platform.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import com.galvedex.model.EntityBase;

/**
 * A raw usage record as a connector's usage collector reports it: who used what resource of which
 * service instance, of which usage type and how much, with its attributes. It is kept before it is
 * mediated into product usage.
 */
@Entity
@Table(name = "usage_data")
public class UsageData extends EntityBase {

	private static final long serialVersionUID = 1L;

	private String referenceId;

	private Long tenantId;

	private Long userId;

	private String serviceInstanceUuid;

	private String type;

	private String resourceType;

	private String resourceHandle;

	/**
	 * Up to 30 digits with 10 after the point, so at most 20 before it; a raw 48 is stored as
	 * 48.0000000000.
	 */
	@Column(precision = 30, scale = 10)
	private BigDecimal rawNumber;

	@Temporal(TemporalType.TIMESTAMP)
	private Date usageDate;

	/**
	 * Eager loading lets getAttribute read the list after the persistence context has closed. The
	 * list starts empty, so a new record can take attributes through getAttributes().add without a
	 * null check. getAttribute needs it to stay non-null.
	 */
	@ElementCollection(fetch = FetchType.EAGER)
	@CollectionTable(name = "usage_data_attributes", joinColumns = @JoinColumn(name = "usage_data_id"))
	private List<UsageAttribute> attributes = new ArrayList<UsageAttribute>();

	@Temporal(TemporalType.TIMESTAMP)
	private Date createdAt;

	/** Stamps the record before it is saved: its creation time and, when missing, its usage date. */
	public void preSave() {
		Date now = new Date();
		// A createdAt set earlier is kept.
		if (createdAt == null) {
			createdAt = now;
		}
		// Falls back to createdAt rather than now, and runs after the step above. A record with
		// neither time gets both set to the same instant; one with only createdAt gets that
		// earlier time.
		if (usageDate == null) {
			usageDate = createdAt;
		}
	}

	/** The attribute of the given name, or null. */
	public UsageAttribute getAttribute(String name) {
		// Linear scan in list order. With duplicate names the first match wins. Entries with a
		// null name are skipped, and a null argument matches none, so the result is null.
		for (UsageAttribute attribute : attributes) {
			if (attribute.getName() != null && attribute.getName().equals(name)) {
				return attribute;
			}
		}
		return null;
	}

	public String getReferenceId() {
		return referenceId;
	}

	public void setReferenceId(String referenceId) {
		this.referenceId = referenceId;
	}

	public Long getTenantId() {
		return tenantId;
	}

	public void setTenantId(Long tenantId) {
		this.tenantId = tenantId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getServiceInstanceUuid() {
		return serviceInstanceUuid;
	}

	public void setServiceInstanceUuid(String serviceInstanceUuid) {
		this.serviceInstanceUuid = serviceInstanceUuid;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getResourceType() {
		return resourceType;
	}

	public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}

	public String getResourceHandle() {
		return resourceHandle;
	}

	public void setResourceHandle(String resourceHandle) {
		this.resourceHandle = resourceHandle;
	}

	public BigDecimal getRawNumber() {
		return rawNumber;
	}

	public void setRawNumber(BigDecimal rawNumber) {
		this.rawNumber = rawNumber;
	}

	public Date getUsageDate() {
		return usageDate;
	}

	public void setUsageDate(Date usageDate) {
		this.usageDate = usageDate;
	}

	public List<UsageAttribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(List<UsageAttribute> attributes) {
		this.attributes = attributes;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}
}
