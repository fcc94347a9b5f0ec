/*
 * Checks, as root, what the started context holds: seeded reference data (an account type's user
 * limit, a currency's conversion factor, a country's name), sequences that count up from 1,
 * account numbers that differ between calls, and a date-format message. It then waits for the
 * connector bundle's change-log entry and checks its resource version. Next it imports a
 * properties file written to a temporary folder and reads its key back through the message source.
 * Last, it waits for the customization bundle's topic subscriber. All checks run in order in one
 * test method, so the first failure stops the rest.
 */
package com.galvedex.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galvedex.PortalTest;
import com.galvedex.internal.service.AccountNumberService;
import com.galvedex.model.ApplicationResourceChangeLog;
import com.galvedex.model.Sequence;
import com.galvedex.service.AccountTypeService;
import com.galvedex.service.CountryService;
import com.galvedex.service.CurrencyValueService;
import com.galvedex.service.MessageService;
import com.galvedex.service.SequenceService;
import com.pelvaro.cpbm.platform.bootstrap.service.ApplicationResourceChangeLogService;
import com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService;
import com.pelvaro.cpbm.platform.bootstrap.util.InitializableMessageSource;
import com.pelvaro.cpbm.subscriber.PortalTopicSubscriber;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Reference data, sequences, account numbers and messages from the start's context.
 */
public class SettingsJobTest extends PortalTest {

	@Autowired
	private AccountTypeService accountTypeService;

	@Autowired
	private CurrencyValueService currencyValueService;

	@Autowired
	private CountryService countryService;

	@Autowired
	private SequenceService sequenceService;

	@Autowired
	private AccountNumberService accountNumberService;

	@Autowired
	private MessageService messageService;

	@Autowired
	private ApplicationResourceChangeLogService changeLogService;

	@Autowired
	private ApplicationResourceFiletoDBImporter importer;

	@Autowired
	private InitializableMessageSource messageSource;

	@Autowired
	private CustomizationResourceService customizationResourceService;

	@Test
	public void referenceDataSequencesAndMessages() throws Exception {
		actAsRoot();
		assertEquals(Long.valueOf(10), accountTypeService.locateAccountTypeName("RETAIL").getMaxUsers());
		// compareTo is used rather than equals because BigDecimal.equals also compares scale, so a
		// stored 0.90 would not equal 0.9; compareTo returns 0 for both.
		assertEquals(0, new BigDecimal("0.9").compareTo(currencyValueService.locateBYCurrencyCode("EUR").getConversionFactor()));
		assertEquals("Germany", countryService.locateCountryByCode("DE").getName());

		// The nanoTime suffix gives each run a new sequence name, so the sequence it creates
		// starts fresh and the first two next calls return 1 and 2 even on a database reused
		// across runs.
		String name = "w1seq" + System.nanoTime();
		sequenceService.createSequence(new Sequence(name));
		assertEquals(Long.valueOf(1), sequenceService.next(name));
		assertEquals(Long.valueOf(2), sequenceService.next(name));
		// Only distinctness of two consecutive account numbers is checked, not their format or
		// order.
		assertNotEquals(accountNumberService.next(), accountNumberService.next());

		assertEquals("MM/dd/yyyy", messageService.getMessage("dateonly.format", null, Locale.US));
		// the bootstrap recorded the resource version of the connector bundle it loaded
		ApplicationResourceChangeLog log = null;
		// The lookup is assigned inside the loop condition, so the loop ends as soon as an entry
		// exists and log keeps it; otherwise it tries up to 120 times with 500 ms pauses, about
		// one minute in all.
		for (int i = 0; i < 120 && (log = changeLogService.getApplicationResourceChangeLogForBundle(
				"com.galvedex.stubs.connector")) == null; i++) {
			Thread.sleep(500);
		}
		assertEquals("1.0.0", log.getApplication_resource_version());
		// a resource file imported into the database is read through the message source
		File folder = Files.createTempDirectory("w13-resources").toFile();
		// A key that is new on every run means only this run's import can supply the value; the
		// assertion expects the text after "=", e.g. "Imported w13.message.123" for key
		// w13.message.123.
		String key = "w13.message." + System.nanoTime();
		FileUtils.writeStringToFile(new File(folder, "CustomApplicationResources.properties"), key + "=Imported " + key,
				"UTF-8");
		// The folder path and the message source are passed together, and the lookup on the next
		// line is made right after the import, with no reload step in between.
		importer.importToDB(folder.getPath(), messageSource);
		assertEquals("Imported " + key, messageSource.getMessage(key, null, Locale.US));
		// the customization bundle handed its resources and topic subscriber to the portal
		assertTrue(UsersJobTest.topicSubscriber(customizationResourceService) instanceof PortalTopicSubscriber);
		assertNotNull(customizationResourceService.getWorkflows());
	}
}
