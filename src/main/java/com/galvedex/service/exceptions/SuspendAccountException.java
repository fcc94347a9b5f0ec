/*
 * Exception type under JobException that adds no fields. Each constructor hands its message and
 * cause, where given, unchanged to the JobException constructor with the same signature.
 */
package com.galvedex.service.exceptions;

public class SuspendAccountException extends JobException{

    private static final long serialVersionUID = 1L;
    
    public SuspendAccountException(){
        super();
    }
    
    public SuspendAccountException(String message){
        super(message);
    }

    public SuspendAccountException(String message, Throwable cause) {
        super(message, cause);
    }

    public SuspendAccountException(Throwable cause) {
        super(cause);
    }
}
