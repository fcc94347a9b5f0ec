/*
 * Lets a secured call run as the portal system user when its config attributes ask for
 * RUN_AS_PORTAL, and otherwise falls back to Spring's default run-as handling.
 */
package com.galvedex.security;

import com.galvedex.model.User;
import com.galvedex.service.UserService;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.intercept.RunAsManagerImpl;
import org.springframework.security.access.intercept.RunAsUserToken;
import org.springframework.security.core.Authentication;

public class PortalRunAsManagerImpl extends RunAsManagerImpl {

	@Autowired
	private UserService userService;

	@Override
	public Authentication buildRunAs(Authentication authentication, Object object, Collection<ConfigAttribute> attributes) {
			// The portal user is looked up before the attributes are scanned, so this lookup
			// happens on every call, even when no attribute asks for it.
			User portal = userService.getSystemUser(UserService.Handle.PORTAL);
        for(ConfigAttribute attribute: attributes){
            // supports() applies the run-as prefix check of the parent class, and the first
            // matching attribute wins.
            if(this.supports(attribute) && attribute.getAttribute().equals("RUN_AS_PORTAL")){
                // The token carries the portal user's authorities, but keeps the caller's
                // credentials and original authentication class.
                return new RunAsUserToken(this.getKey(), portal , authentication.getCredentials(), portal.getAuthorities(), authentication.getClass());
            }
        }
		return super.buildRunAs(authentication, object, attributes);
	}

}
