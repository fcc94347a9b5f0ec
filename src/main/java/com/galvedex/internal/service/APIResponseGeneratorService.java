package com.galvedex.internal.service;

import java.util.List;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.transaction.annotation.Transactional;

/**
 * APIResponseGeneratorService generates the formatted output returned
 * by the portal API.
 */
public interface APIResponseGeneratorService extends InitializingBean {

    /**
     * Return a formatted String of the object passed in.
     * 
     * @param object
     * @param apiVersion
     * @param apiFormat
     * @param propertyFilter
     * @return
     */
    @Transactional
    public abstract String mapObject(Object object, String apiVersion, int apiFormat, String... propertyFilter);

    /**
     * The nocommit flag is passed straight through to the implementation.
     */
    public List<?> getPropertyList(Object obj, boolean nocommit);

    /**
     * Looks up the property list by name instead of by object instance.
     */
    public List<?> getPropertyList(String name, boolean nocommit);
}
