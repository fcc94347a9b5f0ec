/*
 * Resolves the user on whose behalf the current thread acts. getActor reads the Spring Security
 * context, and getDelegateActor lets a per-thread delegate, set through setDelegateActor, stand in
 * for that user.
 */
package com.galvedex.internal.service.impl;

import com.galvedex.internal.service.ActorService;
import com.galvedex.model.User;
import com.galvedex.service.UserService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Default implementation of {@link ActorService}.
 */
public class ActorServiceImpl implements ActorService {

    @Autowired
    private UserService userService;

    public final void setUserService(UserService userService) {
        this.userService = userService;
    }

    /**
     * Each thread gets its own DelegateActorImpl, so a delegate set on one thread is not seen by
     * others; this class never clears it.
     */
    private ThreadLocal<DelegateActor> delegateActorProxy = new ThreadLocal<DelegateActor>() {
        protected DelegateActor initialValue() {
            return new DelegateActorImpl();
        }
    };

    @Override
    public User getActor() {
        Authentication auth = null;
        if (SecurityContextHolder.getContext() != null) {
            auth = SecurityContextHolder.getContext().getAuthentication();
        }
        // No authentication, an anonymous token or a missing principal all map to the portal
        // system user.
        if (auth == null || (auth instanceof AnonymousAuthenticationToken) || auth.getPrincipal() == null) {
            return userService.getSystemUser(UserService.Handle.PORTAL);
        } else {
            return (User) auth.getPrincipal();
        }
    }

    public User getDelegateActor() {
        User aActor = getActor();
        User dActor = delegateActorProxy.get().getActor();
        // The portal system user is never replaced by a delegate; otherwise a delegate that has
        // been set wins over the authenticated user.
        if (aActor.equals(userService.getSystemUser(UserService.Handle.PORTAL))) {
            return aActor;
        } else if (dActor != null) {
            return dActor;
        } else {
            return aActor;
        }
    }

    public void setDelegateActor(User user) {
        delegateActorProxy.get().setActor(user);
    }
}
