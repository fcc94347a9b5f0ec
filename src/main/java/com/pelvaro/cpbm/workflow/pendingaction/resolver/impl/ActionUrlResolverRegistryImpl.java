/*
 * Registry that maps each type a resolver supports to that resolver, taken from the injected set.
 * The map is built on the first lookup unless init was called earlier.
 */
package com.pelvaro.cpbm.workflow.pendingaction.resolver.impl;

import com.pelvaro.cpbm.workflow.pendingaction.resolver.ActionUrlResolver;
import com.pelvaro.cpbm.workflow.pendingaction.resolver.ActionUrlResolverRegistry;
import com.pelvaro.cpbm.workflow.pendingaction.resolver.NoSuchActionUrlResolverException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ActionUrlResolverRegistryImpl implements ActionUrlResolverRegistry {

    private Set<ActionUrlResolver> actionUrlResolvers;

    private Map<String, ActionUrlResolver> resolverMap;

    @Override
    public ActionUrlResolver getResolver(String type) throws NoSuchActionUrlResolverException {
        // Once built, the map does not see later changes to the resolver set until init runs
        // again.
        if (resolverMap == null) {
            init();
        }
        // An unknown type throws NoSuchActionUrlResolverException rather than returning null.
        if (resolverMap.containsKey(type)) {
            return resolverMap.get(type);
        } else {
            throw new NoSuchActionUrlResolverException("No Action Url Resolver Found for the Action Type : " + type);
        }
    }

    public void init() {
        resolverMap = new HashMap<String, ActionUrlResolver>();
        if (this.actionUrlResolvers != null) {
            for (ActionUrlResolver alActionUrlResolver : actionUrlResolvers) {
                // When two resolvers claim the same type, the one iterated later wins, so set
                // order decides which. A null resolver set or a null type set adds no entries.
                if (alActionUrlResolver.getSupportedTypes() != null) {
                    for (String type : alActionUrlResolver.getSupportedTypes()) {
                        resolverMap.put(type, alActionUrlResolver);
                    }
                }
            }
        }
    }

    /**
     * @param actionUrlResolvers the actionUrlResolvers to set
     */
    public void setActionUrlResolvers(Set<ActionUrlResolver> actionUrlResolvers) {
        this.actionUrlResolvers = actionUrlResolvers;
    }

}
