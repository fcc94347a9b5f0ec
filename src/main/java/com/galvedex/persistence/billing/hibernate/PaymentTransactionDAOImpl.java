package com.galvedex.persistence.billing.hibernate;

import com.galvedex.model.billing.PaymentTransaction;
import com.galvedex.persistence.billing.PaymentTransactionDAO;
import com.galvedex.persistence.hibernate.GenericHibernateDAO;

import org.springframework.stereotype.Repository;

/**
 * Hibernate-backed payment transaction DAO, registered with Spring as paymentTransactionDAO, using
 * only the operations inherited from GenericHibernateDAO.
 */
@Repository("paymentTransactionDAO")
public class PaymentTransactionDAOImpl extends
		GenericHibernateDAO<PaymentTransaction> implements PaymentTransactionDAO {

}
