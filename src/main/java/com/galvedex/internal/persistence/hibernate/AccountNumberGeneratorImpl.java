/*
 * Produces account numbers by inserting a new Sequence row in the current Hibernate session and
 * returning its generated id.
 */
package com.galvedex.internal.persistence.hibernate;

import com.galvedex.internal.persistence.AccountNumberGenerator;
import com.galvedex.model.sequence.Sequence;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository("accountNumberGenerator")
public class AccountNumberGeneratorImpl implements AccountNumberGenerator {
    protected final Logger log = Logger.getLogger("com.galvedex.persistence");
    private SessionFactory sessionFactory;

    @Autowired
    @Required
    public final void setSessionFactory(final SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    @Transactional
    public Long next() {
        // getCurrentSession needs a transaction bound to the thread, which the Transactional
        // annotation on this method supplies.
        Session session = sessionFactory.getCurrentSession();
        Sequence next = new Sequence();
        session.save(next);
        // Flushing forces the insert to be executed within this transaction before the id is
        // returned.
        session.flush();
        return (next.getId());
    }
}
