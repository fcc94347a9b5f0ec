/*
 * Persists a tenant's account type change as a BusinessTransaction row with discriminator
 * tenantAccountTypeConversion and tenant scope. The full constructor records the tenant's current
 * account type as the initial state, next to the requested target type. Payment information passes
 * through the inherited encrypt and decrypt methods. Equality and hashing extend the base class
 * result with the tenant and both account types.
 */
package com.pelvaro.cpbm.core.workflow.model;

import com.galvedex.model.AccountType;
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

@Entity
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@DiscriminatorValue(value = "tenantAccountTypeConversion")
public class TenantAccountTypeConversionTransaction extends BusinessTransaction {

    private static final long serialVersionUID = 1L;

    /**
     * Loaded lazily, and fixed once written because its join column is not updatable.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "discriminator_id", nullable = false, updatable = false)
    @NotNull
    private Tenant tenant;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "discriminator_initial_state", nullable = false)
    private AccountType accountTypeInitial;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "discriminator_target_state", nullable = false)
    private AccountType accountType;
    /**
     * Holds the value returned by encrypt, not the argument given to setPaymentInfo.
     */
    @Column(name = "payment_info_target")
    private String paymentInfo;

    /**
     * No-argument constructor for JPA. It sets only the scope and leaves the other fields null.
     */
    public TenantAccountTypeConversionTransaction() {
        this.setScope(Scope.TENANT);
    }

    /**
     * The tenant must be non-null, because its current account type is read here. setTenant runs
     * first, so both this class and the base class hold the tenant.
     */
    public TenantAccountTypeConversionTransaction(Tenant tenant,
            AccountType accountType, String paymentInfo) {
        this.setTenant(tenant);
        this.accountTypeInitial = tenant.getAccountType();
        this.accountType = accountType;
        this.setScope(Scope.TENANT);
        this.setPaymentInfo(paymentInfo);
    }

    @Override
    public Tenant getTenant() {
        return tenant;
    }

    @Override
    public void setTenant(Tenant tenant) {
        // Both the local field, mapped to discriminator_id, and the base class receive the tenant.
        this.tenant = tenant;
        super.setTenant(tenant);
    }

    public AccountType getAccountTypeInitial() {
        return accountTypeInitial;
    }

    public void setAccountTypeInitial(AccountType accountTypeInitial) {
        this.accountTypeInitial = accountTypeInitial;
    }

    public AccountType getAccountType() {
        return accountType;
    }

    public void setAccountType(AccountType accountType) {
        this.accountType = accountType;
    }

    public String getPaymentInfo() {
        // Decrypts the stored value on each read.
        return this.decrypt(paymentInfo);
    }

    public void setPaymentInfo(String paymentInfo) {
        this.paymentInfo = this.encrypt(paymentInfo);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // paymentInfo is left out of the hash. Example: with base hash h and all three fields
        // null, the result is 31*31*31*h = 29791*h.
        int result = super.hashCode();
        result = prime * result
                + ((accountType == null) ? 0 : accountType.hashCode());
        result = prime
                * result
                + ((accountTypeInitial == null) ? 0 : accountTypeInitial
                        .hashCode());
        result = prime * result + ((tenant == null) ? 0 : tenant.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The base class check runs first, so differing base state decides the result before the
        // fields here are compared. paymentInfo is not compared.
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        TenantAccountTypeConversionTransaction other = (TenantAccountTypeConversionTransaction) obj;
        if (accountType == null) {
            if (other.accountType != null)
                return false;
        } else if (!accountType.equals(other.accountType))
            return false;
        if (accountTypeInitial == null) {
            if (other.accountTypeInitial != null)
                return false;
        } else if (!accountTypeInitial.equals(other.accountTypeInitial))
            return false;
        if (tenant == null) {
            if (other.tenant != null)
                return false;
        } else if (!tenant.equals(other.tenant))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // paymentInfo is left out of the text.
        return "TenantAccountTypeConversionTransaction [tenant=" + tenant
                + ", accountTypeInitial=" + accountTypeInitial
                + ", accountType=" + accountType + ", toString()="
                + super.toString() + "]";
    }

	@Override
	public void complete() {
	}

}
