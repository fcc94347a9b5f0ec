/*
 * Persistence contract for payment transactions, adding nothing to the generic DAO operations.
 */
package com.galvedex.persistence.billing;

import com.galvedex.model.billing.PaymentTransaction;
import com.galvedex.persistence.GenericDAO;

public interface PaymentTransactionDAO extends GenericDAO<PaymentTransaction> {
    
}
