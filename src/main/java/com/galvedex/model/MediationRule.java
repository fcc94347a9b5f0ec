/*
 * Maps one mediation rule, linking a service instance's usage type to a product from a given
 * revision on. It holds a conversion factor, a monthly flag and an operator, plus a set of
 * discriminator conditions. The conditions are child rows owned by
 * MediationRuleDiscriminator.mediationRule; they load with the rule and follow it through every
 * persistence operation.
 */
package com.galvedex.model;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * How a service instance's usage type is mediated into a product, from one revision of the reference
 * price book on: the conversion factor (per hour or per month) and the discriminators that select the usage.
 */
@Entity
@Table(name = "mediation_rules")
public class MediationRule extends EntityBase {

	private static final long serialVersionUID = 1L;

	@ManyToOne
	@JoinColumn(name = "product_id")
	private Product product;

	@ManyToOne
	@JoinColumn(name = "service_instance_id")
	private ServiceInstance serviceInstance;

	@ManyToOne
	@JoinColumn(name = "service_usage_type_id")
	private ServiceUsageType serviceUsageType;

	/**
	 * The revision the rule applies from.
	 */
	@ManyToOne
	@JoinColumn(name = "revision_id")
	private Revision revision;

	/**
	 * Holds up to 25 digits, 10 after the point, e.g. 0.0013888889.
	 */
	@Column(precision = 25, scale = 10)
	private BigDecimal conversionFactor;

	/**
	 * A primitive, so it is false unless set: per hour rather than per month.
	 */
	private boolean monthly;

	/**
	 * Stored by constant name, so renaming COMBINE or EXCLUDE breaks stored rows. It is null until
	 * set.
	 */
	@Enumerated(EnumType.STRING)
	private Operator operator;

	/**
	 * Loaded eagerly with the rule, and cascade ALL saves and removes conditions with it. Each
	 * condition's mediationRule must point back here, or its link is not stored.
	 */
	@OneToMany(mappedBy = "mediationRule", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	private Set<MediationRuleDiscriminator> mediationRuleDiscriminators = new HashSet<MediationRuleDiscriminator>();

	@ManyToOne
	@JoinColumn(name = "removed_by")
	private User removedBy;

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public ServiceInstance getServiceInstance() {
		return serviceInstance;
	}

	public void setServiceInstance(ServiceInstance serviceInstance) {
		this.serviceInstance = serviceInstance;
	}

	public ServiceUsageType getServiceUsageType() {
		return serviceUsageType;
	}

	public void setServiceUsageType(ServiceUsageType serviceUsageType) {
		this.serviceUsageType = serviceUsageType;
	}

	public Revision getRevision() {
		return revision;
	}

	public void setRevision(Revision revision) {
		this.revision = revision;
	}

	public BigDecimal getConversionFactor() {
		return conversionFactor;
	}

	public void setConversionFactor(BigDecimal conversionFactor) {
		this.conversionFactor = conversionFactor;
	}

	public boolean isMonthly() {
		return monthly;
	}

	public void setMonthly(boolean monthly) {
		this.monthly = monthly;
	}

	public Operator getOperator() {
		return operator;
	}

	public void setOperator(Operator operator) {
		this.operator = operator;
	}

	/**
	 * Returns the live set, so changes to it change the rule's conditions.
	 */
	public Set<MediationRuleDiscriminator> getMediationRuleDiscriminators() {
		return mediationRuleDiscriminators;
	}

	public void setMediationRuleDiscriminators(Set<MediationRuleDiscriminator> mediationRuleDiscriminators) {
		this.mediationRuleDiscriminators = mediationRuleDiscriminators;
	}

	public User getRemovedBy() {
		return removedBy;
	}

	public void setRemovedBy(User removedBy) {
		this.removedBy = removedBy;
	}

	/**
	 * Whether the rule's usage counts towards the product or is left out of it.
	 */
	public enum Operator {
		COMBINE, EXCLUDE
	}
}
