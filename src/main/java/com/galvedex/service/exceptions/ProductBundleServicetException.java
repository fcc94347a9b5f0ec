package com.galvedex.service.exceptions;

/**
 * An exception thrown when an issue with a product bundle exists.
 * 
 */
public class ProductBundleServicetException extends ServiceException {

    /**
     * The message is the only state held.
     */
    public ProductBundleServicetException(String err) {
        super(err);
    }
}
