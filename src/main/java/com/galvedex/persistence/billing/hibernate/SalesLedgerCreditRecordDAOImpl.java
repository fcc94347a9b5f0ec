/*
 * Blocks every changing operation on sales ledger credit records. Each of the seven overrides
 * throws MethodNotSupportedException: query deletes, both save overloads, delete, merge, resurrect
 * and refresh. That leaves only the GenericHibernateDAO methods not overridden here. The
 * repository is registered under a capitalised bean name, unlike the other DAOs, so injection by
 * that name must match its case.
 */
package com.galvedex.persistence.billing.hibernate;

import com.galvedex.model.billing.SalesLedgerCreditRecord;
import com.galvedex.persistence.billing.SalesLedgerCreditRecordDAO;
import com.galvedex.persistence.hibernate.GenericHibernateDAO;
import com.galvedex.service.exceptions.MethodNotSupportedException;

import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("SalesLedgerCreditRecordDAO")
public class SalesLedgerCreditRecordDAOImpl extends GenericHibernateDAO<SalesLedgerCreditRecord> implements
		SalesLedgerCreditRecordDAO {

	@Override
	public void deleteByQuery(String query, Map<String, Object> parameters) {
		throw new MethodNotSupportedException();
	}

	@Override
	public SalesLedgerCreditRecord save(SalesLedgerCreditRecord entity) {
		throw new MethodNotSupportedException();
	}
	
	@Override
    public Object save(Object entity) {
        throw new MethodNotSupportedException();
    }

	@Override
	public void delete(SalesLedgerCreditRecord entity) {
		throw new MethodNotSupportedException();
	}

	@Override
	public SalesLedgerCreditRecord merge(SalesLedgerCreditRecord entity) {
		throw new MethodNotSupportedException();
	}

	@Override
	public SalesLedgerCreditRecord resurrect(Long id) {
		throw new MethodNotSupportedException();
	}

	@Override
	public void refresh(SalesLedgerCreditRecord entity) {
		throw new MethodNotSupportedException();
	}
}
