/*
 * Adds a query that returns one Tenant's CreditBalanceHistory entries as a list.
 */
package com.galvedex.persistence;

import com.galvedex.model.CreditBalanceHistory;
import com.galvedex.model.Tenant;

import java.util.List;

public interface CreditBalanceHistoryDAO extends GenericDAO<CreditBalanceHistory> {

    List<CreditBalanceHistory> findByTenant(Tenant tenant);

}
