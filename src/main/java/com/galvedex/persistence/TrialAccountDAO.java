/*
 * Persistence contract for trial accounts, adding nothing to the generic DAO operations.
 */
package com.galvedex.persistence;

import com.galvedex.model.TrialAccount;

public interface TrialAccountDAO extends GenericDAO<TrialAccount> {
    
}
