package com.pelvaro.cpbm.workflow.pendingaction.resolver.impl;

import com.pelvaro.cpbm.core.workflow.model.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This implementation of ActionUrlResolver provides dynamic way of generating
 * action url. This class include "actionUrls" map which contains key, value
 * pair. For example {"FINANCE_APPROVAL": "/finance-approval/tenant/%s/invoice/%s"
 * } "FINANCE_APPROVAL" is Type name of the action and
 * "/finance-approval/tenant/%s/invoice/%s" is a url pattern where %s are the
 * placeholders for parameters returned by getParams().
 * 
 * To supply values for the %s placeholders of a new action type, add a new
 * condition for that type to getParams().
 */
public class DefaultActionUrlResolver extends AbstractActionUrlResolver {

    /**
     * Maps action type to URL pattern. The lookup is exact, while the matching in getParams
     * ignores case.
     */
    private Map<String, String> actionUrls = new HashMap<String, String>();

    @Override
    public Set<String> getSupportedTypes() {
        // Returns a live view of the map keys.
        return actionUrls.keySet();
    }

    /**
     * @param actionUrls the actionUrls to set
     */
    public void setActionUrls(Map<String, String> actionUrls) {
        this.actionUrls = actionUrls;
    }

    @Override
    public List<String> getParams(Task action) {
        List<String> collectedParams = new ArrayList<String>();
        // CC_INFO patterns take one parameter, the tenant UUID.
        if ("CC_INFO".equalsIgnoreCase(action.getType())) {
            collectedParams.add(action.getTenant().getUuid());
        }
        // FINANCE_APPROVAL patterns take the tenant UUID and then the task id, in that order.
        if ("FINANCE_APPROVAL".equalsIgnoreCase(action.getType())) {
            collectedParams.add(action.getTenant().getUuid());
            collectedParams.add(action.getId().toString());
        }
        // For any other type the list is empty, so its pattern must have no placeholders.
        return collectedParams;
    }

    @Override
    public String getActionUrl(Task action) {
        return actionUrls.get(action.getType());
    }

}
