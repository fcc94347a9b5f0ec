/*
 * Callback contract for platform events, with one receive overload per event class. Java chooses
 * the overload from the argument's compile-time type, so a caller must hold the event under its
 * concrete type to reach the matching method. Six overloads declare JSONException and
 * UnsupportedEncodingException, and the rest declare no checked exceptions.
 */
package com.pelvaro.cpbm.subscriber;

import com.galvedex.event.AccountConverted;
import com.galvedex.event.CloudServiceActivation;
import com.galvedex.event.CloudServiceEvent;
import com.galvedex.event.CreditCardFraudCheckEvent;
import com.galvedex.event.DepositReceived;
import com.galvedex.event.DeviceFraudDetectionEvent;
import com.galvedex.event.EmailVerified;
import com.galvedex.event.MissingProductEvent;
import com.galvedex.event.PasswordResetRequest;
import com.galvedex.event.PaymentInfoChangeEvent;
import com.galvedex.event.ProvisionResourceFailedEvent;
import com.galvedex.event.ServiceAccountRegisterEvent;
import com.galvedex.event.ServiceUserRegisterEvent;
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
import com.galvedex.event.TrialExpiryWarning;
import com.galvedex.event.TrialSuspended;
import com.galvedex.event.UserCreation;
import com.galvedex.event.UserDeactivateEmail;
import com.galvedex.event.UserDeletion;
import com.galvedex.event.UtilitySubscriptionEvent;
import com.galvedex.event.VerifyEmailRequest;

import java.io.UnsupportedEncodingException;

import org.codehaus.jettison.json.JSONException;

/**
 * Interface for topic subscriber to receive topic events
 * and act on it
 * 
 */
public interface TopicSubscriber {
    /**
     * The tenant activation, lock, suspension and reactivation events, plus subscription creation
     * and user creation, may throw these checked exceptions, which callers must catch or declare.
     */
    void receive(TenantActivation t) throws JSONException,
            UnsupportedEncodingException;

    void receive(TenantLock t) throws JSONException,
            UnsupportedEncodingException;

    void receive(TenantSuspension t) throws JSONException,
            UnsupportedEncodingException;

    /**
     * Unlike the other tenant events, termination declares no checked exceptions, so
     * implementations must handle any JSON or encoding failure internally.
     */
    void receive(TenantTermination t);

    void receive(TenantReactivation t) throws JSONException,
            UnsupportedEncodingException;

    void receive(SubscriptionCreation c) throws JSONException,
            UnsupportedEncodingException;

    /**
     * Deletion and termination of subscriptions declare no checked exceptions, unlike
     * SubscriptionCreation.
     */
    void receive(SubscriptionDeletion c);

    void receive(SubscriptionTermination c);

    void receive(UserCreation c) throws JSONException,
            UnsupportedEncodingException;

    /**
     * User deletion declares no checked exceptions, unlike UserCreation.
     */
    void receive(UserDeletion u);

    void receive(CloudServiceEvent c);

    void receive(SubscriptionChangeEvent sce);

    void receive(UtilitySubscriptionEvent usce);

    void receive(MissingProductEvent mpe);

    void receive(UserDeactivateEmail ude);

    void receive(SubscriptionActivation event);

    void receive(AccountConverted accountConvertedEvent);

    void receive(CreditCardFraudCheckEvent creditCardFraudCheckEvent);

    void receive(TrialExpiryWarning trialExpiryWarning);

    void receive(TrialSuspended trialSuspended);

    void receive(DeviceFraudDetectionEvent deviceFraudDetectionEvent);

    /**
     * From here to the end, none of the overloads declare checked exceptions.
     */
    void receive(
            ProvisionResourceFailedEvent provisionResourceFailedEvent);

    void receive(PasswordResetRequest passwordResetRequest);

    void receive(DepositReceived depositReceived);

    void receive(PaymentInfoChangeEvent paymentInfoChangeEvent);

    void receive(VerifyEmailRequest verifyEmailRequest);

    void receive(EmailVerified emailVerified);

    void receive(ServiceUserRegisterEvent serviceUserRegisterEvent);

    void receive(ServiceAccountRegisterEvent serviceAccountRegisterEvent);

    /**
     * Adding an event type means adding an overload here, and every implementation must then
     * implement it.
     */
    void receive(CloudServiceActivation cloudServiceActivation);
}
