/*
 * Base resolver that turns a task into a URL by filling the subclass's pattern with the subclass's
 * parameters through String.format.
 */
package com.pelvaro.cpbm.workflow.pendingaction.resolver.impl;

import com.pelvaro.cpbm.core.workflow.model.Task;
import com.pelvaro.cpbm.workflow.pendingaction.resolver.ActionUrlResolver;
import com.pelvaro.cpbm.workflow.pendingaction.resolver.NoSuchActionUrlException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractActionUrlResolver implements ActionUrlResolver {

    @Override
    public String resolve(Task action) throws NoSuchActionUrlException {
        String actionUrl = getActionUrl(action);
        List<String> paramList = getParams(action);
        // A null parameter list is treated as empty.
        if (paramList == null) {
            paramList = new ArrayList<String>();
        }
        // Example: the pattern /x/%s/y/%s with params [a, 7] gives /x/a/y/7. A null or empty
        // pattern throws NoSuchActionUrlException naming the task type. With fewer params than
        // placeholders, String.format throws instead.
        if (StringUtils.isEmpty(actionUrl) == false) {
            actionUrl = String.format(actionUrl, paramList.toArray());
        } else {
            throw new NoSuchActionUrlException("No Action Url Resolver Found for the Action Type : " + action.getType());
        }
        return actionUrl;
    }

    public abstract String getActionUrl(Task action);

    public abstract List<String> getParams(Task action);

}
