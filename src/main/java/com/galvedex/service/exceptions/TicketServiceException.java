package com.galvedex.service.exceptions;

/**
 * Failure of a support ticket operation.
 */
public class TicketServiceException extends ServiceException {

    private static final long serialVersionUID = 1L;

    /**
     * Only a message is kept. No underlying failure is chained as a cause.
     */
    public TicketServiceException(String message) {
        super(message);
    }
}
