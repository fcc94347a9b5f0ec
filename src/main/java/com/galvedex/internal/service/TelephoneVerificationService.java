package com.galvedex.internal.service;

import com.pelvaro.cpbm.platform.spi.BaseConnector;
import com.galvedex.service.exceptions.TelephoneVerificationServiceException;

/**
 * Proxy interface for telephone verification service providers. Implementations of this interface
 * use the telephone verification service from different providers.
 * 
 */
public interface TelephoneVerificationService extends BaseConnector{

    public static final String MODULE = "Integration";
    public static final String COMPONENT = "Phone Verification";
    
    // Call the given phone number with the given code for given country and language.
    public String requestCall(String phone, String code, String languageCode) throws TelephoneVerificationServiceException;
    // Send the given code to the phone number for verification.
    public String requestSMS(String phone, String code, String languageCode) throws TelephoneVerificationServiceException;
    // Check the status of requestId, with the phone number.
    public String getRequestStatus(String requestId, String phone) throws TelephoneVerificationServiceException;
    // Returns true if this connector has been enabled.
    public boolean isEnabled();
}
