/*
 * Records a move of a subscription from one state to a target state, along with whether
 * provisioning was done. The constructor copies the subscription's tenant into the superclass and
 * marks the transaction user scoped. complete() then sets the subscription to the target state and
 * stamps its activation date with the current time. The subscription is fetched eagerly each time
 * this transaction is loaded.
 */
package com.pelvaro.cpbm.core.workflow.model;

import com.galvedex.model.Subscription;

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

@Entity
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@DiscriminatorValue("subscriptionActivation")
public class SubscriptionActivationTransaction extends BusinessTransaction {

    private static final long serialVersionUID = 1L;

    /**
     * Required and fixed once inserted; eager fetching loads the subscription together with the
     * transaction, and both complete() and toString() dereference it.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "discriminator_id", nullable = false, updatable = false)
    @NotNull
    private Subscription             subscription;

    @Column(name = "discriminator_initial_state")
    private Subscription.State       subscriptionInitialState;

    @Column(name = "discriminator_target_state")
    private Subscription.State       subscriptionTargetState;

    /**
     * Kept as the text true or false rather than as a boolean; it starts as false and only
     * setIsProvisioned changes it.
     */
    @Column(name = "payment_info_initial")
    private String                   isProvisioned                  = "false";



    public SubscriptionActivationTransaction() {
        this.setScope(Scope.USER);
    }

    public SubscriptionActivationTransaction(Subscription subscription, Subscription.State subscriptionIntialState, Subscription.State subscriptionTargetState, boolean isProvisioned) {
        this.subscription = subscription;
        this.subscriptionInitialState = subscriptionIntialState;
        this.subscriptionTargetState = subscriptionTargetState;
        this.setScope(Scope.USER);
        // The subscription must be non-null here, since its tenant is read to fill the superclass.
        this.setTenant(subscription.getTenant());
        this.setIsProvisioned(isProvisioned);
    }

    public Subscription getSubscription() {
        return subscription;
    }

    public void setSubscription(Subscription subscription) {
        this.subscription = subscription;
    }

    public Subscription.State getSubscriptionInitialState() {
        return subscriptionInitialState;
    }

    public void setSubscriptionInitialState(Subscription.State subscriptionIntialState) {
        this.subscriptionInitialState = subscriptionIntialState;
    }

    public Subscription.State getSubscriptionTargetState() {
        return subscriptionTargetState;
    }

    public void setSubscriptionTargetState(Subscription.State subscriptionTargetState) {
        this.subscriptionTargetState = subscriptionTargetState;
    }

    public boolean isProvisioned() {
        // Only the exact string true counts; a stored false, or any other text, yields false.
        return isProvisioned.equals("true");
    }

    public void setIsProvisioned(boolean isProvisioned) {
        this.isProvisioned = isProvisioned ? "true" : "false";
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        // Mixes the subscription and both states into the superclass hash; the provisioned flag
        // takes part in neither this nor equals.
        int result = super.hashCode();
        result = prime * result + ((subscription == null) ? 0 : subscription.hashCode());
        result = prime * result + ((subscriptionInitialState == null) ? 0 : subscriptionInitialState.hashCode());
        result = prime * result + ((subscriptionTargetState == null) ? 0 : subscriptionTargetState.hashCode());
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
        final SubscriptionActivationTransaction other = (SubscriptionActivationTransaction) obj;
        if (subscription == null) {
            if (other.subscription != null)
                return false;
        } else if (!subscription.equals(other.subscription))
            return false;
        // States are compared by reference, so two null states match.
        if (subscriptionInitialState != other.subscriptionInitialState)
            return false;
        if (subscriptionTargetState != other.subscriptionTargetState)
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
        return super.toString() + " :SubscriptionStateChangeTransaction [subscriptionId=" + this.subscription.getId()
                + ", subscriptionIntialState=" + subscriptionInitialState + ", subscriptionTargetState="
                + subscriptionTargetState + "]";
    }


    @Override
    public void complete() {
        // Moves the subscription straight to the target state without checking it against the
        // initial state, and sets the activation date to now even if one was set before.
        subscription.setState(subscriptionTargetState);
        subscription.setActivationDate(new Date());
    }


}
