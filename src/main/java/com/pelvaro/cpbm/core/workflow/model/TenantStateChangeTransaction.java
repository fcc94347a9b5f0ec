package com.pelvaro.cpbm.core.workflow.model;

import com.galvedex.model.Tenant;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A business transaction that moves a tenant from an initial state to a target state.
 */
@Entity
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@DiscriminatorValue("tenantStateChange")
public class TenantStateChangeTransaction extends BusinessTransaction {

    /**
     * Fixed version id for the serialized form, so instances stay readable by builds that share
     * this class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Loaded eagerly with the transaction and required; the column is not updatable, so a tenant
     * set after the first insert is never written back.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "discriminator_id", nullable = false, updatable = false)
    @NotNull
    private Tenant tenant;

    @Column(name = "discriminator_initial_state")
    private Tenant.State tenantInitialState;

    @Column(name = "discriminator_target_state")
    private Tenant.State tenantTargetState;

    /**
     * Default constructor
     */
    public TenantStateChangeTransaction() {
        super();
        // Both constructors set TENANT scope, so every instance of this type is tenant-scoped.
        this.setScope(Scope.TENANT);
    }

    /**
     * Constructor with all the required fields.
     * 
     * @param tenant
     *            : tenant whose state is changed.
     * @param tenantInitialState
     *            : state of the tenant before the change.
     * @param tenantTargetState
     *            : state of the tenant after the change.
     */
    public TenantStateChangeTransaction(Tenant tenant, Tenant.State tenantInitialState,
            Tenant.State tenantTargetState) {

        this.tenant = tenant;
        this.tenantInitialState = tenantInitialState;
        this.tenantTargetState = tenantTargetState;
        this.setScope(Scope.TENANT);
        // Also stored on the superclass so the inherited tenant matches this field; getTenant
        // returns the field here, not the inherited value.
        super.setTenant(tenant);
    }

    /**
     * @return the tenant
     */
    @Override
    public Tenant getTenant() {
        return tenant;
    }

    /**
     * @param tenant
     *            the tenant to set
     */
    @Override
    public void setTenant(Tenant tenant) {
        // Updates both copies together so they cannot diverge.
        this.tenant = tenant;
        super.setTenant(tenant);
    }

    /**
     * @return the tenantInitialState
     */
    public Tenant.State getTenantInitialState() {
        return tenantInitialState;
    }

    /**
     * @param tenantInitialState
     *            the tenantInitialState to set
     */
    public void setTenantInitialState(Tenant.State tenantInitialState) {
        this.tenantInitialState = tenantInitialState;
    }

    /**
     * @return the tenantTargetState
     */
    public Tenant.State getTenantTargetState() {
        return tenantTargetState;
    }

    /**
     * @param tenantTargetState
     *            the tenantTargetState to set
     */
    public void setTenantTargetState(Tenant.State tenantTargetState) {
        this.tenantTargetState = tenantTargetState;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Uses the same fields as equals, so equal instances hash alike; null fields add 0.
        result = prime * result + ((tenant == null) ? 0 : tenant.hashCode());
        result = prime * result + ((tenantInitialState == null) ? 0 : tenantInitialState.hashCode());
        result = prime * result + ((tenantTargetState == null) ? 0 : tenantTargetState.hashCode());
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        // An exact class match rather than instanceof, so a subclass instance is never equal to
        // this type.
        if (getClass() != obj.getClass()) {
            return false;
        }
        TenantStateChangeTransaction other = (TenantStateChangeTransaction) obj;
        if (tenant == null) {
            if (other.tenant != null) {
                return false;
            }
        } else if (!tenant.equals(other.tenant)) {
            return false;
        }
        // The states are enums, so comparing by identity is enough and handles nulls.
        if (tenantInitialState != other.tenantInitialState) {
            return false;
        }
        if (tenantTargetState != other.tenantTargetState) {
            return false;
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(super.toString());
        builder.append(" :");
        builder.append("TenantStateChangeTransaction [");
        builder.append("tenantId=");
        // Needs a tenant; a null tenant throws NullPointerException here.
        builder.append(tenant.getId());
        builder.append(", ");
        builder.append("tenantInitialState=");
        builder.append(tenantInitialState);
        builder.append(", ");
        builder.append("tenantTargetState=");
        builder.append(tenantTargetState);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Moves the tenant to the target state on completion of the transaction.
     */
    @Override
    public void complete() {
        // Sets the target state without checking that the tenant is still in the initial state; a
        // null target state is passed through unchanged.
        this.tenant.setState(this.tenantTargetState);
    }

}
