package com.galvedex.internal.service;

import com.galvedex.model.SentEmail;
import com.galvedex.model.User;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface EmailService {

    /**
     * Sends an email built from the given template to the given user.
     * 
     * @param template
     *            the template used to compose the email
     * @param params
     *            any substitution parameters that will be used to compose the
     *            final email
     * @param user
     *            the recipient of the email
     */
    public void sendSupportEmail(EmailTemplate template, Map<String, Object> params, User user);

    /**
     * Overload for sending to explicit address lists; ccAddresses may be left empty.
     */
    public void sendSupportEmail(EmailTemplate template, Map<String, Object> params, String[] toAddresses, String[] ccAddresses);

    // Sends a notification to the specified email address
    public void notify(EmailTemplate template, String from, Map<String, Object> params);

    /**
     * The bcc addresses are added to the notification without being shown to the other recipients.
     */
    public void notify(EmailTemplate template, String from, String[] bcc, Map<String, Object> params);


    /**
     * Stores the email details and an attachment file in the database. The
     * attachment file is then deleted.
     * 
     */
    public void sendSupportEmailAttachment(EmailTemplate template, Map<String, Object> params, String from, String path,String mimeType,File attachment);

    /**
     * Send a custom email. This is a low level method that simply sets up a
     * mail message for delivery. The subject is expected to be localized and
     * resolved.
     * 
     * from - the originating email address subject - the subject line of the
     * email params - the replacement parameters tokens - the values to replace
     * toAddress - the address to which the email will be sent ccAddresses -
     * optional CC addresses
     */
    public void sendEmail(String from, Map<String, Object> params, String subject, String[] toAddress, String[] ccAddresses) ;

    /**
     * Retrieves an email by its id
     * 
     * @param id
     *            the email id
     * @return the SentEmail object or null
     */
    public SentEmail locateSentEmailById(Long id);

    /**
     * Retrieves a list of all sent emails. This should be used with care as the
     * list can be huge.
     * 
     * @return a List of SentEmail objects. This will not be null but can be
     *         empty
     */
    public List<SentEmail> locateAllSentEmail();

    /**
     * Locates all sent email to an address
     * 
     * @param emailAddress
     *            the address to be matched
     * @return the list of SentEmail objects
     */
    public List<SentEmail> locateSentEmailByToEmailAddress(String emailAddress);

    /**
     * Locates all sent emails with a specific subject
     * 
     * @param subject
     *            the subject to be matched
     * @return the list of sent email objects
     */
    public List<SentEmail> locateSentEmailBySubject(String subject);

    /**
     * Stores an email with the parameter values. This may be used to archive
     * emails.
     * 
     * @param from
     *            the address of the sender
     * @param to
     *            the address of the recipient
     * @param cc
     *            CC's (can be a , separated list of addresses)
     * @param bcc
     *            BCC's
     * @param subject
     *            the email subject
     * @param bodyText
     *            the text of the email body
     */

    public void storeEmail(String from, String to, String cc, String bcc, String subject, String bodyText);

    /**
     * Sends in a separate transaction, so a rollback of the caller does not discard the email.
     */
    public void sendSupportEmailWithNewTransaction(EmailTemplate template, Map<String, Object> params, String[] toAddresses, String[] ccAddresses);
    /**
     * Same as the user overload above, with extra CC addresses.
     */
    public void sendSupportEmail(EmailTemplate template, Map<String, Object> params, User user, String[] ccAddress);

    // Sends a notification to the specified email address
    public void notify(EmailTemplate template, String from, Map<String, Object> params, String[] ccAddress);

    /**
     * Notification with both BCC and CC lists.
     */
    public void notify(EmailTemplate template, String from, String[] bcc, Map<String, Object> params, String[] ccAddress);

    /**
     * Enum constant values for defining messages
     * 
     */
    public enum EmailTemplate { WELCOME_EMAIL, VERIFY_EMAIL, VERIFY_ALERT_EMAIL, RESET_PASSWORD, TRIAL_SERVICE_EXPIRY_WARNING,
        /**
         * Each constant names a message template; renaming one changes which template is looked
         * up.
         */
        TRIAL_SERVICE_EXPIRED, TRIAL_SERVICE_EXPIRED_NOTIFICATION, SPEND_BUDGET_WARNING, CREDIT_LIMIT_WARNING,
        CREDIT_LIMIT_CREDIT_NOTIFY, CREDIT_LIMIT_BREACH_ALERT, CREDIT_LIMIT_CROSSED_SERVICE_SUSPENDED,
        CREDIT_LIMIT_CROSSED_SERVICE_SUSPENDED_NOTIFICATION, PAYMENT_RECEIVED, DEPOSIT_RECEIVED, PAYMENT_FAILED,
        PAYMENT_FAILED_NOTIFY, PAYMENT_INFO_CHANGE, SUPPORT_TICKET_NOTIFY, CORPORATE_ACCOUNT_REQUEST,
        /**
         * EMAIL_HEADER, EMAIL_FOOTER, SIGNATURE and STYLES name shared template parts rather than
         * whole messages.
         */
        CREDIT_EXPOSURE_MARKER_LEVEL, SEND_PROMOTIONAL_TOKEN, ACCOUNT_RESTRICT, ACCOUNT_SUSPEND, ACCOUNT_TERMINATE, ACCOUNT_REACTIVATE, ACCOUNT_ACTIVATE, REPORT,
        ACCOUNT_CONVERTED, PENDING_CHANGE_REJECTED, ACCOUNT_CONVERTED_ADMIN, JOB_FAILED, JOB_WARNING, DESTROY_VM_FAILED,
        CREDITCARD_FRAUD_CHECK_EVENT, DEVICE_FRAUD_DETECTION_EVENT, ACCOUNT_ACTIVATION_REQUEST, EMAIL_HEADER, EMAIL_FOOTER, CUSTOM, SIGNATURE,
        STYLES, INVOICE_PDF_TEMPLATE, INVOICE_EMAIL, USER_DEACTIVATE_EMAIL, USER_ACTIVATE_EMAIL, INTERNAL_APPROVAL, TENANT_ADMIN_APPROVAL, 
        NEW_RESOURCE_TYPE, INCOMPATIBLE_RESOURCE_TYPE, MISSING_PRODUCT, PROVISION_RESOURCE_FAILED, 
        SUBSCRIPTION_ACTIVATION_SERVICE_PROVIDER_NOTIFICATION, SUBSCRIPTION_ACTIVATION_USER_NOTIFICATION, 
        SUBSCRIPTION_TERMINATION_SERVICE_PROVIDER_NOTIFICATION, SUBSCRIPTION_TERMINATION_USER_NOTIFICATION,
        VM_CREATION, VM_PASSWORD_RESET, CLOUD_SERVICE_ENABLED }

}
