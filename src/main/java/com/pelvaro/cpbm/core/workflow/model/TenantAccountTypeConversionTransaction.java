/*
 * Records a conversion of a tenant from its current account type to a new one, together with
 * payment information that is passed through the inherited encrypt before it is stored. The
 * constructor stores the tenant both here and in the superclass, then captures the tenant's
 * account type at that moment as the initial type, so the pair of types fixes where the conversion
 * starts and where it should end. Both constructors mark the transaction as tenant scoped.
 * Equality and hashing add the tenant and both types to the superclass result and leave the
 * payment information out.
 */
package com.pelvaro.cpbm.core.workflow.model;

import com.galvedex.model.AccountType;
import com.galvedex.model.Tenant;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@DiscriminatorValue("tenantAccountTypeConversion")
public class TenantAccountTypeConversionTransaction extends BusinessTransaction {

    private static final long serialVersionUID = 1L;

    /**
     * Required and fixed once inserted; unlike the two account types, this join column cannot be
     * changed by an update.
     */
    @ManyToOne
    @JoinColumn(name = "discriminator_id", nullable = false, updatable = false)
    @NotNull
    private Tenant         tenant;

    /**
     * Both account types are references to AccountType rows, and neither column may be null, so
     * both must be set before the transaction is saved.
     */
    @ManyToOne
    @JoinColumn(name = "discriminator_initial_state", nullable = false)
    private AccountType          accountTypeInitial;

    @ManyToOne
    @JoinColumn(name = "discriminator_target_state", nullable = false)
    private AccountType          accountType;

    @Column(name = "payment_info_target")
    private String               paymentInfo;

    public TenantAccountTypeConversionTransaction() {
        this.setScope(Scope.TENANT);
    }

    public TenantAccountTypeConversionTransaction(Tenant tenant, AccountType accountType, String paymentInfo) {
        // setTenant also passes the tenant to the superclass; the tenant must be non-null because
        // the next line reads its current account type, which becomes the starting point of the
        // conversion.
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
        // Keeps the local field and the superclass's tenant in step; getTenant returns the local
        // one.
        this.tenant = tenant;
        super.setTenant(tenant);
    }

    /**
     * @return the accountTypeInitial
     */
    public AccountType getAccountTypeInitial() {
        return accountTypeInitial;
    }

    /**
     * @param accountTypeInitial
     *            the accountTypeInitial to set
     */
    public void setAccountTypeInitial(AccountType accountTypeInitial) {
        this.accountTypeInitial = accountTypeInitial;
    }

    /**
     * @return the accountType
     */
    public AccountType getAccountType() {
        return accountType;
    }

    /**
     * @param accountType
     *            the accountType to set
     */
    public void setAccountType(AccountType accountType) {
        this.accountType = accountType;
    }
    
    /**
     * @return the paymentInfo
     */
    public String getPaymentInfo() {
        // Decrypts on every read; the column holds only what encrypt returned, because the
        // constructor fills it through setPaymentInfo.
        return decrypt(paymentInfo);
    }

    /**
     * @param paymentInfo
     *            the paymentInfo to set
     */
    public void setPaymentInfo(String paymentInfo) {
        this.paymentInfo = encrypt(paymentInfo);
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
        // Payment info is left out, so two transactions that differ only in payment info are equal
        // and hash alike.
        result = prime * result + ((accountType == null) ? 0 : accountType.hashCode());
        result = prime * result + ((accountTypeInitial == null) ? 0 : accountTypeInitial.hashCode());
        result = prime * result + ((tenant == null) ? 0 : tenant.hashCode());
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        final TenantAccountTypeConversionTransaction other = (TenantAccountTypeConversionTransaction) obj;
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

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Puts the superclass text at the end, labelled toString().
        return "TenantAccountTypeConversionTransaction [tenant=" + tenant + ", accountTypeInitial="
                + accountTypeInitial + ", accountType=" + accountType + ", toString()=" + super.toString() + "]";
    }

    @Override
    public void complete() {
    }

    
}
