package com.galvedex.persistence;

import com.galvedex.model.User;

/**
 * Directory-backed user store. update takes the modified user and a String old.
 */
public interface UserLdapDAO extends GenericLdapDAO<User> {

    /**
     * Updates the given user in the directory.
     * 
     * @param modified
     * @param old
     */
    public void update(User modified, String old);

}
