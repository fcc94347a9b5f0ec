/*
 * Gives Entitlement entities the inherited generic lookup, save, delete and query methods, with
 * nothing added.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.Entitlement;
import com.galvedex.persistence.EntitlementDAO;

import org.springframework.stereotype.Repository;

@Repository("EntitlementDAO")
public class EntitlementDAOImpl extends GenericHibernateDAO<Entitlement> implements EntitlementDAO {
}
