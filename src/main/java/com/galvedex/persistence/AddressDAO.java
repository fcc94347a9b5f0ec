/*
 * Adds a lookup of one Address by its Long id to GenericDAO.
 */
package com.galvedex.persistence;

import com.galvedex.model.Address;

public interface AddressDAO extends GenericDAO<Address> {

    public Address findById(Long id);
}
