/*
 * Unchecked exception that extends RuntimeException, so any method may throw it without declaring
 * it. All four constructors delegate directly to RuntimeException.
 */
package com.galvedex.service.exceptions;

public class TrialMaxAccountReachedException extends RuntimeException {

    public TrialMaxAccountReachedException() {
        super();
    }

    public TrialMaxAccountReachedException(String message) {
        super(message);
    }

    public TrialMaxAccountReachedException(String message, Throwable cause) {
        super(message, cause);
    }

    public TrialMaxAccountReachedException(Throwable cause) {
        super(cause);
    }

}
