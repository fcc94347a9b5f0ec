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
 * Base class whose handlers all do nothing. Subclasses override only the events they care about,
 * and every other event is received and dropped without error.
 */
public abstract class AbstractTopicSubscriber implements TopicSubscriber {

    /* (non-Javadoc)
     * @see com.pelvaro.cpbm.subscriber.TopicSubscriber#receive(com.galvedex.event.TenantActivation)
     */
    @Override
    public void receive(TenantActivation event) throws JSONException, UnsupportedEncodingException {
        // To learn how to receive TenantActivation event, read the Implementation Guide 
        // on how to write Extensions.

    }

    @Override
    public void receive(TenantLock event) throws JSONException, UnsupportedEncodingException {

    }

    /** 
     * @see com.pelvaro.cpbm.subscriber.TopicSubscriber#receive(com.galvedex.event.TenantSuspension)
     */
    @Override
    public void receive(TenantSuspension event) throws JSONException, UnsupportedEncodingException {
        // To learn how to receive TenantSuspension event, read the Implementation Guide
        // on how to write Extensions.

    }

    /**
     * @see com.pelvaro.cpbm.subscriber.TopicSubscriber#receive(com.galvedex.event.TenantTermination)
     */
    @Override
    public void receive(TenantTermination event) {
        // To learn how to receive TenantTermination event, read the Implementation Guide
        // on how to write Extensions.

    }

    @Override
    public void receive(TenantReactivation event) throws JSONException, UnsupportedEncodingException {
    }

    @Override
    public void receive(SubscriptionCreation event) throws JSONException, UnsupportedEncodingException {
        // To learn how to provision services after SubscriptionCreation, read the Implementation Guide
        // on how to write Extensions.

    }

    /**
     * Also declares no checked exceptions, as the interface requires, so overrides must handle
     * JSON and encoding errors themselves.
     */
    @Override
    public void receive(SubscriptionDeletion event) {
        // To learn how to delete services after SubscriptionDeletion, read the Implementation Guide
        // on how to write Extensions.

    }

    @Override
    public void receive(SubscriptionTermination event) {
        // To learn how to terminate services after SubscriptionTermination, read the Implementation Guide
        // on how to write Extensions.
    }

    @Override
    public void receive(UserCreation event) throws JSONException, UnsupportedEncodingException {
        // To receive UserCreation event read the Implementation Guide on how to write Extensions.
    }

    @Override
    public void receive(UserDeletion event) {
        // To receive UserDeletion event read the Implementation Guide on how to write Extensions.

    }

    @Override
    public void receive(CloudServiceEvent event) {
        // To learn events for cloud services, read the Implementation Guide on how to write Extensions.

    }

    @Override
    public void receive(SubscriptionChangeEvent event) {
        // To learn events for subscriptions, read the Implementation Guide on how to write Extensions.

    }

    @Override
    public void receive(UtilitySubscriptionEvent event) {
    }

    @Override
    public void receive(MissingProductEvent event) {
        // Work flow event notification for missing product at event server.
    }

    @Override
    public void receive(UserDeactivateEmail event) {
        // Work flow event notification for user deactivation at event server.
    }

    @Override
    public void receive(SubscriptionActivation event) {
        // Work flow event notification for subscription activation at event server.
    }

    @Override
    public void receive(AccountConverted event) {
        // Work flow event notification for account converted event at event server.
    }

    @Override
    public void receive(CreditCardFraudCheckEvent event) {
        // Work flow event notification for credit card fraud check at event server.
    }
    
    @Override
    public void receive(TrialExpiryWarning event) {
        // Work flow event notification for trial expiring soon at event server.
    }
    
    @Override
    public void receive(TrialSuspended event) {
        // Work flow event notification for trial suspended at event server.
    }

    @Override
    public void receive(DeviceFraudDetectionEvent event) {
        // Work flow event notification for fraud,at event server.    
    }

	@Override
	public void receive(ProvisionResourceFailedEvent event) {
	}

    @Override
    public void receive(PasswordResetRequest event) {
        // Work flow event notification for password reset at event server.
    }

	@Override
	public void receive(DepositReceived event) {
		
	}

	@Override
	public void receive(PaymentInfoChangeEvent event) {
		
	}

	@Override
	public void receive(EmailVerified event) {
		
	}

	@Override
	public void receive(VerifyEmailRequest event) {
		// Work flow event notification for verifying email for user at the event server.
		
	}

	@Override
	public void receive(ServiceUserRegisterEvent event) {
		
	}

	@Override
	public void receive(ServiceAccountRegisterEvent event) {
		
	}

	
    @Override
    public void receive(CloudServiceActivation event) {
        // Work flow event notification for Platform Cloud/Oss Service Activation.
    }
    
}
