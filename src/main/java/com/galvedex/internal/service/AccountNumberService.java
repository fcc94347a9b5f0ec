package com.galvedex.internal.service;

/**
 * Implementations are expected to throw rather than return an unformatted or duplicate number.
 */
public interface AccountNumberService {

    /***
     * Allocates a valid and unique account number using the underlying
     * allocation strategy. If you get back an account number then it should be
     * properly formatted and verified. If there is a problem generating the
     * next account number then an exception is raised
     * 
     * @return a valid and unique account number
     */
    public String next();

}
