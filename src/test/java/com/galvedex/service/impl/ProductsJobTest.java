/*
 * Checks ProductService pricing against the running context. Helpers build products with a USD
 * 1.50 and EUR 1.30 charge, and later read a price back by currency code. One test plans a USD
 * change in the reference price book's future revision, dates it 30 days ahead, and compares
 * charges now and then. The others look up charges through a channel, which only answers for
 * currencies the channel supports. One shows a channel revision rounding a price while the stored
 * charge keeps its digits.
 */
package com.galvedex.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvedex.PortalTest;
import com.galvedex.model.Category;
import com.galvedex.model.Channel;
import com.galvedex.model.CurrencyValue;
import com.galvedex.model.MediationRule;
import com.galvedex.model.Product;
import com.galvedex.model.ProductCharge;
import com.galvedex.model.ProductRevision;
import com.galvedex.model.Revision;
import com.galvedex.model.User;
import com.galvedex.service.ChannelService;
import com.galvedex.service.CurrencyValueService;
import com.galvedex.service.ProductService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.ObjectNotFoundException;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Products are created with charges in two currencies, a charge revision is planned for a later
 * date, current and planned charges are read back; then the charge lookup by date and currency.
 */
public class ProductsJobTest extends PortalTest {

	/**
	 * With DAY a long, 30 * DAY is 2,592,000,000 computed in long, which is beyond int's maximum
	 * of 2,147,483,647.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	@Autowired
	private ProductService productService;

	@Autowired
	private ChannelService channelService;

	@Autowired
	private CurrencyValueService currencyValueService;

	/**
	 * Builds an unsaved charge; the price comes from a string, so BigDecimal keeps its exact
	 * digits and scale, for example 1.50 with scale 2.
	 */
	private ProductCharge charge(String currency, String price) {
		ProductCharge charge = new ProductCharge();
		charge.setCurrencyValue(currencyValueService.locateBYCurrencyCode(currency));
		charge.setPrice(new BigDecimal(price));
		return charge;
	}

	/**
	 * Every product made here gets the same two charges, USD 1.50 and EUR 1.30, which the price
	 * assertions below rely on.
	 */
	private Product newProduct(String code, Category category) {
		Product product = new Product();
		product.setCode(code);
		product.setUom("Hours");
		product.setCategory(category);
		return productService.createProduct(product, "Product " + code, "root",
				Arrays.asList(charge("USD", "1.50"), charge("EUR", "1.30")), false, null, null);
	}

	/**
	 * Returns the price of the first charge in the given currency, or null. A null then makes
	 * compareTo throw NullPointerException, so a missing currency fails the test.
	 */
	private BigDecimal price(List<ProductCharge> charges, String currency) {
		for (ProductCharge charge : charges) {
			if (charge.getCurrencyValue().getCurrencyCode().equals(currency)) {
				return charge.getPrice();
			}
		}
		return null;
	}

	@Test
	public void productsArePricedAndChargesPlannedForALaterDate() {
		actAsRoot();
		String suffix = Long.toString(System.nanoTime(), 36);
		// Any category will do; the first one listed is taken.
		Category category = productService.getAllCategories().get(0);
		Product vm = newProduct("vm" + suffix, category);
		Product disk = newProduct("disk" + suffix, category);
		// The code was created as "vm" plus suffix, yet the upper-case "VM" form is reported as
		// taken, so the uniqueness check ignores case.
		assertFalse(productService.isCodeUnique("VM" + suffix));
		assertEquals(disk.getId(), productService.locateProductByCode("disk" + suffix).getId());

		// With a null channel, this is the planned revision that editPlannedCharges fills and
		// setReferencePriceBookFutureRevisionDate later dates.
		Revision planned = channelService.getFutureRevision(null);
		Map<Product, List<ProductCharge>> current = new HashMap<Product, List<ProductCharge>>();
		current.put(vm, productService.getProductCharges(vm, new Date()));
		// Only USD is planned; EUR is left out of the planned list on purpose.
		ProductCharge raised = charge("USD", "2.00");
		raised.setProduct(vm);
		productService.editPlannedCharges(current,
				Collections.singletonMap(vm, (List<ProductCharge>) new ArrayList<ProductCharge>(Arrays.asList(raised))), planned);
		Date later = new Date(System.currentTimeMillis() + 30 * DAY);
		productService.setReferencePriceBookFutureRevisionDate(later);

		// compareTo is used because BigDecimal.equals also compares scale, so 1.5 would not equal
		// 1.50.
		List<ProductCharge> now = productService.getProductCharges(vm, new Date());
		assertEquals(0, new BigDecimal("1.50").compareTo(price(now, "USD")));
		assertEquals(0, new BigDecimal("1.30").compareTo(price(now, "EUR")));
		List<ProductCharge> then = productService.getProductCharges(vm, later);
		// At the later date USD reads 2.00, while EUR, absent from the plan, carries over at 1.30.
		assertEquals(0, new BigDecimal("2.00").compareTo(price(then, "USD")));
		assertEquals(0, new BigDecimal("1.30").compareTo(price(then, "EUR")));
		// disk had no planned charges, so its USD price is unchanged at the later date.
		assertEquals(0, new BigDecimal("1.50").compareTo(price(productService.getProductCharges(disk, later), "USD")));

		MediationRule rule = new MediationRule();
		rule.setProduct(vm);
		rule.setRevision(planned);
		rule.setConversionFactor(BigDecimal.ONE);
		// save returns the stored rule, whose id is then used to read it back.
		rule = productService.save(rule);
		assertEquals(vm.getId(), productService.findMediationRule(rule.getId()).getProduct().getId());
	}

	@Test
	public void aChannelChargeIsFoundByDateOnlyInTheCurrenciesTheChannelSupports() {
		User root = actAsRoot();
		String suffix = Long.toString(System.nanoTime(), 36);
		// This channel supports USD only.
		Channel channel = newChannel(root, suffix, "USD");
		Product product = newProduct("net" + suffix, productService.getAllCategories().get(0));

		Date now = new Date();
		// The USD charge through the channel is the product's 1.50 and belongs to the channel's
		// catalog.
		ProductCharge usd = productService.getProductChannelCharges(product, channel,
				currencyValueService.locateBYCurrencyCode("USD"), now);
		assertEquals(0, new BigDecimal("1.50").compareTo(usd.getPrice()));
		assertEquals(channel.getCatalog().getId(), usd.getCatalog().getId());
		// The product has a EUR charge, but the channel does not support EUR, so the lookup
		// returns null.
		assertNull(productService.getProductChannelCharges(product, channel,
				currencyValueService.locateBYCurrencyCode("EUR"), now));
		// Without a currency, only the one supported charge, USD, comes back.
		assertEquals(1, productService.getProductChannelCharges(product, channel, now).size());
	}

	@Test
	public void aChannelRevisionInOneCurrencyRoundsItsChargesAndLeavesTheStoredPrices() {
		User root = actAsRoot();
		String suffix = Long.toString(System.nanoTime(), 36);
		CurrencyValue usd = currencyValueService.locateBYCurrencyCode("USD");
		Channel channel = newChannel(root, suffix, "USD");
		Product product = new Product();
		product.setCode("ip" + suffix);
		product.setCategory(productService.getAllCategories().get(0));
		// A four-decimal price, so any rounding in the channel revision shows.
		product = productService.createProduct(product, "IP " + suffix, "root", Arrays.asList(charge("USD", "3.4449")),
				false, null, null);

		BigDecimal shown = null;
		// Walks the channel revision for the current revision in USD and keeps the charge of this
		// product.
		for (ProductRevision revision : channelService.getChannelRevision(channelService.getCurrentRevision(channel), usd,
				channel).getProductRevisions()) {
			if (revision.getProduct().getId().equals(product.getId())) {
				shown = revision.getProductCharges().get(0).getPrice();
			}
		}
		// equals checks scale too, so the shown price must be exactly 3.44 with scale 2; 3.4449
		// gives 3.44 whether rounded half-up or cut off.
		assertEquals(new BigDecimal("3.44"), shown);
		// The stored charge still reads 3.4449, so the rounding happens only in the channel
		// revision.
		assertEquals(0, new BigDecimal("3.4449").compareTo(productService.getProductChannelCharges(product, channel, usd,
				new Date()).getPrice()));
	}

	@Test(expected = ObjectNotFoundException.class)
	public void anUnknownMediationRuleIsAnError() {
		actAsRoot();
		// No rule has id -1, and the lookup raises Hibernate's ObjectNotFoundException, which the
		// test expects.
		productService.findMediationRule(-1L);
	}
}
