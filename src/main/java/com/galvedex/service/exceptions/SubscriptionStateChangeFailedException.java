/*
 * Unchecked exception, because it extends RuntimeException directly, so methods may throw it
 * without declaring it. Its four constructors mirror those of RuntimeException one for one.
 */
package com.galvedex.service.exceptions;

public class SubscriptionStateChangeFailedException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    
    public SubscriptionStateChangeFailedException() {
        super();
    }
    
    public SubscriptionStateChangeFailedException(String message) {
        super(message);
    }
    
    public SubscriptionStateChangeFailedException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public SubscriptionStateChangeFailedException(Throwable cause) {
        super(cause);
    }

}
