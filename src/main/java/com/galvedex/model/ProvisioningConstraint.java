package com.galvedex.model;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A constraint on where a bundle can be provisioned: a component (discriminator) name and a value that
 * the bundle includes or excludes, from one revision of the reference price book on.
 */
@Entity
@Table(name = "provisioning_constraints")
public class ProvisioningConstraint extends EntityBase {

	private static final long serialVersionUID = 1L;

	@ManyToOne
	@JoinColumn(name = "product_bundle_id")
	private ProductBundle productBundle;

	/**
	 * The reference price book revision from which the constraint applies.
	 */
	@ManyToOne
	@JoinColumn(name = "revision_id")
	private Revision revision;

	/**
	 * Together with value, this names what the bundle is tied to. For example, an INCLUDES
	 * constraint admits that value for the component, and an EXCLUDES constraint shuts it out.
	 */
	private String componentName;

	private String value;

	/**
	 * Stored by constant name, so renaming INCLUDES or EXCLUDES breaks stored rows.
	 */
	@Enumerated(EnumType.STRING)
	private AssociationType association;

	@ManyToOne
	@JoinColumn(name = "removed_by")
	private User removedBy;

	public ProductBundle getProductBundle() {
		return productBundle;
	}

	public void setProductBundle(ProductBundle productBundle) {
		this.productBundle = productBundle;
	}

	public Revision getRevision() {
		return revision;
	}

	public void setRevision(Revision revision) {
		this.revision = revision;
	}

	public String getComponentName() {
		return componentName;
	}

	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public AssociationType getAssociation() {
		return association;
	}

	public void setAssociation(AssociationType association) {
		this.association = association;
	}

	public User getRemovedBy() {
		return removedBy;
	}

	public void setRemovedBy(User removedBy) {
		this.removedBy = removedBy;
	}

	/**
	 * Whether the constraint admits or shuts out its value.
	 */
	public enum AssociationType {
		INCLUDES, EXCLUDES
	}
}
