/*
 * Gives ServiceResourceType entities the inherited generic Hibernate data-access operations under
 * the Spring bean name serviceResourceTypeDAO, adding no methods of its own.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.ServiceResourceType;
import com.galvedex.persistence.ServiceResourceTypeDAO;

import org.springframework.stereotype.Repository;

@Repository("serviceResourceTypeDAO")
public class ServiceResourceTypeDAOImpl extends GenericHibernateDAO<ServiceResourceType> implements
		ServiceResourceTypeDAO {

}
