/*
 * Checked exception, a direct Exception subclass, so callers must handle or declare it; its four
 * constructors pass message and cause to the parent as given.
 */
package com.galvedex.service.exceptions;

public class ProvisionResourceFailedException extends Exception {

    /**
     * Pinning the version avoids a JVM-computed one that shifts whenever the class shape changes.
     */
    private static final long serialVersionUID = -4511306400171684860L;

    public ProvisionResourceFailedException() {
        super();
    }

    public ProvisionResourceFailedException(String msg) {
        super(msg);
    }

    public ProvisionResourceFailedException(String msg, Throwable t) {
        super(msg, t);
    }

    public ProvisionResourceFailedException(Throwable t) {
        super(t);
    }
}
