/*
 * Computes the amount to pre-authorize for a subscription: the sum of its product bundle's current
 * charges in the tenant's currency, plus flat tax, times a configured factor. A subscription
 * without a bundle falls back to the utility charge, which is zero.
 */
package com.galvedex.component.preauth.policy;

import com.galvedex.component.taxation.policy.FlatTaxPolicy;
import com.galvedex.model.Catalog;
import com.galvedex.model.CurrencyValue;
import com.galvedex.model.ProductBundle;
import com.galvedex.model.RateCardCharge;
import com.galvedex.model.Subscription;
import com.galvedex.portal.config.Configuration;
import com.galvedex.service.PreAuthStrategy;
import com.galvedex.service.ProductBundleService;
import com.galvedex.service.ProductService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class DefaultPreAuthStrategyImpl implements PreAuthStrategy {

    @Autowired
    private Configuration config;
    @Autowired
    private ProductBundleService productBundleService;
    @Autowired
    private ProductService productService;

    @Override
    public BigDecimal preAuthChargesForUtility(Subscription subscription) {
        return BigDecimal.ZERO;
    }

    @Override
    public BigDecimal preAuthChargesForSubscription(Subscription subscription) {
        Catalog catalog = subscription.getTenant().getCatalog();
        CurrencyValue currencyValue = subscription.getTenant().getCurrency();
        // The rate comes from the static value in FlatTaxPolicy, so a change made through any
        // FlatTaxPolicy setter applies here too.
        BigDecimal flatTaxPercent = new BigDecimal(FlatTaxPolicy.flatTaxPercent);

        BigDecimal preAuthAmount = BigDecimal.ZERO;

        ProductBundle productBundle = subscription.getProductBundle();

        if (productBundle == null) {
            return preAuthChargesForUtility(subscription);
        }

        List<RateCardCharge> charges = productBundleService.findProductBundleCharge(catalog, productBundle,
                currencyValue, new Date());

        for (RateCardCharge charge : charges) {
            preAuthAmount = preAuthAmount.add(charge.getPrice());
        }

        // Comparing double values treats 0 and 0.00 alike, which BigDecimal.equals would not,
        // because it also compares scale.
        if (preAuthAmount.doubleValue() == BigDecimal.ZERO.doubleValue()) {
            return BigDecimal.ZERO;
        }

        String strpreAuthFactor = config
                .getValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_subscription_preAuthorizationFactor);
        BigDecimal preAuthFactor = BigDecimal.ZERO;
        try {
            // A missing or unparsable factor stays zero, which makes the final result zero.
            preAuthFactor = strpreAuthFactor != null ? new BigDecimal(strpreAuthFactor) : BigDecimal.ZERO;
        } catch (NumberFormatException e) {
            // ignore
        }

        // Example: charges of 10.00 and 5.00 sum to 15.00. At a rate of "10.00" the tax is
        // 150.0000 / 100 = 1.5000, kept at the product's scale with HALF_UP, for a total of
        // 16.5000. A factor of 2 then returns 33.0000.
        BigDecimal taxAmount = preAuthAmount.multiply(flatTaxPercent).divide(BigDecimal.valueOf(100), RoundingMode.HALF_UP);
        preAuthAmount = preAuthAmount.add(taxAmount);

        return preAuthFactor.multiply(preAuthAmount);
    }

}
