/*
 * Declares phone type lookup: verifyPhoneType maps a phone, country code and locale to string
 * pairs, and getAllowedTypes lists type names. PhoneType holds thirteen types, including INVALID
 * and UNDETERMINED.
 */
package com.galvedex.internal.service;

import com.galvedex.service.exceptions.TelephoneVerificationServiceException;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public interface TelephoneTypeVerificationService {
    public static final String MODULE = "Integration";
    public static final String COMPONENT = "Phone Verification";
    
    public enum PhoneType {
        FIXED_LINE, MOBILE, PRE_PAID_MOBILE, TOLL_FREE, NON_FIXED_VOIP, PAGER, PAY_PHONE, INVALID, RESTRICTED_NUMBER, PERSONAL,VOICEMAIL, OTHER, UNDETERMINED
    }
    
    // Verify phone type.
    public Map<String, String> verifyPhoneType(String phone, String countryCode, Locale locale) throws TelephoneVerificationServiceException;
    // Get phone types which are allowed/disallowed.
    public List<String> getAllowedTypes();
}
