/*
 * Persistence contract for user handles, adding lookup by service instance and handle.
 */
package com.galvedex.persistence;

import com.galvedex.model.UserHandle;

import java.util.List;

public interface UserHandleDAO extends GenericDAO<UserHandle> {

    public List<UserHandle> findByInstanceAndHandle(String serviceInstanceUuid, String handle, boolean includeRemoved);
}
