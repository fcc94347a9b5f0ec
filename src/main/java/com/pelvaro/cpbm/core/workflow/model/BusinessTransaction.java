package com.pelvaro.cpbm.core.workflow.model;

import com.galvedex.model.EntityBase;
import com.galvedex.model.Tenant;
import com.galvedex.utils.CryptoUtils;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A change of the portal's data that runs as a workflow (tasks may have to be done before it
 * completes). Each kind is a subclass stored in this one table and told apart by its discriminator
 * value, which is also the name of its Type.
 */
@Entity
@Table(name = "business_transactions")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "type", discriminatorType = DiscriminatorType.STRING)
public abstract class BusinessTransaction extends EntityBase {

    private static final long serialVersionUID = 1L;

    /** The kinds of transaction, named as their discriminator values. */
    public enum Type {
        /**
         * Constant names must match the subclasses' discriminator values exactly, because getType
         * looks the constant up by that text.
         */
        tenantStateChange, tenantAccountTypeConversion, paymentInfoChange, subscriptionActivation
    }

    public enum State {
        /**
         * The service sets an ended transaction's state to null, since neither constant fits it.
         */
        NEW, RUNNING
    }

    /** Whose matter the transaction is: a tenant's or one of its users'. */
    public enum Scope {
        TENANT, USER
    }

    @ManyToOne
    @JoinColumn(name = "tenant_id")
    private Tenant tenant;

    @Enumerated(EnumType.STRING)
    private State state;

    @Enumerated(EnumType.STRING)
    private Scope scope;

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public Scope getScope() {
        return scope;
    }

    public void setScope(Scope scope) {
        this.scope = scope;
    }

    /**
     * The type named by the subclass's discriminator value.
     */
    public Type getType() {
        // Every concrete subclass needs @DiscriminatorValue. Without it this throws a
        // NullPointerException, and a value that names no Type throws IllegalArgumentException. A
        // Hibernate proxy's class carries no such annotation, so call this only on the real
        // object.
        return Type.valueOf(getClass().getAnnotation(DiscriminatorValue.class).value());
    }

    /**
     * Applies the change to the data it is about.
     */
    public abstract void complete();

    /**
     * Encrypts a value for storing, with the portal's field encryption key.
     */
    protected String encrypt(String value) {
        // Null passes through without calling CryptoUtils, so a missing value stays null.
        return value == null ? null : CryptoUtils.encrypt(value, CryptoUtils.keyGenerationSeed);
    }

    /**
     * Null passes through. The seed must match the one encrypt uses, or stored values cannot be
     * read back.
     */
    protected String decrypt(String value) {
        return value == null ? null : CryptoUtils.decrypt(value, CryptoUtils.keyGenerationSeed);
    }

    @Override
    public String toString() {
        // Calls getType, so it has the same need for the discriminator annotation.
        return "BusinessTransaction [id=" + getId() + ", type=" + getType() + ", state=" + state + ", scope=" + scope
                + "]";
    }
}
