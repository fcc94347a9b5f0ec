/*
 * Adds a lookup of the single DepositRecord for one Tenant to GenericDAO.
 */
package com.galvedex.persistence;

import com.galvedex.model.DepositRecord;
import com.galvedex.model.Tenant;

public interface DepositRecordDAO extends GenericDAO<DepositRecord> {

    public DepositRecord findByTenant(final Tenant tenant);
}
