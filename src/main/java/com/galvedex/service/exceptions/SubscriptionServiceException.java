/*
 * Exception type under ServiceException with only a no-argument form and a message form, so no
 * cause can be attached through these constructors.
 */
package com.galvedex.service.exceptions;

public class SubscriptionServiceException extends ServiceException {
    private static final long serialVersionUID = -4511306400171684860L;
    
    public SubscriptionServiceException() {
        super();
    }
    
    public SubscriptionServiceException(String message) {
        super(message);
    }

}
