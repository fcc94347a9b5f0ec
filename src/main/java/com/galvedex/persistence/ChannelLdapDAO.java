/*
 * Binds GenericLdapDAO to Channel without adding any methods.
 */
package com.galvedex.persistence;

import com.galvedex.model.Channel;

public interface ChannelLdapDAO extends GenericLdapDAO<Channel> {

}
