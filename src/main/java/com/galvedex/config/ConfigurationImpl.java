/*
 * Serves portal settings from two sources: fields set through setters (database details, locales,
 * CAS URLs, thresholds, alias names), and named settings read from ConfigurationService on every
 * call. getValue turns a Names constant into a dotted setting name, decrypts the value when it is
 * flagged encrypted, and returns null when no setting exists. The int, boolean and date readers
 * parse that result. init runs after the properties are set and passes the 16-character field
 * encryption key to CryptoUtils, whose keyGenerationSeed getValue uses for decryption.
 */
package com.galvedex.config;

import com.galvedex.portal.config.Configuration;
import com.galvedex.portal.config.EmailAlias;
import com.galvedex.portal.config.Threshold;
import com.galvedex.service.ConfigurationService;
import com.galvedex.utils.CryptoUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Default implementation for the {@link Configuration}.
 * 
 * This implementation delegates to the {@code ConfigurationService} layer to
 * {@link ConfigurationService#locateConfigurationByName(String)}
 */
public class ConfigurationImpl implements Configuration {
	
	@Autowired
	private ConfigurationService configurationService;
	
	private String tncFileLocation;
	private String cssdkFilesLocation;
	private String recaptchaPublicKey;
	private String authenticationService;
	private String casLoginUrl;
	private String casLogoutUrl;
	private String casServiceUrl;
	
	private long authorizationExpiry = 86400000L;
	/**
	 * Maps each alias to the name of a Names constant rather than to an address; getEmailAlias
	 * resolves it through the settings store.
	 */
	private Map<EmailAlias, String> emailAliases = new HashMap<EmailAlias, String>();
	/**
	 * Overrides only. getThreshold falls back to each threshold's own default for keys missing
	 * here.
	 */
	private Map<Threshold, Integer> thresholds = new HashMap<Threshold, Integer>();
	
	/**
	 * Defaults used until the setters replace them; the database getters return them unchanged.
	 */
	private String portalDatabaseURL = "jdbc:mysql://localhost:3306/cloud_portal?useUnicode=true&characterEncoding=utf8";
	private String portalDatabaseUsername = "root";
	private String portalDatabasePassword = "";
	private String portalSchemaName = "cloud_portal";
	private String portalMqSchemaName = "cloud_portalmq";

	// Report db details
	private String reportDatabaseURL = "jdbc:mysql://localhost:3306/cloud_reports?useUnicode=true&characterEncoding=utf8";
	private String reportDatabaseUsername = "root";
	private String reportDatabasePassword = "";
	private String reportSchemaName = "cloud_reports";

	private String hibernateDriverClass = "com.mysql.jdbc.Driver";

	/**
	 * Must be set before init runs, because getFieldEncryptionKey calls length on it.
	 */
	private String fieldEncryptionKey;
	
	/**
	 * Dot-separated list; setFilterConfigValuesList splits it.
	 */
	private String filterConfigValues;

	private String defaultLocale;
	
	private String[] supportedLocales;
	
	private boolean isAutoPayWithCapture;
	
	private String defaultFavicon;
	
	private String defaultTenantLogo;
	
	private Map<String, String> dashboardStatsMapping = new HashMap<String, String>();
	
	/**
	 * Runs once after the properties are set. It hands the normalised key to
	 * CryptoUtils.setKeyGenerationSeed.
	 */
	@PostConstruct
	public void init ()
	{
	    CryptoUtils.setKeyGenerationSeed(this.getFieldEncryptionKey());
	}
	
	public Map<Threshold, Integer> getThresholds() {
		return thresholds;
	}
	
	public final void setAuthorizationExpiry(long authorizationExpiry) {
		this.authorizationExpiry = authorizationExpiry;
	}
	
	@Override
	public long getAuthorizationExpiry() {
		return authorizationExpiry;
	}
	
	@Override
	public String getPublicHost() {
		// Read from the settings store on every call, not kept in a field.
		return getValue(Names.com_pelvaro_cpbm_portal_settings_public_host);
	}

	@Override
	public final int getPublicPort() {
		return getIntValue(Names.com_pelvaro_cpbm_portal_settings_public_port);
	}

	public String getPublicProtocol() {
		return getValue(Names.com_pelvaro_cpbm_portal_settings_public_protocol);
	}
	
	@Override
	public boolean isSecure() {
		// The comparison ignores case, so HTTPS counts. A missing setting gives false.
		return "https".equalsIgnoreCase(getValue(Names.com_pelvaro_cpbm_portal_settings_public_protocol));
	}

	@Override
	public String getReportDatabaseURL() {
		return reportDatabaseURL;
	}

	public void setReportDatabaseURL(String reportDatabaseURL) {
		this.reportDatabaseURL = reportDatabaseURL;
	}

	public String getTncFileLocation() {
		return tncFileLocation;
	}

	public void setTncFileLocation(String tncFileLocation) {
		this.tncFileLocation = tncFileLocation;
	}
	
	public void setRecaptchaPublicKey(String recaptchaPublicKey) {
		this.recaptchaPublicKey = recaptchaPublicKey;
	}
	
	public String getRecaptchaPublicKey() {
		return recaptchaPublicKey;
	}
	
	public void setCasLoginUrl(String casLoginUrl) {
		this.casLoginUrl = casLoginUrl;
	}
	
	public String getCasLoginUrl() {
		return casLoginUrl;
	}
	
	public void setCasLogoutUrl(String casLogoutUrl) {
		this.casLogoutUrl = casLogoutUrl;
	}
	
	public String getCasLogoutUrl() {
		return casLogoutUrl;
	}

	public void setCasServiceUrl(String casServiceUrl) {
		this.casServiceUrl = casServiceUrl;
	}
	
	public String getCasServiceUrl() {
		return casServiceUrl;
	}
	@Override
	public String getReportDatabaseUsername() {
		return reportDatabaseUsername;
	}

	public void setReportDatabaseUsername(String reportDatabaseUsername) {
		this.reportDatabaseUsername = reportDatabaseUsername;
	}

	@Override
	public String getReportDatabasePassword() {
		return reportDatabasePassword;
	}

	public void setReportDatabasePassword(String reportDatabasePassword) {
		this.reportDatabasePassword = reportDatabasePassword;
	}

	@Override
	public String getReportSchemaName() {
		return reportSchemaName;
	}

	public void setReportSchemaName(String reportSchemaName) {
		this.reportSchemaName = reportSchemaName;
	}

	@Override
	public String getPortalDatabaseURL() {
		return portalDatabaseURL;
	}

	public void setPortalDatabaseURL(String portalDatabaseURL) {
		this.portalDatabaseURL = portalDatabaseURL;
	}

	@Override
	public String getPortalDatabaseUsername() {
		return portalDatabaseUsername;
	}

	public void setPortalDatabaseUsername(String portalDatabaseUsername) {
		this.portalDatabaseUsername = portalDatabaseUsername;
	}

	@Override
	public String getPortalDatabasePassword() {
		return portalDatabasePassword;
	}

	public void setPortalDatabasePassword(String portalDatabasePassword) {
		this.portalDatabasePassword = portalDatabasePassword;
	}

	@Override
	public String getPortalSchemaName() {
		return portalSchemaName;
	}

	public void setPortalSchemaName(String portalSchemaName) {
		this.portalSchemaName = portalSchemaName;
	}

	public String getPortalMqSchemaName() {
		return portalMqSchemaName;
	}

	public void setPortalMqSchemaName(String portalMqSchemaName) {
		this.portalMqSchemaName = portalMqSchemaName;
	}

	public String getHibernateDriverClass() {
		return hibernateDriverClass;
	}

	public void setHibernateDriverClass(String hibernateDriverClass) {
		this.hibernateDriverClass = hibernateDriverClass;
	}

	@Override
	public final String getContextPath() {
		return getValue(Names.com_pelvaro_cpbm_portal_settings_context_path);
	}
	
	public final String getForumContextPath() {
		return getValue(Names.integration_forums_jforum_forum_contextPath);
	}

	@Override
	public final String getEmailAlias(EmailAlias alias) {
		// Enum valueOf throws IllegalArgumentException when the mapped text names no constant, and
		// NullPointerException when the alias has no mapping.
		return getValue(Names.valueOf(emailAliases.get(alias)));
	}
	
	public final void setEmailAliases(Map<EmailAlias, String> emailAliases) {
		this.emailAliases = emailAliases;
	}
	
	@Override
	public final String getDefaultChannel() {
		return getValue(Names.com_pelvaro_cpbm_accountManagement_onboarding_default_channel);
	}
	
	public final void setThresholds(Map<Threshold, Integer> thresholds) {
		this.thresholds = thresholds;
	}
	
	public final int getThreshold(Threshold threshold) {
		// A configured value wins. A key mapped to null would fail on unboxing to int.
		if (thresholds.containsKey(threshold)) {
			return thresholds.get(threshold);
		} else {
			return threshold.getDefaultValue();
		}
	}

	/**
	 * Forces the key to exactly 16 characters: longer keys keep their first 16, and shorter ones
	 * are padded with 'o'. Example: a 10-character key gets six 'o' appended, and a 20-character
	 * key loses its last four.
	 */
	public String getFieldEncryptionKey() {
		if (fieldEncryptionKey.length() > 16) {
			return fieldEncryptionKey.substring(0, 16);
		} else if (fieldEncryptionKey.length() < 16) {
			StringBuffer buffer = new StringBuffer(fieldEncryptionKey);
			for (int i = fieldEncryptionKey.length(); i < 16; i++) {
				buffer.append('o');
			}
			return buffer.toString();
		}
		return fieldEncryptionKey;
	}
	
	public void setFieldEncryptionKey(String fieldEncryptionKey) {
		this.fieldEncryptionKey = fieldEncryptionKey;
	}

	public String getFilterConfigValues() {
		return filterConfigValues;
	}

	public void setFilterConfigValues(String filterConfigValues) {
		this.filterConfigValues = filterConfigValues;
	}
	
	/**
	 * Builds a list and changes no field. StringUtils.split drops empty tokens, so "a..b" gives
	 * [a, b], and null or empty input gives an empty ArrayList. A non-empty result comes from
	 * Arrays.asList and is fixed-size.
	 */
	public List<String> setFilterConfigValuesList() {
		List<String> asListFilterConfigs = new ArrayList<String>();
		String[] asArrayFilterConfigs = StringUtils.split(filterConfigValues, ".");
		if (asArrayFilterConfigs != null && asArrayFilterConfigs.length != 0) {
			asListFilterConfigs = Arrays.asList(asArrayFilterConfigs);
		}
		return asListFilterConfigs;
	}

	@Override
	public final String getValue(Names name) {
		// Every underscore in the constant name becomes a dot; for example, a constant a_b_c looks
		// up a.b.c.
		com.galvedex.model.Configuration config = configurationService.locateConfigurationByName(name.name().replace('_', '.'));
		String value = null;
		if (config != null) {
			// Decrypts with CryptoUtils.keyGenerationSeed; init passes the field encryption key to
			// setKeyGenerationSeed.
			if (config.isCurrentlyEncrypted()){
				value =  CryptoUtils.decrypt(config.getValue(), CryptoUtils.keyGenerationSeed);
			} else {
				value =  config.getValue();
			}
		}
		return value;
	}
	
	@Override
	public final int getIntValue(Names name) {
		// Integer.parseInt throws NumberFormatException when the setting is missing or not
		// numeric.
		return Integer.parseInt(getValue(name));
	}
	
	@Override
	public final boolean getBooleanValue(Names name) {
		// parseBoolean yields true only for "true" in any case, so a missing setting reads as
		// false.
		return Boolean.parseBoolean(getValue(name));
	}
	
	public final Date getDateValue(Names name) throws ParseException {
		// A new formatter per call means no SimpleDateFormat instance is shared between threads.
		// Text that does not match the pattern throws ParseException.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(getValue(name));
	}

	public void setDefaultLocale(String locale) {
	    this.defaultLocale = locale;
	}

	public String getMediationReportsAggregationCategory() {
		return getValue(Names.mediation_reports_aggregation_category);
	}
	
	@Override
	public String getDefaultLocale() {
	    return this.defaultLocale;
	}

	public String[] getSupportedLocales() {
        return supportedLocales;
    }

	public void setSupportedLocales(String[] supportedLocales) {
        this.supportedLocales = supportedLocales;
    }

	public void setDashboardStatsMapping(Map<String, String> dashboardStatsMapping) {
		this.dashboardStatsMapping = dashboardStatsMapping;
	}

	@Override
	public Map<String, String> getDashboardStatsMapping() {
		return this.dashboardStatsMapping;
	}
	
	public boolean manualSubscriptionTermination() {
		// Any value other than "true", including a missing setting, means false.
		return this.getBooleanValue(Names.com_pelvaro_cpbm_portal_settings_subscription_manualTermination);
	}

	@Override
	public boolean isAutoPayWithCapture() {
		return isAutoPayWithCapture;
	}

	public void setAutoPayWithCapture(boolean isAutoPayWithCapture) {
		this.isAutoPayWithCapture = isAutoPayWithCapture;
	}
	
	public String getDefaultFavicon() {
		return defaultFavicon;
	}

	public void setDefaultFavicon(String defaultFavicon) {
		this.defaultFavicon = defaultFavicon;
	}	
	
	public String getDefaultTenantLogo() {
		return defaultTenantLogo;
	}

	public void setDefaultTenantLogo(String defaultTenantLogo) {
		this.defaultTenantLogo = defaultTenantLogo;
	}
	public void setAuthenticationService(String authenticationService) {
		this.authenticationService = authenticationService;
	}
	public String getAuthenticationService() {
		return authenticationService;
	}

	public String getCssdkFilesLocation() {
		return cssdkFilesLocation;
	}

	public void setCssdkFilesLocation(String cssdkFilesLocation) {
		this.cssdkFilesLocation = cssdkFilesLocation;
	}
}
