/*
 * Makes sales ledger debit records read-only through this DAO. Query deletes, both save overloads,
 * delete, merge, resurrect and refresh all throw MethodNotSupportedException, so callers reach
 * only the GenericHibernateDAO methods not overridden here.
 */
package com.galvedex.persistence.billing.hibernate;

import com.galvedex.model.billing.SalesLedgerDebitRecord;
import com.galvedex.persistence.billing.SalesLedgerDebitRecordDAO;
import com.galvedex.persistence.hibernate.GenericHibernateDAO;
import com.galvedex.service.exceptions.MethodNotSupportedException;

import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Implementation of salesledger debit record DAO using hibernate.
 *
 */
@Repository("salesLedgerDebitRecordDAO")
public class SalesLedgerDebitRecordDAOImpl extends GenericHibernateDAO<SalesLedgerDebitRecord> implements
        SalesLedgerDebitRecordDAO {

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteByQuery(String query, Map<String, Object> parameters) {
        // The exception is thrown without a throws clause, so it is unchecked. Callers get it at
        // runtime instead of a compile error, and the same holds for every blocked operation
        // below.
        throw new MethodNotSupportedException();
    }

    @Override
    public SalesLedgerDebitRecord save(SalesLedgerDebitRecord entity) {
        throw new MethodNotSupportedException();
    }

    @Override
    public Object save(Object entity) {
        throw new MethodNotSupportedException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void delete(SalesLedgerDebitRecord entity) {
        throw new MethodNotSupportedException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SalesLedgerDebitRecord merge(SalesLedgerDebitRecord entity) {
        throw new MethodNotSupportedException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SalesLedgerDebitRecord resurrect(Long id) {
        throw new MethodNotSupportedException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void refresh(SalesLedgerDebitRecord entity) {
        throw new MethodNotSupportedException();
    }
}
