package com.galvedex.service.exceptions;

/**
 * An exception thrown when an issue with a product exists.
 * 
 */
public class ProductServicetException extends ServiceException {

    /**
     * The message is the only state held.
     */
    public ProductServicetException(String err) {
        super(err);
    }
}
