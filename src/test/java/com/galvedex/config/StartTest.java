/*
 * Saves two settings through ConfigurationService and reads them back through the Configuration
 * bean. A plain value must be seen at once, and an encrypted one must be stored in another form
 * yet read back plain. The encrypted case compares the raw configuration row, read with
 * JdbcTemplate, against the plain value.
 */
package com.galvedex.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.galvedex.PortalTest;
import com.galvedex.portal.config.Configuration;
import com.galvedex.service.ConfigurationService;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import javax.sql.DataSource;

/**
 * The start's context comes up against MariaDB, and a setting saved through ConfigurationService is
 * read back through ConfigurationImpl, an encrypted one too.
 */
public class StartTest extends PortalTest {

	@Autowired
	private ConfigurationService configurationService;

	@Autowired
	private Configuration configuration;

	@Autowired
	private DataSource dataSource;

	@Test
	public void settingsSavedAreReadBackPlainAndEncrypted() {
		// The setting is located by name to get the id that update takes.
		com.galvedex.model.Configuration timezone = configurationService
				.locateConfigurationByName(Configuration.Names.com_pelvaro_cpbm_portal_settings_default_timezone);
		configurationService.update(timezone.getId(), "Europe/Berlin");
		assertEquals("Europe/Berlin",
				configuration.getValue(Configuration.Names.com_pelvaro_cpbm_portal_settings_default_timezone));
		// Leaves the time zone at UTC once the read-back is checked.
		configurationService.update(timezone.getId(), "UTC");

		com.galvedex.model.Configuration password = configurationService
				.locateConfigurationByName(Configuration.Names.com_pelvaro_cpbm_directory_server_manager_password);
		configurationService.update(password.getId(), "portal");
		// Reads the column directly, going around the service, so the test sees what is actually
		// stored.
		String stored = new JdbcTemplate(dataSource).queryForObject(
				"select value from configuration where id = ?", String.class, password.getId());
		assertNotEquals("portal", stored);
		assertTrue(configurationService.locateConfigurationByName(password.getName()).isCurrentlyEncrypted());
		assertEquals("portal",
				configuration.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_manager_password));
	}
}
