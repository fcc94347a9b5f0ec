/*
 * Integration tests of BeanValidatorService, both on its own and through tenant updates. A @Before
 * step polls until the service's validator is set, because the customization bundle loads after
 * the context has started. The tests then validate either the root tenant, wrapped by CustomProxy
 * so that its custom fields can be set through methods such as setSegment and setTaxId, or a
 * ChannelForm whose getters carry constraint annotations. Each violation is reported as a global
 * error in a binding result, and the tests check its message code.
 */
package com.galvedex.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelvaro.cpbm.access.proxy.CustomProxy;

import com.galvedex.PortalTest;
import com.galvedex.internal.service.CustomFieldService;
import com.galvedex.model.Catalog;
import com.galvedex.model.Channel;
import com.galvedex.model.Tenant;
import com.galvedex.service.BeanValidatorService;
import com.galvedex.service.ChannelService;
import com.galvedex.service.CurrencyValueService;
import com.galvedex.service.TenantService;
import com.galvedex.utils.UniqueValueObject;
import com.pelvaro.cpbm.validator.constraint.DateRange;
import com.pelvaro.cpbm.validator.constraint.Unique;
import com.pelvaro.cpbm.validator.constraint.impl.UniqueValidatorField;
import com.pelvaro.cpbm.validator.constraint.impl.UniqueValidatorModel;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.MapBindingResult;

/**
 * BeanValidatorService checks a tenant's custom fields against the constraints of the
 * customization bundle (validation-constraints.xml) when the tenant is updated; then the rules:
 * a channel code and a custom field value already taken, a date out of its range.
 */
public class BeanValidatorJobTest extends PortalTest {

	@Autowired
	private BeanValidatorService beanValidatorService;

	@Autowired
	private TenantService tenantService;

	@Autowired
	private CustomFieldService customFieldService;

	@Autowired
	private ChannelService channelService;

	@Autowired
	private CurrencyValueService currencyValueService;

	/** A page's form for a new channel (id 0) or for an existing one. */
	public static class ChannelForm {
		/**
		 * The code is paired with the channel id, so the Unique check can tell a channel's own
		 * code apart from one held by another channel.
		 */
		private final UniqueValueObject code;
		private final Date launch;

		ChannelForm(String code, Date launch) {
			// An id of 0 marks a new channel, so any code already in use counts as taken.
			this(0L, code, launch);
		}

		ChannelForm(Long id, String code, Date launch) {
			this.code = new UniqueValueObject(id, code);
			this.launch = launch;
		}

		@Unique(modelBean = UniqueValidatorModel.CHANNEL, uniqueFieldName = UniqueValidatorField.CODE)
		public UniqueValueObject getCode() {
			return code;
		}

		@DateRange(format = "yyyy-MM-dd", startDate = "2000-01-01", endDate = "2100-01-01")
		public Date getLaunch() {
			return launch;
		}
	}

	/** The customization bundle is bootstrapped on its own thread once the context has started. */
	@Before
	public void customizationBootstrapped() throws Exception {
		// The service is unwrapped from its proxy so that its private "validator" field can be
		// read.
		Object target = AopTestUtils.getTargetObject(beanValidatorService);
		// Polls at most 120 times, 500 ms apart, so the wait is capped at about 60 seconds.
		for (int i = 0; i < 120 && ReflectionTestUtils.getField(target, "validator") == null; i++) {
			Thread.sleep(500);
		}
		// Fails with a clear message instead of letting the tests run against a validator that is
		// not there.
		assertNotNull("the customization bundle was not bootstrapped", ReflectionTestUtils.getField(target, "validator"));
	}

	private com.pelvaro.cpbm.access.Tenant rootTenant() {
		// The tenant is reloaded through the service by the uuid of the root user's tenant.
		Tenant tenant = tenantService.get(actAsRoot().getTenant().getUuid());
		// Custom fields are filled in first, so the proxy exposes their current values.
		return (com.pelvaro.cpbm.access.Tenant) CustomProxy.newInstance(customFieldService.populateCustomFields(tenant));
	}

	@Test
	public void tenantUpdateChecksTheCustomConstraints() {
		com.pelvaro.cpbm.access.Tenant tenant = rootTenant();
		// NONPROFIT is outside the segment's allowed list, so the update reports one global error
		// whose message names the value.
		tenant.setSegment("NONPROFIT");
		BeanPropertyBindingResult result = new BeanPropertyBindingResult(tenant, "tenant");
		tenantService.update(tenant, result);
		assertEquals(1, result.getErrorCount());
		assertEquals("com.pelvaro.cpbm.validator.constraint.List.message", result.getGlobalError().getCode());
		assertTrue(result.getGlobalError().getDefaultMessage().contains("NONPROFIT"));

		// Picks a segment different from the stored one: ENTERPRISE if SMB is stored, otherwise
		// SMB, so a successful save always changes the value.
		String segment = "SMB".equals(customFieldService.findAllCustomFieldsForCustomizableObject(tenant.getObject())
				.get("tenant.Segment")) ? "ENTERPRISE" : "SMB";
		tenant.setSegment(segment);
		result = new BeanPropertyBindingResult(tenant, "tenant");
		tenantService.update(tenant, result);
		assertFalse(result.hasErrors());
		// Reading the field back proves that an update without errors also saved the value.
		assertEquals(segment, customFieldService.findCustomFieldByName("tenant.Segment", tenant.getObject()).getValue());
	}

	@Test
	public void channelCodeTakenAndDateOutOfRange() {
		MapBindingResult result = new MapBindingResult(new HashMap<String, Object>(), "channel");
		// "Default" is an existing channel's code and the form's id is 0, so only the Unique error
		// is expected; today's date lies inside the range.
		beanValidatorService.validate(new ChannelForm("Default", new Date()), result);
		assertEquals(1, result.getErrorCount());
		assertEquals("com.pelvaro.cpbm.validator.constraint.Unique.message", result.getGlobalError().getCode());

		result = new MapBindingResult(new HashMap<String, Object>(), "channel");
		// The code built from nanoTime is unused, while new Date(0) is 1970-01-01 UTC, before the
		// 2000-01-01 start, so only the DateRange error appears.
		beanValidatorService.validate(new ChannelForm("C" + System.nanoTime(), new Date(0)), result);
		assertEquals(1, result.getErrorCount());
		assertEquals("com.pelvaro.cpbm.validator.constraint.DateRange.message", result.getGlobalError().getCode());
	}

	@Test
	public void editedChannelKeepsItsOwnCodeButCannotTakeAnothersCode() {
		actAsRoot();
		Channel defaultChannel = channelService.locateByChannelCode("Default");
		MapBindingResult result = new MapBindingResult(new HashMap<String, Object>(), "channel");
		// Passing Default's own id makes its code count as its own, so there is no error.
		beanValidatorService.validate(new ChannelForm(defaultChannel.getId(), "Default", new Date()), result);
		assertFalse(result.hasErrors());

		// A base-36 suffix keeps the catalog and channel codes short and distinct for each run.
		String suffix = Long.toString(System.nanoTime(), 36);
		Catalog catalog = new Catalog();
		catalog.setCode("cat" + suffix);
		catalog.setCreatedBy(actAsRoot());
		Channel other = new Channel();
		other.setName("channel" + suffix);
		other.setCode("ch" + suffix);
		other.setCatalog(catalog);
		// Catalog and channel point at each other before createChannel, which also receives the
		// USD currency.
		catalog.setChannel(other);
		other = channelService.createChannel(other, Arrays.asList(currencyValueService.locateBYCurrencyCode("USD")));

		result = new MapBindingResult(new HashMap<String, Object>(), "channel");
		// Another channel's id paired with "Default" is a taken code, so the Unique error is
		// expected.
		beanValidatorService.validate(new ChannelForm(other.getId(), "Default", new Date()), result);
		assertEquals(1, result.getErrorCount());
		assertEquals("com.pelvaro.cpbm.validator.constraint.Unique.message", result.getGlobalError().getCode());
	}

	@Test
	public void customFieldValueTaken() {
		String taxId = "TAX" + System.nanoTime();
		com.pelvaro.cpbm.access.Tenant holder = rootTenant();
		holder.setTaxId(taxId);
		// Stores the tax id on the root tenant; this result is not checked, because only the
		// stored value matters here.
		tenantService.update(holder, new BeanPropertyBindingResult(holder, "tenant"));

		// A fresh, unsaved tenant is wrapped so that its custom tax id can be set and checked
		// against the stored one.
		com.pelvaro.cpbm.access.Tenant other = (com.pelvaro.cpbm.access.Tenant) CustomProxy.newInstance(new Tenant());
		other.setTaxId(taxId);
		BeanPropertyBindingResult result = new BeanPropertyBindingResult(other, "tenant");
		beanValidatorService.validateAnnotations(Collections.<Object> singletonList(other), result);
		assertEquals("com.pelvaro.tenant.custom.field.unique.value.message", result.getGlobalError().getCode());

		// Appending "X" gives a value no tenant holds, so the same check passes.
		other.setTaxId(taxId + "X");
		result = new BeanPropertyBindingResult(other, "tenant");
		beanValidatorService.validateAnnotations(Collections.<Object> singletonList(other), result);
		assertFalse(result.hasErrors());
	}
}
