/*
 * Declares the portal's settings as one interface. Stored settings are read by Names constants:
 * getValue returns the stored text, and the int and boolean variants read the same keys. The
 * remaining getters take no key and cover values such as the public address, the database
 * connections and the locale. getEmailAlias turns an alias into a sender address.
 */
package com.galvedex.portal.config;

import java.util.Map;

/**
 * The portal's settings. Values named by {@link Names} are stored settings, read by their dotted
 * name (each underscore of the constant's name stands for a dot); the others come from the
 * settings bean's own properties.
 */
public interface Configuration {

	/**
	 * Names of the stored settings.
	 */
	public enum Names {
		/**
		 * Every underscore stands for a dot, including those between the words of a constant, so
		 * directory_server_user_street_address_1_mapping is read as
		 * directory.server.user.street.address.1.mapping at its end. Mixed case, as in
		 * maxPaymentAttempts, is kept. Renaming a constant changes the setting it reads.
		 */
		com_pelvaro_cpbm_accountManagement_onboarding_default_channel,
		com_pelvaro_cpbm_accountManagement_thresholds_maxPaymentAttempts,
		com_pelvaro_cpbm_accountManagement_thresholds_paymentFailure_suspensionThreshold,
		com_pelvaro_cpbm_accountManagement_thresholds_paymentFailure_terminationThreshold,
		com_pelvaro_cpbm_directory_mode,
		com_pelvaro_cpbm_directory_server_account_class_type,
		com_pelvaro_cpbm_directory_server_account_dn_identifier,
		com_pelvaro_cpbm_directory_server_base_dn,
		com_pelvaro_cpbm_directory_server_channel_class_type,
		com_pelvaro_cpbm_directory_server_channel_dn_identifier,
		com_pelvaro_cpbm_directory_server_handle_to_match_in_ad,
		com_pelvaro_cpbm_directory_server_is_ssl_on,
		com_pelvaro_cpbm_directory_server_manager_dn,
		com_pelvaro_cpbm_directory_server_manager_password,
		com_pelvaro_cpbm_directory_server_security_authentication_type,
		com_pelvaro_cpbm_directory_server_url,
		com_pelvaro_cpbm_directory_server_user_city_mapping,
		com_pelvaro_cpbm_directory_server_user_company_name_mapping,
		com_pelvaro_cpbm_directory_server_user_country_mapping,
		com_pelvaro_cpbm_directory_server_user_email_mapping,
		com_pelvaro_cpbm_directory_server_user_first_name_mapping,
		com_pelvaro_cpbm_directory_server_user_last_name_mapping,
		com_pelvaro_cpbm_directory_server_user_postal_code_mapping,
		com_pelvaro_cpbm_directory_server_user_state_mapping,
		com_pelvaro_cpbm_directory_server_user_street_address_1_mapping,
		com_pelvaro_cpbm_directory_server_user_street_address_2_mapping,
		com_pelvaro_cpbm_portal_addressbook_adminEmail,
		com_pelvaro_cpbm_portal_appearance_currency_roundingMode,
		com_pelvaro_cpbm_portal_appearance_usage_precision,
		com_pelvaro_cpbm_portal_billing_alerts_maxSpendAlertNotifications,
		com_pelvaro_cpbm_portal_billing_billingPeriod_type,
		com_pelvaro_cpbm_portal_billing_export_URL,
		com_pelvaro_cpbm_portal_billing_export_directory,
		com_pelvaro_cpbm_portal_billing_generateBillingActivity,
		com_pelvaro_cpbm_portal_billing_hoursIn_month,
		com_pelvaro_cpbm_portal_billing_invoiceHandle_sequence,
		com_pelvaro_cpbm_portal_billing_roundingMode_charge,
		com_pelvaro_cpbm_portal_billing_roundingMode_discount,
		com_pelvaro_cpbm_portal_billing_roundingMode_tax,
		com_pelvaro_cpbm_portal_billing_spendBudget_firstAlert,
		com_pelvaro_cpbm_portal_billing_spendBudget_secondAlert,
		com_pelvaro_cpbm_portal_billing_subscription_preAuthorizationFactor,
		com_pelvaro_cpbm_portal_directory_service_enabled,
		com_pelvaro_cpbm_portal_settings_context_path,
		com_pelvaro_cpbm_portal_settings_default_timezone,
		com_pelvaro_cpbm_portal_settings_image_path,
		com_pelvaro_cpbm_portal_settings_public_host,
		com_pelvaro_cpbm_portal_settings_public_port,
		com_pelvaro_cpbm_portal_settings_public_protocol,
		com_pelvaro_cpbm_portal_settings_record_outgoing_email,
		com_pelvaro_cpbm_portal_settings_services_datapath,
		com_pelvaro_cpbm_portal_settings_subscription_manualTermination,
		com_pelvaro_cpbm_portal_trial_expiry_final_warning,
		com_pelvaro_cpbm_portal_trial_expiry_first_warning,
		com_pelvaro_cpbm_portal_trial_expiry_second_warning,
		com_pelvaro_cpbm_portal_trial_termination_threshold,
		com_pelvaro_cpbm_username_duplicate_allowed,
		/**
		 * These two constants lack the common prefix of the others, so their dotted names start
		 * with integration and mediation.
		 */
		integration_forums_jforum_forum_contextPath,
		mediation_reports_aggregation_category
	}

	/**
	 * The stored value of the setting, or null when no such setting exists.
	 */
	public String getValue(Names name);

	/**
	 * Reads a stored setting as an int. Unlike getValue it cannot return null, so the
	 * implementation must decide what a missing or non-numeric setting gives.
	 */
	public int getIntValue(Names name);

	/**
	 * Reads a stored setting as a boolean, under the same terms as the int variant.
	 */
	public boolean getBooleanValue(Names name);

	/**
	 * The address the given alias sends from.
	 */
	public String getEmailAlias(EmailAlias alias);

	/**
	 * How long an authorization stays valid, in milliseconds.
	 */
	public long getAuthorizationExpiry();

	/**
	 * Together with getPublicPort, isSecure and getContextPath, this gives the parts of the
	 * portal's public address.
	 */
	public String getPublicHost();

	public int getPublicPort();

	/**
	 * True when the portal is reached over https.
	 */
	public boolean isSecure();

	public String getContextPath();

	public String getDefaultChannel();

	public String getDefaultLocale();

	public Map<String, String> getDashboardStatsMapping();

	public boolean isAutoPayWithCapture();

	public String getTncFileLocation();

	/**
	 * The portal and report database getters come in matching sets of URL, user name, password and
	 * schema name, one set per database.
	 */
	public String getPortalDatabaseURL();

	public String getPortalDatabaseUsername();

	public String getPortalDatabasePassword();

	public String getPortalSchemaName();

	public String getReportDatabaseURL();

	public String getReportDatabaseUsername();

	public String getReportDatabasePassword();

	public String getReportSchemaName();
}
