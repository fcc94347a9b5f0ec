/*
 * Exercises ProductBundleService against the database through the portal's context. Most tests
 * build a product, a bundle with a monthly rate card and USD charges and, where needed, a channel,
 * then read the result back through revisions, the catalog or direct SQL. Revisions run through
 * all of it: reads name the future revision of the reference price book or the current revision of
 * a channel, and an edit of a current entitlement is kept apart in the planned revision. The last
 * test stores nothing and checks only the discriminator matching rule.
 */
package com.galvedex.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvedex.PortalTest;
import com.galvedex.model.Catalog;
import com.galvedex.model.Channel;
import com.galvedex.model.Entitlement;
import com.galvedex.model.Product;
import com.galvedex.model.ProductBundle;
import com.galvedex.model.ProductBundleRevision;
import com.galvedex.model.ProductCharge;
import com.galvedex.model.ProvisioningConstraint;
import com.galvedex.model.ProvisioningConstraint.AssociationType;
import com.galvedex.model.RateCard;
import com.galvedex.model.RateCardCharge;
import com.galvedex.model.Revision;
import com.galvedex.model.ServiceResourceType.ResourceConstraint;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.service.ChannelService;
import com.galvedex.service.CurrencyValueService;
import com.galvedex.service.ProductBundleService;
import com.galvedex.service.ProductService;
import com.galvedex.service.TenantService;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A bundle is created with a rate card and its charges, entitlements and a provisioning
 * constraint, added to a channel and listed by the channel's catalog; its business constraint is
 * validated.
 */
public class BundlesJobTest extends PortalTest {

	@Autowired
	private ProductBundleService productBundleService;

	@Autowired
	private ProductService productService;

	@Autowired
	private ChannelService channelService;

	@Autowired
	private CurrencyValueService currencyValueService;

	@Autowired
	private TenantService tenantService;

	@Autowired
	private DataSource dataSource;

	/**
	 * BigDecimal built from the string keeps its scale, which the rounding test depends on.
	 */
	private RateCardCharge charge(String price) {
		RateCardCharge charge = new RateCardCharge();
		charge.setCurrencyValue(currencyValueService.locateBYCurrencyCode("USD"));
		charge.setPrice(new BigDecimal(price));
		return charge;
	}

	@Test
	public void bundleIsCreatedEntitledConstrainedAndOfferedInAChannel() {
		User root = actAsRoot();
		// Base 36 of nanoTime keeps product and bundle codes unique across runs on the same
		// database.
		String suffix = Long.toString(System.nanoTime(), 36);

		Product product = new Product();
		product.setCode("cpu" + suffix);
		product.setCategory(productService.getAllCategories().get(0));
		ProductCharge productCharge = new ProductCharge();
		productCharge.setCurrencyValue(currencyValueService.locateBYCurrencyCode("USD"));
		productCharge.setPrice(new BigDecimal("0.10"));
		product = productService.createProduct(product, "CPU " + suffix, null, Arrays.asList(productCharge), false, null, null);

		ProductBundle bundle = new ProductBundle();
		bundle.setPublish(true);
		// The ACCOUNT business constraint is what makes root pass and the portal user fail the
		// validation at the end.
		bundle.setBusinessConstraint(ResourceConstraint.ACCOUNT);
		RateCard rateCard = new RateCard();
		rateCard.setChargeType(productBundleService.getChargeRecurrencyFrequencyByName("MONTHLY"));
		bundle.setRateCard(rateCard);
		ProvisioningConstraint small = new ProvisioningConstraint();
		small.setComponentName("size");
		small.setValue("small");
		small.setAssociation(AssociationType.INCLUDES);
		// The recurring 10.00 and one-time 5.00 become the two rate card charges counted below;
		// size small is the first provisioning constraint.
		bundle = productBundleService.createBundle(bundle, "Bundle " + suffix, "A small server", "b" + suffix,
				Arrays.asList(small), Arrays.asList(charge("10.00")), Arrays.asList(charge("5.00")));
		Entitlement entitlement = new Entitlement();
		entitlement.setProductBundle(bundle);
		entitlement.setProduct(product);
		entitlement.setIncludedUnits(100);
		productBundleService.createEntitlement(entitlement);
		// Adds large as a second INCLUDES value of size, bringing the constraints to two.
		productBundleService.updateProvisioningConstraints(bundle, "size", AssociationType.INCLUDES, "large", "add", null);

		// The bundle is read in the reference price book's future revision, where a bundle created
		// and edited here is planned.
		Date planned = channelService.getFutureRevision(null).getStartDate();
		ProductBundleRevision reference = productBundleService.getProductBundleRevision(bundle, planned, null);
		assertEquals(2, reference.getRateCardCharges().size());
		assertEquals(1, reference.getEntitlements().size());
		assertEquals(2, reference.getProvisioningConstraints().size());

		Channel channel = newChannel(root, suffix, "USD");
		productBundleService.addBundleToChannel(channel, bundle);
		// The catalog is reloaded by id so its bundles include the one just added rather than
		// reflecting the channel object built before.
		Catalog catalog = productBundleService.getCatalog(channel.getCatalog().getId());
		List<ProductBundleRevision> offered = productBundleService.listProductBundlesByCatalog(catalog, false,
				null, null, channelService.getFutureRevision(channel).getStartDate());
		assertEquals(1, offered.size());
		assertEquals(bundle, offered.get(0).getProductBundle());
		// Both the recurring and the one-time charge are found for the bundle in USD in the
		// channel's catalog.
		assertEquals(2, productBundleService.findProductBundleCharge(catalog, bundle,
				currencyValueService.locateBYCurrencyCode("USD"), null).size());

		Tenant system = tenantService.getSystemTenant();
		assertTrue(productBundleService.validateBundleBusinessConstraints(bundle, system, root, null));
		User portal = userService.getSystemUser(com.galvedex.service.UserService.Handle.PORTAL);
		// The same bundle and tenant fail for the portal user, so the outcome depends on the user
		// passed.
		assertFalse(productBundleService.validateBundleBusinessConstraints(bundle, system, portal, null));
		assertEquals(bundle, productBundleService.locateProductBundleByCode("b" + suffix));
	}

	/** Editing the units of a current entitlement plans them in the future revision; the current revision keeps its units. */
	@Test
	public void entitlementEditIsPlannedAndTheCurrentRevisionKeepsItsUnits() {
		actAsRoot();
		String suffix = Long.toString(System.nanoTime(), 36);
		Product product = new Product();
		product.setCode("mem" + suffix);
		product.setCategory(productService.getAllCategories().get(0));
		ProductCharge productCharge = new ProductCharge();
		productCharge.setCurrencyValue(currencyValueService.locateBYCurrencyCode("USD"));
		productCharge.setPrice(new BigDecimal("0.10"));
		product = productService.createProduct(product, "Memory " + suffix, null, Arrays.asList(productCharge), false, null, null);
		ProductBundle bundle = new ProductBundle();
		bundle.setPublish(true);
		RateCard rateCard = new RateCard();
		rateCard.setChargeType(productBundleService.getChargeRecurrencyFrequencyByName("MONTHLY"));
		bundle.setRateCard(rateCard);
		bundle = productBundleService.createBundle(bundle, "Bundle " + suffix, "Memory included", "e" + suffix, null,
				Arrays.asList(charge("10.00")), null);
		// Both revisions are read before the save, so the ids checked below are the revision the
		// entitlement is placed in and the one the edit is expected to land in.
		Revision current = channelService.getCurrentRevision(null), planned = channelService.getFutureRevision(null);
		Entitlement entitlement = new Entitlement();
		entitlement.setProductBundle(bundle);
		entitlement.setProduct(product);
		entitlement.setIncludedUnits(100);
		// Placed directly in the current revision, so the edit below targets an entitlement
		// already in effect.
		entitlement.setRevision(current);
		entitlement = productBundleService.save(entitlement);

		// Sets 200 units by entitlement id; the checks below find the current row still at 100 and
		// a new row at 200 in the planned revision.
		productBundleService.saveEntitlement(entitlement.getId().toString(), 200);

		JdbcTemplate db = new JdbcTemplate(dataSource);
		String units = "SELECT included_units FROM entitlements WHERE product_bundle_id = ? AND revision_id = ?";
		assertEquals(Arrays.asList(100), db.queryForList(units, Integer.class, bundle.getId(), current.getId()));
		assertEquals(Arrays.asList(200), db.queryForList(units, Integer.class, bundle.getId(), planned.getId()));
	}

	private ProvisioningConstraint constraint(String name, String value, AssociationType association) {
		ProvisioningConstraint constraint = new ProvisioningConstraint();
		constraint.setComponentName(name);
		constraint.setValue(value);
		constraint.setAssociation(association);
		return constraint;
	}

	@Test
	public void aChannelRevisionInOneCurrencyRoundsBundleChargesAndLeavesTheStoredPrices() {
		User root = actAsRoot();
		String suffix = Long.toString(System.nanoTime(), 36);
		ProductBundle bundle = new ProductBundle();
		bundle.setPublish(true);
		RateCard rateCard = new RateCard();
		rateCard.setChargeType(productBundleService.getChargeRecurrencyFrequencyByName("MONTHLY"));
		bundle.setRateCard(rateCard);
		bundle = productBundleService.createBundle(bundle, "Bundle " + suffix, "A server", "b" + suffix,
				Collections.<ProvisioningConstraint>emptyList(), Arrays.asList(charge("10.0049")), Arrays.asList(charge("5.00")));
		Channel channel = newChannel(root, suffix, "USD");
		productBundleService.addBundleToChannel(channel, bundle);
		// Dated a day back so the channel's current revision already contains the bundle.
		channelService.setRevisionDate(new Date(System.currentTimeMillis() - 24L * 3600 * 1000), channel);

		Set<BigDecimal> shown = new HashSet<BigDecimal>();
		for (ProductBundleRevision revision : channelService.getChannelRevision(channelService.getCurrentRevision(channel),
				currencyValueService.locateBYCurrencyCode("USD"), channel).getProductBundleRevisions()) {
			if (revision.getProductBundle().getId().equals(bundle.getId())) {
				for (RateCardCharge charge : revision.getRateCardCharges()) {
					shown.add(charge.getPrice());
				}
			}
		}
		// BigDecimal equality counts scale, so the shown prices must be exactly 10.00 and 5.00
		// with two decimals: 10.0049 rounds to 10.00 and 5.00 stays as it is.
		assertEquals(new HashSet<BigDecimal>(Arrays.asList(new BigDecimal("10.00"), new BigDecimal("5.00"))), shown);
		// An unsaved tenant with only a source channel and a currency is enough for the current
		// revision lookup.
		Tenant tenant = new Tenant();
		tenant.setSourceChannel(channel);
		tenant.setCurrency(currencyValueService.locateBYCurrencyCode("USD"));
		assertEquals(2, productBundleService.getCurrentProductBundleRevisionForTenant(bundle, tenant).getRateCardCharges()
				.size());
		// The stored maximum is still 10.0049, so the rounding happens only in the revision read,
		// not in the stored charge.
		assertEquals(new BigDecimal("10.0049"), new JdbcTemplate(dataSource).queryForObject("SELECT MAX(price) FROM "
				+ "rate_card_charges WHERE catalog_id = ?", BigDecimal.class, channel.getCatalog().getId()));
	}

	@Test
	public void discriminatorsMatchIncludedValuesAndNoExcludedOne() {
		List<ProvisioningConstraint> constraints = Arrays.asList(
				constraint("size", "small", AssociationType.INCLUDES),
				constraint("size", "large", AssociationType.INCLUDES),
				constraint("zone", "eu", AssociationType.EXCLUDES));

		// large and medium are checked against the two included sizes, eu against the excluded
		// zone; the map for us has no size, yet it matches, so an included component missing from
		// the discriminators does not rule the bundle out.
		assertTrue(productBundleService.isValidBundleForGivenDiscriminators(constraints, Collections.singletonMap("size", "large")));
		assertFalse(productBundleService.isValidBundleForGivenDiscriminators(constraints, Collections.singletonMap("size", "medium")));
		assertFalse(productBundleService.isValidBundleForGivenDiscriminators(constraints, Collections.singletonMap("zone", "eu")));
		assertTrue(productBundleService.isValidBundleForGivenDiscriminators(constraints, Collections.singletonMap("zone", "us")));

		ProductBundleRevision revision = new ProductBundleRevision();
		revision.setProvisioningConstraints(constraints);
		// With a revision, each component maps to a set of values; the set mixes medium, which is
		// not included, with small, which is, and still matches.
		Map<String, Set<String>> sizes = Collections.<String, Set<String>>singletonMap("size",
				new HashSet<String>(Arrays.asList("medium", "small")));
		assertTrue(productBundleService.isValidBundleForGivenDiscriminators(revision, sizes));
	}
}
