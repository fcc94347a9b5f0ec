package com.galvedex.persistence.hibernate;

import com.galvedex.model.Address;
import com.galvedex.persistence.AddressDAO;

import org.springframework.stereotype.Repository;

/**
 * Implementation of {@link AddressDAO} to do database dependent operations for the entity
 * {@link Address}.
 */
@Repository("addressDAO")
public class AddressDAOImpl extends GenericHibernateDAO<Address> implements AddressDAO {

    /**
     * Returns null, not an exception, when no address has the id.
     */
    @Override
    public Address findById(Long id) {
        // Guards against a null id, so the session lookup only ever runs with a real key.
        if (id == null) {
            return null;
        }
        return (Address) getSession().get(Address.class, id);
    }
}
