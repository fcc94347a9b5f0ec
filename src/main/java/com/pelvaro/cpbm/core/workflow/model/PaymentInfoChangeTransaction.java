/*
 * Records a request to change a tenant's payment information by keeping the tenant's current value
 * and the requested one, each passed through the inherited encrypt before it is stored and through
 * decrypt when it is read. complete() applies the change by writing the decrypted target onto the
 * tenant's extra information and stamping the change date. The tenant is held both in a lazily
 * loaded join column here and in the superclass, through setTenant. Both constructors mark the
 * transaction as tenant scoped.
 */
package com.pelvaro.cpbm.core.workflow.model;

import com.galvedex.model.Tenant;

import java.util.Date;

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
 * Rows of this type are told apart from other BusinessTransaction rows by the paymentInfoChange
 * discriminator value, and the Hibernate second-level cache may serve them without strict locking.
 */
@Entity
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@DiscriminatorValue("paymentInfoChange")
public class PaymentInfoChangeTransaction extends BusinessTransaction {
    private static final long serialVersionUID = 1L;

    /**
     * Required and fixed once inserted, since the join column cannot be updated; the tenant is
     * loaded only when first accessed.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "discriminator_id", nullable = false, updatable = false)
    @NotNull
    private Tenant tenant;

    @Column(name = "payment_info_initial")
    private String paymentInfoInitial;

    @Column(name = "payment_info_target")
    private String paymentInfo;

    public PaymentInfoChangeTransaction() {
        this.setScope(Scope.TENANT);
    }

    public PaymentInfoChangeTransaction(Tenant tenant, String paymentInfo) {
        // Captures the tenant's payment info at construction as the initial value, so the tenant
        // and its extra information must be non-null here; setTenant runs afterwards and also
        // hands the tenant to the superclass.
        this.setPaymentInfoInitial(tenant.getTenantExtraInformation().getPaymentInfo());
        this.setPaymentInfo(paymentInfo);
        this.setTenant(tenant);
        this.setScope(Scope.TENANT);
    }

    @Override
    public Tenant getTenant() {
        return tenant;
    }

    @Override
    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
        super.setTenant(tenant);
    }

    /**
     * @return the paymentInfoInitial
     */
    public String getPaymentInfoInitial() {
        // The column holds what encrypt produced, and this getter decrypts on each call, so
        // callers never see the stored form.
        return this.decrypt(paymentInfoInitial);
    }

    /**
     * @param paymentInfoInitial
     *            the paymentInfoInitial to set
     */
    public void setPaymentInfoInitial(String paymentInfoInitial) {
        this.paymentInfoInitial = this.encrypt(paymentInfoInitial);
    }

    /**
     * @return the paymentInfo
     */
    public String getPaymentInfo() {
        return decrypt(paymentInfo);
    }

    /**
     * @param paymentInfo
     *            the paymentInfo to set
     */
    public void setPaymentInfo(String paymentInfo) {
        this.paymentInfo = this.encrypt(paymentInfo);
    }

    @Override
    public void complete() {
        // Uses the decrypted target and the current time; the initial value is left untouched, so
        // the transaction still shows what was replaced.
        tenant.getTenantExtraInformation().setPaymentInfo(this.getPaymentInfo());
        tenant.getTenantExtraInformation().setPaymentInfoEffectiveChangeDate(new Date());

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
        result = prime * result + ((paymentInfoInitial == null) ? 0 : paymentInfoInitial.hashCode());
        result = prime * result + ((paymentInfo == null) ? 0 : paymentInfo.hashCode());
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
        final PaymentInfoChangeTransaction other = (PaymentInfoChangeTransaction) obj;
        if (paymentInfoInitial == null) {
            if (other.paymentInfoInitial != null)
                return false;
        } else if (!paymentInfoInitial.equals(other.paymentInfoInitial))
            return false;
        if (paymentInfo == null) {
            if (other.paymentInfo != null)
                return false;
        } else if (!paymentInfo.equals(other.paymentInfo))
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
     * @see com.pelvaro.cpbm.core.workflow.model.BusinessTransaction#toString()
     */
    @Override
    public String toString() {
        // Prints the stored encrypt output of both values, not the decrypted text.
        return super.toString() + " :PaymentInfoChangeTransaction [tenant=" + tenant + ", paymentInfoInitial="
                + paymentInfoInitial + ", paymentInfoTarget=" + paymentInfo + "]";
    }

}
