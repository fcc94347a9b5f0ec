package com.galvedex.persistence.billing;

import com.galvedex.model.Invoice;
import com.galvedex.persistence.GenericDAO;

/**
 * DAO for invoice data.
 *
 */
public interface InvoiceDAO extends GenericDAO<Invoice>{
}
