/*
 * Gives ServiceUsageType entities the inherited generic Hibernate data-access operations under the
 * Spring bean name serviceUsageTypeDAO, adding no methods of its own.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.ServiceUsageType;
import com.galvedex.persistence.ServiceUsageTypeDAO;

import org.springframework.stereotype.Repository;

@Repository("serviceUsageTypeDAO")
public class ServiceUsageTypeDAOImpl extends GenericHibernateDAO<ServiceUsageType> implements ServiceUsageTypeDAO {

}
