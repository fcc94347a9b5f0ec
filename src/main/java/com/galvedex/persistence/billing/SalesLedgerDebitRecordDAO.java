/*
 * Names the DAO type for sales ledger debit records, adding nothing to GenericDAO.
 */
package com.galvedex.persistence.billing;

import com.galvedex.model.billing.SalesLedgerDebitRecord;
import com.galvedex.persistence.GenericDAO;

public interface SalesLedgerDebitRecordDAO extends GenericDAO<SalesLedgerDebitRecord> {

}
