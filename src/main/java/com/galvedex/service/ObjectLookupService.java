/*
 * Declares a generic lookup that returns an entity of the requested EntityBase subclass by string
 * id, typed to that class so callers need no cast.
 */
package com.galvedex.service;

import com.galvedex.model.EntityBase;

public interface ObjectLookupService {
	public <T extends EntityBase> T locateObjectById(Class<T> entityClass,
			String id);

}
