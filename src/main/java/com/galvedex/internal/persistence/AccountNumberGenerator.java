/*
 * Contract for obtaining the next account number as a Long.
 */
package com.galvedex.internal.persistence;

public interface AccountNumberGenerator {
    public Long next();
}
