/*
 * Contract for provisioning, destroying, validating and updating a Subscription, where validate
 * returns a boolean result.
 */
package com.pelvaro.cpbm.platform.spi;

import com.galvedex.model.Subscription;


public interface SubscriptionLifecycleHandler {

    public void provision(Subscription sub);

    public void destroy(Subscription sub);

    public boolean validate(Subscription sub);

    public void update(Subscription sub);

}
