/*
 * Declares the callbacks through which a subscriber receives platform events, with one receive
 * overload per event type. The types cover the tenant lifecycle, the subscription lifecycle, and
 * user and cloud service events. Java picks the overload from the argument's declared type at
 * compile time, not from its runtime class.
 */
package com.pelvaro.cpbm.subscriber;

import com.galvedex.event.CloudServiceEvent;
import com.galvedex.event.MissingProductEvent;
import com.galvedex.event.SubscriptionActivation;
import com.galvedex.event.SubscriptionChangeEvent;
import com.galvedex.event.SubscriptionCreation;
import com.galvedex.event.SubscriptionDeletion;
import com.galvedex.event.SubscriptionTermination;
import com.galvedex.event.TenantActivation;
import com.galvedex.event.TenantLock;
import com.galvedex.event.TenantReactivation;
import com.galvedex.event.TenantSuspension;
import com.galvedex.event.TenantTermination;
import com.galvedex.event.UserCreation;
import com.galvedex.event.UserDeactivateEmail;
import com.galvedex.event.UserDeletion;
import com.galvedex.event.UtilitySubscriptionEvent;

import java.io.UnsupportedEncodingException;

import org.codehaus.jettison.json.JSONException;

public interface TopicSubscriber {

    /**
     * Only six overloads declare the checked JSONException and UnsupportedEncodingException:
     * tenant activation, lock, suspension and reactivation, subscription creation and user
     * creation. Implementations of the other overloads may not throw those checked exceptions.
     */
    public abstract void receive(TenantActivation tenantActivation) throws JSONException, UnsupportedEncodingException;

    public abstract void receive(TenantLock tenantLock) throws JSONException, UnsupportedEncodingException;

    public abstract void receive(TenantSuspension tenantSuspension) throws JSONException, UnsupportedEncodingException;

    /**
     * Declares no checked exceptions, so an implementation must handle any JSON or encoding
     * failure itself instead of rethrowing it as checked.
     */
    public abstract void receive(TenantTermination tenantTermination);

    public abstract void receive(TenantReactivation tenantReactivation) throws JSONException, UnsupportedEncodingException;

    public abstract void receive(SubscriptionCreation subscriptionCreation) throws JSONException, UnsupportedEncodingException;

    public abstract void receive(SubscriptionDeletion subscriptionDeletion);

    public abstract void receive(SubscriptionTermination subscriptionTermination);

    public abstract void receive(UserCreation userCreation) throws JSONException, UnsupportedEncodingException;

    public abstract void receive(UserDeletion userDeletion);

    public abstract void receive(CloudServiceEvent event);

    public abstract void receive(SubscriptionChangeEvent event);

    public abstract void receive(UtilitySubscriptionEvent event);

    public abstract void receive(MissingProductEvent event);

    public abstract void receive(UserDeactivateEmail event);

    public abstract void receive(SubscriptionActivation subscriptionActivation);

}
