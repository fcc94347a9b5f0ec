package com.galvedex.internal.service;

import com.pelvaro.cpbm.platform.spi.BaseConnector;
import com.galvedex.model.DeviceFraudDetectionAudit;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * A device-identity connector that rates account creation, login and payment attempts.
 */
public interface DeviceFraudDetectionService extends BaseConnector {
    static final String MODULE    = "Integration";
    static final String COMPONENT = "Device Identity";

    public enum ReviewStatus {
        /**
         * Each constant carries the lower-case string used to look it up.
         */
        PASS("pass"),

        REJECT("reject"),

        FAIL("fail"),
        
        REVIEW("review");

        /**
         * Map holding Strings and the corresponding Enums.
         */
        private final static Map<String, ReviewStatus> lookup = new HashMap<String, ReviewStatus>();
        static {
            for (ReviewStatus s : EnumSet.allOf(ReviewStatus.class)) {
                lookup.put(s.getState(), s);
            }
        }

        private String state;

        public String getState() {
            return state;
        }

        /**
         * The state is a setter on a shared enum constant, so changing it affects every user of
         * that constant, while the lookup map keeps the old key.
         */
        public void setState(String state) {
            this.state = state;
        }

        private ReviewStatus(String states) {
            this.state = states;
        }

        /**
         * Finds the Enum corresponding to the given String status.
         * 
         * @param status
         * @return Enum.
         */
        public static ReviewStatus get(String status) {
            // Lookup is case-sensitive and exact: "PASS" or null returns null, not PASS.
            return lookup.get(status);
        }

    }

    /**
     * Assesses the risk of an account creation and returns a ReviewStatus.
     * 
     * @param username the user name of the new account.
     * @param attributes the attributes used for the assessment.
     */
    public ReviewStatus assessAccountCreationRisk(String username, Map<String, String> attributes);
    
    /**
     * Assesses the risk of a login and returns a ReviewStatus.
     * 
     * @param email the e-mail address used for the login.
     * @param attributes the attributes used for the assessment.
     */
    public ReviewStatus assessLoginRisk(String email, Map<String, String> attributes);
    
    /**
     * Assesses the risk of a payment and returns a ReviewStatus.
     * 
     * @param ip the ip address to be checked.
     * @param attributes the attributes used for the assessment.
     */
    public ReviewStatus assessPaymentRisk(String ip, Map<String, String> attributes);

    /**
     * This method checks whether device ID is enabled with CPBM or not.
     * 
     * @return boolean value depending on whether device id is enabled.
     */
    public boolean isEnabled();

    /**
     * This method gets the log for the latest valid device check for that account.
     * 
     * @param account the account id the logs will be get from.
     * @param ip the ip address of the check.
     * @return DeviceFraudDetectionAudit the log with valid id.
     */
    public DeviceFraudDetectionAudit getLastLog(String account, String ip);
}
