package com.galvedex.internal.service;

import com.pelvaro.cpbm.platform.spi.BaseConnector;
import com.galvedex.service.exceptions.IPtoCountryException;

/**
 * A connector that resolves a client IP address to a country code.
 */
public interface IPtoCountryService extends BaseConnector {
    /**
     * This method returns the country the client is based in.
     * 
     * @param ipAddress of the client.
     * @return the country code for the client
     * 
     * @throws IPtoCountryException
     */
    public String getCountryCode(String ipAddress) throws IPtoCountryException;
}
