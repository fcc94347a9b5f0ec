/*
 * ServiceException subtype whose four constructors forward message and cause unchanged.
 */
package com.galvedex.service.exceptions;

public class CloudServiceEnableException extends ServiceException {
    
    /**
     * An explicit value stops the JVM deriving a version from the class shape, which would change
     * with edits.
     */
    private static final long serialVersionUID = 1L;
    
    public CloudServiceEnableException() {
        super();
    }
    
    public CloudServiceEnableException(String msg) {
        super(msg);    
    }  
    
    public CloudServiceEnableException(String message, Throwable cause) {
        super(message, cause);
    }

    public CloudServiceEnableException(Throwable cause) {
        super(cause);
    }

}
