/*
 * Binds GenericDAO to Entitlement and declares no further methods.
 */
package com.galvedex.persistence;

import com.galvedex.model.Entitlement;

public interface EntitlementDAO extends GenericDAO<Entitlement> {
}
