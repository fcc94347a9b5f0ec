/*
 * Makes invoices read-only through this DAO: every write, delete, merge, refresh and resurrect
 * operation overridden here throws MethodNotSupportedException. GenericHibernateDAO methods not
 * overridden here keep their inherited behaviour. Both save overloads are blocked, so an untyped
 * Object save cannot get past the typed one. A tenant's invoices are removed instead through the
 * update statement in AccountStatementDAOImpl.
 */
package com.galvedex.persistence.billing.hibernate;

import com.galvedex.model.Invoice;
import com.galvedex.persistence.billing.InvoiceDAO;
import com.galvedex.persistence.hibernate.GenericHibernateDAO;
import com.galvedex.service.exceptions.MethodNotSupportedException;

import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Implementation of invoice DAO using hibernate.
 *
 */
@Repository("invoiceDAO")
public class InvoiceDAOImpl extends GenericHibernateDAO<Invoice> implements InvoiceDAO {

    @Override
    public void deleteByQuery(String query, Map<String, Object> parameters) {
        throw new MethodNotSupportedException();
    }

    @Override
    public Invoice save(Invoice entity) {
        throw new MethodNotSupportedException();
    }

    @Override
    public Object save(Object entity) {
        throw new MethodNotSupportedException();
    }

    @Override
    public void delete(Invoice entity) {
        throw new MethodNotSupportedException();
    }

    @Override
    public Invoice merge(Invoice entity) {
        throw new MethodNotSupportedException();
    }

    @Override
    public Invoice resurrect(Long id) {
        throw new MethodNotSupportedException();
    }

    @Override
    public void refresh(Invoice entity) {
        throw new MethodNotSupportedException();
    }

}
