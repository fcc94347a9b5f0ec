package com.galvedex.internal.service;

import com.galvedex.model.User;

/**
 * The service tracks the User responsible to the current action at runtime. For regular calls, we use the following approximation:
 * authenticated user = subject = actor
 * 
 * However, the actor of an action may be someone else in the following scenarii:
 * 
 * - admin/user impersonnate (effective user)
 * - portal reflexivity, e.g view page A issue service call to load resources for rendering page B (store a user in the non-authenticated context for the duration of the service call), 
 * - billing system processing a bill act on behalf of a given account (store account in the non-authenticated context for the duration of the event)
 * 
 */
public interface ActorService {

    /**
     * Return effective User for security check, i.e. service call over portal reflexivity are overriden by the delegate actor or effective user if defined
     * 
     * @return the user
     */
    public User getActor();

    /**
     * Delegate Actor is an alternate context permitting to run calls with a different identity
     * This is only effective if effective user is not set. 
     * If effective user is present, the call always use the effectiveUser instead
     * If both effectiveUser and delegateUser are absent, getActor will return authenticated
     * @return user delegateActor or null;
     */
    public User getDelegateActor();

    /**
     * Set delegate actor for the current thread
     * 
     * @param actor
     */
    public void setDelegateActor(User actor);

    /**
     * A holder for the user that a delegated call acts as.
     */
    public static interface DelegateActor {
        void setActor(User u);

        User getActor();
    }
}
