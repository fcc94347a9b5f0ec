/*
 * Maps one condition of a mediation rule: a service discriminator, a comparison operator and a
 * string value. The condition row owns the link to its rule through the mediation_rule_id column.
 */
package com.galvedex.model;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A condition of a mediation rule: usage counts only when its discriminator equals (or does not equal)
 * the given value.
 */
@Entity
@Table(name = "mediation_rule_discriminators")
public class MediationRuleDiscriminator extends EntityBase {

	private static final long serialVersionUID = 1L;

	/**
	 * The owning side: a condition added to MediationRule's set is linked only when this field is
	 * set.
	 */
	@ManyToOne
	@JoinColumn(name = "mediation_rule_id")
	private MediationRule mediationRule;

	@ManyToOne
	@JoinColumn(name = "service_discriminator_id")
	private ServiceDiscriminator serviceDiscriminator;

	/**
	 * Stored by constant name, so renaming EQUAL_TO or NOT_EQUAL_TO breaks stored rows.
	 */
	@Enumerated(EnumType.STRING)
	private Operator operator;

	/**
	 * Held as a string whatever the discriminator's kind, so numbers are compared in their text
	 * form.
	 */
	private String discriminatorValue;

	public MediationRule getMediationRule() {
		return mediationRule;
	}

	public void setMediationRule(MediationRule mediationRule) {
		this.mediationRule = mediationRule;
	}

	public ServiceDiscriminator getServiceDiscriminator() {
		return serviceDiscriminator;
	}

	public void setServiceDiscriminator(ServiceDiscriminator serviceDiscriminator) {
		this.serviceDiscriminator = serviceDiscriminator;
	}

	public Operator getOperator() {
		return operator;
	}

	public void setOperator(Operator operator) {
		this.operator = operator;
	}

	public String getDiscriminatorValue() {
		return discriminatorValue;
	}

	public void setDiscriminatorValue(String discriminatorValue) {
		this.discriminatorValue = discriminatorValue;
	}

	/**
	 * How the usage's discriminator value is compared with the rule's.
	 */
	public enum Operator {
		EQUAL_TO, NOT_EQUAL_TO
	}
}
