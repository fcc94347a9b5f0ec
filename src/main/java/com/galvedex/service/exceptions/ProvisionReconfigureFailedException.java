/*
 * Checked exception extending Exception directly, so throwing methods must declare it; its
 * constructors forward message and cause unchanged.
 */
package com.galvedex.service.exceptions;

public class ProvisionReconfigureFailedException extends Exception {

    /**
     * A fixed serialVersionUID keeps serialized copies readable after compatible class edits.
     */
    private static final long serialVersionUID = -4511306400171684860L;

    public ProvisionReconfigureFailedException() {
        super();
    }

    public ProvisionReconfigureFailedException(String msg) {
        super(msg);
    }

    public ProvisionReconfigureFailedException(String msg, Throwable t) {
        super(msg, t);
    }

    public ProvisionReconfigureFailedException(Throwable t) {
        super(t);
    }
}
