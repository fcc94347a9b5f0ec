/*
 * Lookup of the action URL resolver registered for a task type.
 */
package com.pelvaro.cpbm.workflow.pendingaction.resolver;

public interface ActionUrlResolverRegistry {
    public ActionUrlResolver getResolver(String type) throws NoSuchActionUrlResolverException;
}
