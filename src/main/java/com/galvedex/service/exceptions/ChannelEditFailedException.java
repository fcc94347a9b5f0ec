package com.galvedex.service.exceptions;

/**
 * Unchecked; the message argument holds an error code.
 */
public class ChannelEditFailedException extends RuntimeException {

    public ChannelEditFailedException() {
        super();
    }

    /**
     * The error code becomes the exception message.
     */
    public ChannelEditFailedException(String error_code) {
        super(error_code);
    }

    public ChannelEditFailedException(String error_code, Throwable cause) {
        super(error_code, cause);
    }

    public ChannelEditFailedException(Throwable cause) {
        super(cause);
    }

}
