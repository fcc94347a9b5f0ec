/*
 * Serves as the base for DAOs that work through the session factory bean named
 * reportsSessionFactory. It overrides only the setter, so Spring injects that bean in place of
 * sessionFactory.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.EntityBase;

import javax.annotation.Resource;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Required;

public abstract class GenericHibernateReportsDAO<T extends EntityBase> extends GenericHibernateDAO<T> {

	@Resource(name = "reportsSessionFactory")
	@Required
	@Override
	public void setSessionFactory(SessionFactory sessionFactory) {
		super.setSessionFactory(sessionFactory);
	}
}
