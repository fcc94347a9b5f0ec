package com.pelvaro.cpbm.workflow.pendingaction.resolver;

import com.pelvaro.cpbm.core.workflow.model.Task;

import java.util.Set;

/**
 * This is an interface for action url resolving for given action object. It
 * provides a mechanism to resolve a pending action to a particular Url.
 */
public interface ActionUrlResolver {
    /**
     * Throws when no URL can be built for the task.
     */
    public String resolve(Task actionItem) throws NoSuchActionUrlException;
    
    /**
     * The type names this resolver handles; the registry keys resolvers by these.
     */
    public Set<String> getSupportedTypes();
}
