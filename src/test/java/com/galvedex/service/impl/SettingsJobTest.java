package com.galvedex.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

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

import java.math.BigDecimal;
import java.util.Locale;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * J3: reference data, sequences, account numbers and messages from the start's context.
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

	@Test
	public void referenceDataSequencesAndMessages() throws Exception {
		actAsRoot();
		assertEquals(Long.valueOf(10), accountTypeService.locateAccountTypeName("RETAIL").getMaxUsers());
		assertEquals(0, new BigDecimal("0.9").compareTo(currencyValueService.locateBYCurrencyCode("EUR").getConversionFactor()));
		assertEquals("Germany", countryService.locateCountryByCode("DE").getName());

		String name = "w1seq" + System.nanoTime();
		sequenceService.createSequence(new Sequence(name));
		assertEquals(Long.valueOf(1), sequenceService.next(name));
		assertEquals(Long.valueOf(2), sequenceService.next(name));
		assertNotEquals(accountNumberService.next(), accountNumberService.next());

		assertEquals("MM/dd/yyyy", messageService.getMessage("dateonly.format", null, Locale.US));
		String key = "w1.bundle." + System.nanoTime();
		ApplicationResourceChangeLog log = new ApplicationResourceChangeLog();
		log.setBundleSymbolicName(key);
		log.setApplication_resource_version("2");
		changeLogService.saveApplicationResourceChangeLog(log);
		assertEquals("2", changeLogService.getApplicationResourceChangeLogForBundle(key)
				.getApplication_resource_version());
	}
}
