/*
 * Names the DAO type for sales ledger credit records, adding nothing to GenericDAO.
 */
package com.galvedex.persistence.billing;

import com.galvedex.model.billing.SalesLedgerCreditRecord;
import com.galvedex.persistence.GenericDAO;

public interface SalesLedgerCreditRecordDAO extends
		GenericDAO<SalesLedgerCreditRecord> {

}
