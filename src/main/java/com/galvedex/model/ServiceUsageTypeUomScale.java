package com.galvedex.model;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A scale of a unit of measure (for example GB of a unit in bytes): its name, the factor that converts
 * the raw unit into it, whether it is the unit's default scale and whether it is a monthly scale.
 */
@Entity
@Table(name = "service_usage_type_uom_scales")
public class ServiceUsageTypeUomScale extends EntityBase {

	private static final long serialVersionUID = 1L;

	private String name;

	/**
	 * Up to 20 digits before the point and 10 after; for example, 0.0000000001 is the smallest
	 * positive factor the column holds.
	 */
	@Column(precision = 30, scale = 10)
	private BigDecimal conversionFactor;

	/**
	 * Stored in column is_default, not one named after the field; SQL against the table must use
	 * that name.
	 */
	@Column(name = "is_default")
	private boolean defaultScale;

	private boolean monthly;

	@ManyToOne
	@JoinColumn(name = "service_usage_type_uom_id")
	private ServiceUsageTypeUom serviceUsageTypeUom;

	public ServiceUsageTypeUomScale() {
	}

	/**
	 * Sets the owning side only. Add the scale to the unit's set as well if code reading that set
	 * in the same session must see it.
	 */
	public ServiceUsageTypeUomScale(String name, BigDecimal conversionFactor, boolean defaultScale, boolean monthly,
			ServiceUsageTypeUom serviceUsageTypeUom) {
		this.name = name;
		this.conversionFactor = conversionFactor;
		this.defaultScale = defaultScale;
		this.monthly = monthly;
		this.serviceUsageTypeUom = serviceUsageTypeUom;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public BigDecimal getConversionFactor() {
		return conversionFactor;
	}

	public void setConversionFactor(BigDecimal conversionFactor) {
		this.conversionFactor = conversionFactor;
	}

	public boolean isDefaultScale() {
		return defaultScale;
	}

	public void setDefaultScale(boolean defaultScale) {
		this.defaultScale = defaultScale;
	}

	public boolean isMonthly() {
		return monthly;
	}

	public void setMonthly(boolean monthly) {
		this.monthly = monthly;
	}

	public ServiceUsageTypeUom getServiceUsageTypeUom() {
		return serviceUsageTypeUom;
	}

	public void setServiceUsageTypeUom(ServiceUsageTypeUom serviceUsageTypeUom) {
		this.serviceUsageTypeUom = serviceUsageTypeUom;
	}
}
