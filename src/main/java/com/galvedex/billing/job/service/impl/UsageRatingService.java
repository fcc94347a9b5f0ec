/*
 * Rates a tenant's unrated daily usage records and saves each one, flushing once at the end.
 * Subscription usage gets unlimited free usage; other usage gets the user's effective entitlement
 * as of the billing period start. Usage above the free amount is priced with getProductPrice to
 * give billing period spend and daily spend. getProductPrice prices as of the end of yesterday
 * when a non-posted statement covers that time, otherwise as of now. It uses the first product
 * charge in the tenant's currency.
 */
package com.galvedex.billing.job.service.impl;

import com.galvedex.billing.job.service.BillingProcess;
import com.galvedex.internal.service.SubscriptionService;
import com.galvedex.model.Product;
import com.galvedex.model.ProductCharge;
import com.galvedex.model.ProductRevision;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.portal.config.Configuration;
import com.galvedex.service.DateTimeService;
import com.galvedex.service.ProductBundleService;
import com.galvedex.service.ProductService;
import com.galvedex.service.TenantService;
import com.galvedex.service.UserService;
import com.galvedex.service.billing.BillingAdminService;
import com.galvedex.service.exceptions.JobException;
import com.galvedex.usage.model.UserDailyUsage;
import com.galvedex.usage.persistence.UserDailyUsageDAO;
import com.galvedex.utils.DateUtils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("usageRatingService")
public class UsageRatingService implements BillingProcess {

    @Autowired
    private Configuration config;

    @Autowired
    private UserDailyUsageDAO userDailyUsageDAO;
    
    @Autowired
    private UserService userService;
    
    @Autowired
    private TenantService tenantService;
    
    @Autowired
    private ProductService productService;
    
    @Autowired
    private ProductBundleService productBundleService;
        
    @Autowired
    private SubscriptionService subscriptionService;
    
    @Autowired
    private BillingAdminService billingAdminService;
    
    @Autowired
    private DateTimeService dateTimeService;
    
    private static Logger logger = Logger.getLogger(UsageRatingService.class);

    public void process(String tenantParam) throws JobException {
        Tenant tenant = tenantService.get(tenantParam);
        List<UserDailyUsage> usages = userDailyUsageDAO.getUnratedUsage(tenant);        
        for (UserDailyUsage usage : usages) {
            // The product is located by its id as a string, and the user is looked up by the
            // usage's user id.
            Product product = productService.locateProduct(usage.getProductId().toString(), true);
            User user = userService.getUserByParam("id", usage.getUserId(), true);
            if (usage.getSubscriptionId() != null) {
                // Setting free usage to -1 to represent infinity usage for subscriptions
                usage.setFreeUsage(new BigDecimal(-1));
            } else {
                // The entitlement is evaluated as of the billing period start, not today.
                usage.setFreeUsage(new BigDecimal(productBundleService.getEffectiveEntitlementByProduct(user,
                        product, usage.getBillingPeriodStartDate())));
            }
            BigDecimal freeUsage = usage.getFreeUsage();
            BigDecimal chargeableUsage = BigDecimal.ZERO;
            BigDecimal billingPeriodSpend = BigDecimal.ZERO;
            BigDecimal dailySpend = BigDecimal.ZERO;
            // Example: period usage 120 with free usage 100 leaves 20 chargeable; a free usage of
            // -1 keeps chargeable at zero.
            if (freeUsage.signum() != -1) {
            	// -1 means unlimited free usage, so nothing is chargeable in that case
                chargeableUsage = usage.getBillingPeriodUsage().subtract(freeUsage);
            }
            // Usage within the entitlement prices to zero spend without looking up a price.
            if (chargeableUsage.signum() == 1) {
                BigDecimal price = getProductPrice(tenant, product);
                billingPeriodSpend = chargeableUsage.multiply(price);
                // Daily spend is the smaller of chargeable usage and today's usage, times price;
                // with 120 period usage, 100 free, 30 daily and price 2, period spend is 40 and
                // daily spend is min(20, 30) × 2 = 40.
                dailySpend = usage.getBillingPeriodUsage().subtract(freeUsage).min(usage.getDailyUsage()).multiply(price);
            }
            usage.setBillingPeriodSpend(billingPeriodSpend);
            usage.setDailySpend(dailySpend);
            // Every processed record is marked rated and time-stamped before saving, including
            // those with zero spend.
            usage.setRated(1);
            usage.setLastUpdated(new Date());
            userDailyUsageDAO.save(usage);
        }
        // A single flush after the loop pushes all the saved records.
        userDailyUsageDAO.flush();
    }
    
    /**
     * This method determines the product's price.
     * @param tenant
     * @param product
     * @return price
     */
    private BigDecimal getProductPrice(Tenant tenant, Product product) {        
        BigDecimal price = BigDecimal.ZERO;
        // The candidate pricing date is the last moment of yesterday.
        Date date = DateUtils.setMaxTime(DateUtils.minusOneDay(dateTimeService.getCurrentDate()));
        AccountStatement accountStatement = billingAdminService.getAccountStatement(tenant, date);
        // If no statement covers yesterday, or the one that does is already posted, pricing
        // switches to the current date alongside the provisional statement.
        if (accountStatement == null || accountStatement.getState().equals(AccountStatement.State.POSTED)) {
            accountStatement = billingAdminService.getOrCreateProvisionalAccountStatement(tenant);
            date = dateTimeService.getCurrentDate();
        }
        try{
	        ProductRevision productRevision = productService.getProductRevision(product, date, tenant.getSourceChannel());
	        // The first charge whose currency equals the tenant's currency wins; with no match the
	        // price stays zero.
	        for (ProductCharge productCharge : productRevision.getProductCharges()) {
	            if (productCharge.getCurrencyValue().equals(tenant.getCurrency())) {
	                price = productCharge.getPrice();
	                break;
	            }
	        }
        }catch (Exception e) {
			// Any failure in the lookup is logged and the price stays zero, so the usage is rated
			// at zero spend instead of stopping the run.
			logger.error("Exception Found In UsageRatingService for Product Id:" + product.getId() + " Effective Date:" + date + " SourceChannelId:" + tenant.getSourceChannel().getId());
		}
        return price;
    }

}
